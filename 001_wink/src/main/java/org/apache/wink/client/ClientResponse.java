/*
 * Wraps one JAX-RS Response from Resource.invoke and answers every getter from it. The entity can
 * be read once, and close or consumeContent must follow to release the connection.
 */
package org.apache.wink.client;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * The answer to a Resource call, read from the JAX-RS Response that the Jersey Client returned.
 */
public class ClientResponse {
    private final Response response;

    ClientResponse(Response response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response.getStatus();
    }

    /**
     * Null for a status code that Response.Status does not name.
     */
    public Response.Status getStatusType() {
        // fromStatusCode maps a code such as 404 to NOT_FOUND, as the tests check.
        return Response.Status.fromStatusCode(response.getStatus());
    }

    public String getMessage() {
        return response.getStatusInfo().getReasonPhrase();
    }

    public <T> T getEntity(Class<T> entityClass) {
        // readEntity consumes the stream, so a second call, or any call after close, throws
        // IllegalStateException.
        return response.readEntity(entityClass);
    }

    public MultivaluedMap<String, String> getHeaders() {
        return response.getStringHeaders();
    }

    /**
     * Drops whatever is left of the entity, which releases the connection.
     */
    public void consumeContent() {
        close();
    }

    public void close() {
        response.close();
    }
}

/*
 * Collects a request target, headers and query parameters in mutable state, and invoke turns them
 * into one Jersey call for each HTTP method. The builders return the same instance, so a chain
 * like accept(...).header(...).post(...) adds to one request. Parameters added before one call are
 * sent again on the next.
 */
package org.apache.wink.client;

import java.net.URI;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * One request target of a RestClient. The builder methods collect headers and query parameters and
 * return this Resource; each HTTP method then sends the request through RestClient.getClient(). An
 * error status is not thrown: it is read from the ClientResponse.
 */
public class Resource {
    private final RestClient restClient;
    /**
     * Mutable: each queryParam adds to it, and invoke builds a fresh URI from it every time.
     */
    private final UriBuilder uriBuilder;
    /**
     * Multivalued, so two accept calls send two Accept values rather than replacing the first.
     */
    private final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
    /**
     * Used only when a request entity is given; get and delete send no body, so it does not apply
     * to them.
     */
    private MediaType contentType = MediaType.APPLICATION_OCTET_STREAM_TYPE;

    public Resource(RestClient restClient, URI uri) {
        this.restClient = restClient;
        this.uriBuilder = UriBuilder.fromUri(uri);
    }

    public Resource accept(MediaType mediaType) {
        headers.add(HttpHeaders.ACCEPT, mediaType);
        return this;
    }

    public Resource contentType(MediaType mediaType) {
        contentType = mediaType;
        return this;
    }

    public Resource header(String name, String... values) {
        // Passing no values adds nothing; each value is one more entry under the name.
        for (String value : values) {
            headers.add(name, value);
        }
        return this;
    }

    public Resource queryParam(String name, Object... values) {
        // UriBuilder encodes the values: the test sees userName eq "x" arrive as
        // userName+eq+%22x%22.
        uriBuilder.queryParam(name, values);
        return this;
    }

    public ClientResponse get() {
        return invoke(HttpMethod.GET, ClientResponse.class, null);
    }

    public ClientResponse post(Object entity) {
        return invoke(HttpMethod.POST, ClientResponse.class, entity);
    }

    public ClientResponse put(Object entity) {
        return invoke(HttpMethod.PUT, ClientResponse.class, entity);
    }

    public ClientResponse delete() {
        return invoke(HttpMethod.DELETE, ClientResponse.class, null);
    }

    /**
     * Sends the request with any HTTP method, PATCH included; a null requestEntity sends no body.
     */
    public ClientResponse invoke(String method, Class<?> responseEntity, Object requestEntity) {
        // A new target is made from the client on every call, so later builder changes affect only
        // later calls.
        Invocation.Builder builder = restClient.getClient().target(uriBuilder.build()).request().headers(headers);
        Response response = requestEntity == null ? builder.method(method)
                : builder.method(method, Entity.entity(requestEntity, contentType));
        // The Response stays open; the caller closes it through the ClientResponse.
        return new ClientResponse(response);
    }
}

/*
 * Wraps a JAX-RS ClientRequestContext and passes reads through to it, exposing both its header map
 * and the context itself.
 */
package org.apache.wink.client;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.core.MultivaluedMap;

public class ClientRequest {
    private ClientRequestContext clientRequestContext;

    /**
     * Package-private, so only classes in this package can create the wrapper.
     */
    ClientRequest(ClientRequestContext clientRequestContext) {
        this.clientRequestContext = clientRequestContext;
    }

    public MultivaluedMap<String, Object> getHeaders() {
        return clientRequestContext.getHeaders();

    }

    public ClientRequestContext getClientRequestContext() {
        return clientRequestContext;
    }
}

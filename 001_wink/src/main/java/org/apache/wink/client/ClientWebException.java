/*
 * Unchecked client exception that holds the ClientResponse it was built with and returns it
 * through getResponse.
 */
package org.apache.wink.client;

public class ClientWebException extends ClientRuntimeException {

    private final ClientResponse response;

    public ClientWebException(ClientResponse response) {
        this.response = response;
    }

    public ClientResponse getResponse() {
        return response;
    }
}

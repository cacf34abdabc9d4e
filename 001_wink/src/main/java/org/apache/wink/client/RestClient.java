/*
 * Builds one JAX-RS Client from a Jersey ClientConfig at construction and hands out Resource
 * objects, each bound to this RestClient and a target URI.
 */
package org.apache.wink.client;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.JerseyClientBuilder;

public class RestClient {
    private Client client;

    public RestClient(ClientConfig clientConfig) {
        client = JerseyClientBuilder.newClient(clientConfig);
    }

    public Resource resource(String uriString) throws URISyntaxException {
        // The URI constructor throws URISyntaxException on a malformed string, so no Resource is
        // created for bad input.
        URI uri = new URI(uriString);
        return new Resource(this, uri);
    }

    /**
     * Skips parsing and binds the given URI as is.
     */
    public Resource resource(URI uri) {
        return new Resource(this, uri);
    }

    public Client getClient() {
        return client;
    }
}

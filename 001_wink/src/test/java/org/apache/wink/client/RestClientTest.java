/*
 * Runs a JDK HttpServer on the loopback address that answers /echo with one line built from the
 * request. It then drives RestClient, Resource and ClientResponse at it and compares that line,
 * the status and the headers. Each test gets a new server on a free port, started before the test
 * and stopped after it.
 */
package org.apache.wink.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * RestClient, Resource and ClientResponse against a local HTTP server that echoes what it got.
 */
class RestClientTest {
    private HttpServer server;
    private String base;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply joins the method, raw query, Content-Type, all X-Tag values as a list,
            // Accept and the body with single spaces; an absent header prints as null.
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().get("X-Tag")
                    + " " + exchange.getRequestHeaders().getFirst("Accept") + " " + body;
            // A body of "missing" is the only way to get an error status; the PUT test uses it.
            int status = body.equals("missing") ? 404 : 200;
            exchange.getResponseHeaders().add("X-Echo", "yes");
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length must be the exact byte count, so it is taken from the UTF-8 bytes and not
            // from the string length.
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The real port is read back after start because port 0 was requested.
        base = "http://localhost:" + server.getAddress().getPort() + "/echo";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void sendsHeadersQueryAndEntityAndReadsTheResponse() throws Exception {
        // In the expected line, "[a,b]" is a list with one element, so the two X-Tag values arrive
        // on one comma-joined header line. The query keeps the order of the queryParam calls.
        ClientResponse response = new RestClient(new ClientConfig()).resource(base)
                .accept(MediaType.TEXT_PLAIN_TYPE)
                .contentType(MediaType.APPLICATION_JSON_TYPE)
                .header("X-Tag", "a", "b")
                .queryParam("filter", "userName eq \"x\"")
                .queryParam("count", 2)
                .post("{\"k\":1}");
        assertEquals(200, response.getStatusCode());
        assertEquals(Response.Status.OK, response.getStatusType());
        assertEquals("yes", response.getHeaders().getFirst("X-Echo"));
        assertEquals("POST filter=userName+eq+%22x%22&count=2 application/json [a,b] text/plain {\"k\":1}",
                response.getEntity(String.class));
        response.close();
    }

    @Test
    void errorStatusIsReadFromTheResponse() throws Exception {
        ClientResponse response = new RestClient(new ClientConfig()).resource(base)
                .contentType(MediaType.TEXT_PLAIN_TYPE).put("missing");
        assertEquals(404, response.getStatusCode());
        assertEquals(Response.Status.NOT_FOUND, response.getStatusType());
        assertEquals("Not Found", response.getMessage());
        // consumeContent closes the response just as close does.
        response.consumeContent();
    }

    @Test
    void malformedUriThrows() {
        // The space in the host makes resource throw the checked URISyntaxException.
        assertThrows(URISyntaxException.class, () -> new RestClient(new ClientConfig()).resource("http://bad host/"));
    }
}

/*
 * Boots the whole application against a running broker and sends JSON requests with a command
 * header to a dedicated test queue through RequestSender. It then checks the status, errorCode and
 * errorText fields of each JSON reply.
 */
package org.dalvavo.connector.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;

import org.dalvavo.config.Application;
import org.dalvavo.stubs.RequestSender;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Requests sent through the RabbitMQ broker to the running connector, and their replies.
 */
@SpringBootTest(classes = Application.class, properties = {"confpath=.", "connector.rabbitmq.queue=" + RabbitConfigTest.QUEUE})
class RabbitConfigTest {
    static final String QUEUE = "scim-connector-test";

    // The %s fills the SCIM_VERSION setting, so one template yields both a supported and an
    // unsupported version.
    private static final String USER = "{\"identityValue\":\"jdoe\",\"attributes\":[],\"metaData\":{\"requestID\":\"q1\","
            + "\"url\":\"http://localhost:1/scim\",\"attributes\":[{\"name\":\"SCIM_VERSION\",\"values\":[{\"value\":\"%s\",\"operation\":\"NO_CHANGE\"}]}]}}";
    // Group requests carry no URL or settings at all.
    private static final String GROUP = "{\"identityValue\":\"staff\",\"attributes\":[],\"metaData\":{\"requestID\":\"q2\"}}";

    private JsonNode send(String command, String json) throws Exception {
        String reply = RequestSender.send(new ConnectionFactory(), QUEUE, command, json.getBytes(StandardCharsets.UTF_8), 60);
        return new ObjectMapper().readTree(reply);
    }

    @Test
    void commandsWithoutScimServerAnswerAsTheirExecutors() throws Exception {
        // Each executor's own result comes back: login fails, group save and delete succeed, and
        // group search leaves the status unset, which arrives as JSON null.
        assertEquals("FAILURE", send("loginUserCommand", String.format(USER, "2.0")).get("status").asText());
        assertEquals("SUCCESS", send("saveGroupCommand", GROUP).get("status").asText());
        assertEquals("SUCCESS", send("deleteGroupCommand", GROUP).get("status").asText());
        assertTrue(send("searchGroupCommand", GROUP).get("status").isNull());
    }

    @Test
    void connectorExceptionBecomesFailureReplyWithItsCode() throws Exception {
        JsonNode reply = send("saveUserCommand", String.format(USER, "3.0"));
        assertEquals("FAILURE", reply.get("status").asText());
        // errorText is the cause's text alone, without the code prefix that ConnectorException
        // puts in its own message.
        assertEquals("INVALID_CONFIGURATION", reply.get("errorCode").asText());
        assertEquals("Unsupported SCIM version!", reply.get("errorText").asText());
    }

    @Test
    void unknownCommandGetsFailureReply() throws Exception {
        // No bean has this name, so the lookup itself fails and the reply uses the generic code.
        JsonNode reply = send("noSuchCommand", GROUP);
        assertEquals("FAILURE", reply.get("status").asText());
        assertEquals("OTHER_ERROR", reply.get("errorCode").asText());
    }
}

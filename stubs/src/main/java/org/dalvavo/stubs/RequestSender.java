// STAND-IN, not part of the program: the identity server that sends provisioning requests over RabbitMQ.
package org.dalvavo.stubs;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the identity server that drives the connector; not a real identity server. It sends
 * one provisioning request to the connector's queue on the RabbitMQ broker of this machine: the JSON
 * of a UserConnectorObject or GroupConnectorObject as the body and the executor bean's name in the
 * "command" header, with a reply_to. It waits for the reply and prints its JSON.
 *
 * Start: RequestSender COMMAND JSON_FILE [QUEUE]
 */
public class RequestSender {
    private static final String DIRECT_REPLY_TO = "amq.rabbitmq.reply-to";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: RequestSender COMMAND JSON_FILE [QUEUE]");
            System.exit(2);
        }
        byte[] body = Files.readAllBytes(Paths.get(args[1]));
        String queue = args.length > 2 ? args[2] : "scim-connector";
        String reply = send(new ConnectionFactory(), queue, args[0], body, 120);
        if (reply == null) {
            System.err.println("no reply within 120 seconds");
            System.exit(1);
        }
        System.out.println(reply);
    }

    /**
     * Sends the request and returns the reply's body, or null when none came within the timeout.
     */
    public static String send(ConnectionFactory factory, String queue, String command, byte[] body,
                              int timeoutSeconds) throws Exception {
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            String correlationId = UUID.randomUUID().toString();
            BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
            channel.basicConsume(DIRECT_REPLY_TO, true, (tag, delivery) -> {
                if (correlationId.equals(delivery.getProperties().getCorrelationId())) {
                    replies.offer(new String(delivery.getBody(), StandardCharsets.UTF_8));
                }
            }, tag -> { });
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .contentType("application/json")
                    .correlationId(correlationId)
                    .replyTo(DIRECT_REPLY_TO)
                    .headers(Collections.singletonMap("command", command))
                    .build();
            channel.basicPublish("", queue, properties, body);
            return replies.poll(timeoutSeconds, TimeUnit.SECONDS);
        }
    }
}

/*
 * Listens on one request queue and looks up the executor bean named by the command header. It
 * parses the body as that executor's request type and sends the JSON of the result, or of a
 * failure map, to the request's reply address. Its only state is the injected context and template
 * and one shared ObjectMapper.
 */
package org.dalvavo.connector.core.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalvavo.api.connector.model.ConnectorObject;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.commands.AbstractCommandExecutor;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.springframework.amqp.core.Address;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ResolvableType;
import org.springframework.util.ClassUtils;

/**
 * The RabbitMQ side of the connector. It declares the request queue; each request message holds
 * the JSON of a connector object and names in its "command" header the executor bean to run. The
 * JSON of the response goes to the message's reply_to. A failed command is answered too, with
 * status FAILURE, its error code and its text, and is not put back on the queue.
 */
@Configuration
public class RabbitConfig {

    private static final Log log = LogFactory.getLog(RabbitConfig.class);

    public static final String COMMAND_HEADER = "command";
    /**
     * Resolved for both the Queue bean and the listener, so they name the same queue; the
     * connector.rabbitmq.queue property overrides the default.
     */
    private static final String QUEUE_NAME = "${connector.rabbitmq.queue:scim-connector}";

    @Autowired
    private ApplicationContext applicationContext;
    /**
     * Skips JSON fields that the request classes do not declare; the same mapper writes the
     * replies.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Bean
    public Queue requestQueue(@Value(QUEUE_NAME) String name) {
        return new Queue(name);
    }

    @RabbitListener(queues = QUEUE_NAME)
    public void onRequest(Message request) throws Exception {
        MessageProperties properties = request.getMessageProperties();
        String command = properties.getHeader(COMMAND_HEADER);
        Object reply;
        try {
            // Any exception, such as an unknown command or bad JSON, is caught here so that it
            // becomes a reply.
            reply = perform(command, request.getBody());
        } catch (Exception e) {
            log.error("Command " + command + " failed", e);
            // LinkedHashMap keeps the keys in the order status, errorCode, errorText.
            Map<String, Object> failure = new LinkedHashMap<>();
            failure.put("status", ResponseStatus.FAILURE);
            if (e instanceof ConnectorException) {
                failure.put("errorCode", ((ConnectorException) e).getErrorCode());
                // Takes the cause's text so the code is not repeated: the reply gets "Unsupported
                // SCIM version!" rather than "INVALID_CONFIGURATION: Unsupported SCIM version!".
                failure.put("errorText", e.getCause().getMessage());
            } else {
                failure.put("errorCode", ConnectorErrorCode.OTHER_ERROR);
                failure.put("errorText", e.getMessage());
            }
            reply = failure;
        }
        Address replyTo = properties.getReplyToAddress();
        // Without a reply address, the result is dropped after a warning and the method returns
        // without throwing.
        if (replyTo == null) {
            log.warn("No reply_to on the request for " + command + ", the reply is dropped");
            return;
        }
        // The correlation id is copied so the requester can pair the reply with its request;
        // failures while writing or sending propagate.
        rabbitTemplate.send(replyTo.getExchangeName(), replyTo.getRoutingKey(),
                MessageBuilder.withBody(objectMapper.writeValueAsBytes(reply))
                        .setContentType(MessageProperties.CONTENT_TYPE_JSON)
                        .setCorrelationId(properties.getCorrelationId())
                        .build());
    }

    /**
     * Reads the body as the request type of the named executor and runs it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object perform(String command, byte[] body) throws Exception {
        // Throws when no bean has that name or the bean is not an executor; onRequest reports this
        // as OTHER_ERROR.
        AbstractCommandExecutor executor = applicationContext.getBean(command, AbstractCommandExecutor.class);
        // getUserClass strips a proxy subclass so the type argument comes from the executor's own
        // declaration; getGeneric(0) is its Request type.
        Class<?> requestType = ResolvableType.forClass(AbstractCommandExecutor.class, ClassUtils.getUserClass(executor))
                .getGeneric(0).resolve();
        ConnectorObject request = (ConnectorObject) objectMapper.readValue(body, requestType);
        return executor.perform(request);
    }
}

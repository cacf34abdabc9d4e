/*
 * Base of every command: perform turns one request object into one response or throws
 * ConnectorException. RabbitConfig reads the Request type argument to parse the JSON.
 */
package org.dalvavo.connector.core.base.commands;

import org.dalvavo.api.connector.AbstractConnectorResponse;
import org.dalvavo.api.connector.model.ConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorException;

/**
 * A connector command: RabbitConfig hands each request to the executor bean that the request names.
 */
public abstract class AbstractCommandExecutor<Request extends ConnectorObject, Response extends AbstractConnectorResponse> {

    public abstract Response perform(Request request) throws ConnectorException;
}

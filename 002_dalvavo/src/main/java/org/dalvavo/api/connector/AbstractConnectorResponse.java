/*
 * Holds the status and error text shared by every connector response. Both are null until set, and
 * RabbitConfig sends the executor's response object as the JSON reply.
 */
package org.dalvavo.api.connector;

import org.dalvavo.base.ws.ResponseStatus;

/**
 * Base of every connector response: the outcome of a command and, on failure, its text.
 */
public abstract class AbstractConnectorResponse {
    private ResponseStatus status;
    private String errorText;

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}

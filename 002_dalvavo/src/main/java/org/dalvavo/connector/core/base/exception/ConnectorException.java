/*
 * A checked failure of a command that carries the error code RabbitConfig puts in the failure
 * reply.
 */
package org.dalvavo.connector.core.base.exception;

/**
 * A failed command: its error code, and the cause whose message is the text of the failure.
 */
public class ConnectorException extends Exception {
    private final ConnectorErrorCode errorCode;

    public ConnectorException(ConnectorErrorCode errorCode, Throwable cause) {
        // INVALID_CONFIGURATION with a cause whose text is "Unsupported SCIM version!" yields the
        // message "INVALID_CONFIGURATION: Unsupported SCIM version!".
        super(errorCode + ": " + cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ConnectorErrorCode getErrorCode() {
        return errorCode;
    }
}

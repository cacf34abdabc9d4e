/*
 * Pairs a value with the operation to apply to it; in JSON such as
 * {"value":"2.0","operation":"NO_CHANGE"}, the operation maps by enum name.
 */
package org.dalvavo.api.connector.model;

import org.dalvavo.base.AttributeOperationEnum;

/**
 * A value and the operation (add, delete or no change) that the request applies with it.
 */
public class OperationalConnectorValue<T> {
    private T value;
    private AttributeOperationEnum operation;

    /**
     * Needed to read the class from JSON; both fields stay null until set.
     */
    public OperationalConnectorValue() {
    }

    public OperationalConnectorValue(T value, AttributeOperationEnum operation) {
        this.value = value;
        this.operation = operation;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public AttributeOperationEnum getOperation() {
        return operation;
    }

    public void setOperation(AttributeOperationEnum operation) {
        this.operation = operation;
    }
}

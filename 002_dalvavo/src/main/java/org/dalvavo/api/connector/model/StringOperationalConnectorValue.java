/*
 * Fixes the value type to String, so JSON readers of StringConnectorAttribute values know the
 * concrete type.
 */
package org.dalvavo.api.connector.model;

import org.dalvavo.base.AttributeOperationEnum;

public class StringOperationalConnectorValue extends OperationalConnectorValue<String> {

    public StringOperationalConnectorValue() {
    }

    public StringOperationalConnectorValue(String value, AttributeOperationEnum operation) {
        super(value, operation);
    }
}

/*
 * Keys looked up by name among the metadata attributes. Each value equals its field name, so a
 * request must use these exact strings.
 */
package org.dalvavo.constants;

/**
 * Names of the request metadata attributes that the connector reads.
 */
public final class ProvisionConnectorConstant {
    public static final String KEY_FIELD = "KEY_FIELD";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String TEST_CONNECTION_HANDLER = "TEST_CONNECTION_HANDLER";
    public static final String ATTRIBUTE_NAMES_HANDLER = "ATTRIBUTE_NAMES_HANDLER";

    private ProvisionConnectorConstant() {
    }
}

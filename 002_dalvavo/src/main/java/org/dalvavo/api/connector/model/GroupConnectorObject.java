/*
 * Request object for group commands; adds nothing to ConnectorObject's fields.
 */
package org.dalvavo.api.connector.model;

public class GroupConnectorObject extends ConnectorObject {
}

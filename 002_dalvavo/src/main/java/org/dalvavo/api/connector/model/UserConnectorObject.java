/*
 * Request object for user commands; adds nothing to ConnectorObject's fields.
 */
package org.dalvavo.api.connector.model;

public class UserConnectorObject extends ConnectorObject {
}

/*
 * Result of a group search: only the inherited status and error text.
 */
package org.dalvavo.api.connector.group.response;

import org.dalvavo.api.connector.AbstractConnectorResponse;

public class SearchGroupProvisioningConnectorResponse extends AbstractConnectorResponse {
}

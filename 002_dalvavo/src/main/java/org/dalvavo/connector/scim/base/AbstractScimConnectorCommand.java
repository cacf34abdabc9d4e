/*
 * Common base for the SCIM commands, binding the request type to ConnectorObject and the response
 * type to AbstractConnectorResponse, plus a shared attribute key name.
 */
package org.dalvavo.connector.scim.base;

import org.dalvavo.api.connector.AbstractConnectorResponse;
import org.dalvavo.api.connector.model.ConnectorObject;
import org.dalvavo.connector.core.base.commands.AbstractCommandExecutor;

public abstract class AbstractScimConnectorCommand<Request extends ConnectorObject, Response extends AbstractConnectorResponse> extends AbstractCommandExecutor<Request, Response>{

    protected static final String SCIM_VERSION = "SCIM_VERSION";
}

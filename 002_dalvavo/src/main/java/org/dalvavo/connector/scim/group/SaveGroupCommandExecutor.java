/*
 * Spring bean named saveGroupCommand that answers a group save request with a response whose
 * status is SUCCESS. It obtains no SCIM client and contacts no server.
 */
package org.dalvavo.connector.scim.group;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalvavo.api.connector.group.response.SaveGroupProvisioningConnectorResponse;
import org.dalvavo.api.connector.model.GroupConnectorObject;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.springframework.stereotype.Component;

@Component("saveGroupCommand")
public class SaveGroupCommandExecutor extends AbstractScimConnectorCommand<GroupConnectorObject, SaveGroupProvisioningConnectorResponse> {

    private static final Log log = LogFactory.getLog(SaveGroupCommandExecutor.class);

    @Override
    public SaveGroupProvisioningConnectorResponse perform(GroupConnectorObject request) throws ConnectorException {
        // Nothing from the request is copied into the response, so callers receive only the status
        // and no group data.
        SaveGroupProvisioningConnectorResponse response = new SaveGroupProvisioningConnectorResponse();
        response.setStatus(ResponseStatus.SUCCESS);
        return response;

    }

}

/*
 * Spring bean named deleteGroupCommand that answers a group delete request with a response whose
 * status is SUCCESS. It obtains no SCIM client and contacts no server.
 */
package org.dalvavo.connector.scim.group;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalvavo.api.connector.group.response.DeleteGroupProvisioningConnectorResponse;
import org.dalvavo.api.connector.model.GroupConnectorObject;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.springframework.stereotype.Component;

@Component("deleteGroupCommand")
public class DeleteGroupCommandExecutor extends AbstractScimConnectorCommand<GroupConnectorObject, DeleteGroupProvisioningConnectorResponse> {

    private static final Log log = LogFactory.getLog(DeleteGroupCommandExecutor.class);

    @Override
    public DeleteGroupProvisioningConnectorResponse perform(GroupConnectorObject crudRequest) throws ConnectorException {
        // The status is set to SUCCESS whatever group crudRequest names, so every call to this
        // executor reports success.
        DeleteGroupProvisioningConnectorResponse response = new DeleteGroupProvisioningConnectorResponse();
        response.setStatus(ResponseStatus.SUCCESS);
        return response;
    }
}

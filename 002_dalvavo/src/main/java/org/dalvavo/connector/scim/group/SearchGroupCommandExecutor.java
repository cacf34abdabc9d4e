/*
 * Spring bean named searchGroupCommand that answers a group search request with a freshly made
 * response. It sends no query to a SCIM server.
 */
package org.dalvavo.connector.scim.group;

import org.dalvavo.api.connector.group.response.SearchGroupProvisioningConnectorResponse;
import org.dalvavo.api.connector.model.GroupConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.springframework.stereotype.Component;

@Component("searchGroupCommand")
public class SearchGroupCommandExecutor extends AbstractScimConnectorCommand<GroupConnectorObject, SearchGroupProvisioningConnectorResponse> {


    @Override
    public SearchGroupProvisioningConnectorResponse perform(GroupConnectorObject request) throws ConnectorException {
        // No status or results are set here, so callers see whatever defaults the response class
        // has.
        SearchGroupProvisioningConnectorResponse response = new SearchGroupProvisioningConnectorResponse();
        return response;

    }



}

/*
 * Deletes a user through a SCIM client chosen per request. perform reads the SCIM version from the
 * user object's metadata attributes and passes the whole object to either the SCIM 2 or the SCIM 1
 * deleter. The response carries only a status, which becomes SUCCESS once the chosen deleter
 * returns without throwing; an unrecognised version throws a configuration error instead of
 * returning a response.
 */
package org.dalvavo.connector.scim.user;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.api.connector.user.response.DeleteUserProvisioningConnectorResponse;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.dalvavo.connector.scim.base.ScimVersion;
import org.dalvavo.connector.scim.user.scim.DeleteUserScim;
import org.dalvavo.connector.scim.user.scim2.DeleteUserScim2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring registers this bean under the explicit name given here instead of the default name
 * derived from the class.
 */
@Component("deleteUserCommand")
public class DeleteUserCommandExecutor extends AbstractScimConnectorCommand<UserConnectorObject, DeleteUserProvisioningConnectorResponse> {

    /**
     * Handles the SCIM 1 branch; the SCIM 2 deleter below handles the other supported version.
     */
    @Autowired
    private DeleteUserScim deleteUserScim;
    @Autowired
    private DeleteUserScim2 deleteUserScim2;

    @Override
    public DeleteUserProvisioningConnectorResponse perform(UserConnectorObject userConnectorObject) throws ConnectorException {
        final DeleteUserProvisioningConnectorResponse response = new DeleteUserProvisioningConnectorResponse();
        // The status starts as FAILURE and changes only after the delegate call completes.
        response.setStatus(ResponseStatus.FAILURE);
        // SCIM_VERSION is neither declared here nor statically imported, so it is inherited from
        // the base command.
        final String version = AttributeUtil.getAttrVal(userConnectorObject.getMetaData().getAttributes(), SCIM_VERSION);
        // The comparison is made on the enum's string, so any value that matches neither constant
        // goes to the else branch.
        if (ScimVersion.SCIM_2.getVersion().equals(version)) {
            deleteUserScim2.execute(userConnectorObject);
        } else if (ScimVersion.SCIM_1.getVersion().equals(version)) {
            deleteUserScim.execute(userConnectorObject);
        } else {
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Unsupported SCIM version!"));
        }
        response.setStatus(ResponseStatus.SUCCESS);
        return response;
    }
}

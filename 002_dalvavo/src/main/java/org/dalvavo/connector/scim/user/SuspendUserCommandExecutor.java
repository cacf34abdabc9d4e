/*
 * Suspends a user through the SCIM client that matches the version in the user object's metadata.
 * perform reads that version, passes the object to the SCIM 2 or SCIM 1 suspender, and then
 * returns a response whose only content is its status. If the suspender returns, the status is
 * SUCCESS. A version that matches neither constant throws a ConnectorException with
 * INVALID_CONFIGURATION.
 */
package org.dalvavo.connector.scim.user;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.api.connector.user.response.SuspendUserProvisioningConnectorResponse;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.dalvavo.connector.scim.base.ScimVersion;
import org.dalvavo.connector.scim.user.scim.SuspendUserScim;
import org.dalvavo.connector.scim.user.scim2.SuspendUserScim2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This explicit bean name replaces Spring's class-based default.
 */
@Component("suspendUserCommand")
public class SuspendUserCommandExecutor extends AbstractScimConnectorCommand<UserConnectorObject, SuspendUserProvisioningConnectorResponse> {

    /**
     * Runs only for the SCIM 1 version string.
     */
    @Autowired
    private SuspendUserScim suspendUserScim;
    @Autowired
    private SuspendUserScim2 suspendUserScim2;

    @Override
    public SuspendUserProvisioningConnectorResponse perform(UserConnectorObject userConnectorObject) throws ConnectorException {
        final SuspendUserProvisioningConnectorResponse response = new SuspendUserProvisioningConnectorResponse();
        // The status stays FAILURE until the suspender returns.
        response.setStatus(ResponseStatus.FAILURE);
        // The version key is inherited from the base command and read from the request each time.
        final String version = AttributeUtil.getAttrVal(userConnectorObject.getMetaData().getAttributes(), SCIM_VERSION);
        if (ScimVersion.SCIM_2.getVersion().equals(version)) {
            suspendUserScim2.execute(userConnectorObject);
        } else if (ScimVersion.SCIM_1.getVersion().equals(version)) {
            suspendUserScim.execute(userConnectorObject);
        } else {
            // The call ends here, and the caller receives no response object.
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Unsupported SCIM version!"));
        }
        response.setStatus(ResponseStatus.SUCCESS);
        return response;
    }
}

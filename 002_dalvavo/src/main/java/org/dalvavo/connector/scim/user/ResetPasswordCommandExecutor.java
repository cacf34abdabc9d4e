/*
 * Resets a user's password through whichever SCIM client matches the version stored in the request
 * metadata. perform looks up that version, delegates the user object to the SCIM 2 or SCIM 1
 * password resetter, and returns a status-only response. The status is SUCCESS only if the
 * delegate returns normally; an unknown version raises INVALID_CONFIGURATION, and no response is
 * returned in that case.
 */
package org.dalvavo.connector.scim.user;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.api.connector.user.response.ResetPasswordUserProvisioningConnectorResponse;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.dalvavo.connector.scim.base.ScimVersion;
import org.dalvavo.connector.scim.user.scim.ResetPasswordScim;
import org.dalvavo.connector.scim.user.scim2.ResetPasswordScim2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This explicit bean name replaces the class-derived default.
 */
@Component("resetPasswordUserCommand")
public class ResetPasswordCommandExecutor extends AbstractScimConnectorCommand<UserConnectorObject, ResetPasswordUserProvisioningConnectorResponse> {

    /**
     * Used only when the metadata names SCIM 1.
     */
    @Autowired
    private ResetPasswordScim resetPasswordScim;
    @Autowired
    private ResetPasswordScim2 resetPasswordScim2;

    @Override
    public ResetPasswordUserProvisioningConnectorResponse perform(UserConnectorObject userConnectorObject) throws ConnectorException {
        ResetPasswordUserProvisioningConnectorResponse response = new ResetPasswordUserProvisioningConnectorResponse();
        // FAILURE is the starting value; only a completed delegate call moves it to SUCCESS.
        response.setStatus(ResponseStatus.FAILURE);
        // The version is read per call from the object's own attributes, so different requests can
        // reach different SCIM versions.
        final String version = AttributeUtil.getAttrVal(userConnectorObject.getMetaData().getAttributes(), SCIM_VERSION);
        if (ScimVersion.SCIM_2.getVersion().equals(version)) {
            resetPasswordScim2.execute(userConnectorObject);
        } else if (ScimVersion.SCIM_1.getVersion().equals(version)) {
            resetPasswordScim.execute(userConnectorObject);
        } else {
            // Throwing here means the caller receives an exception instead of the FAILURE
            // response.
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Unsupported SCIM version!"));
        }
        response.setStatus(ResponseStatus.SUCCESS);
        return response;
    }
}

/*
 * Creates or updates a user on a SCIM endpoint. The endpoint's version is read from the metadata
 * attributes carried by the user object. perform dispatches the object to the SCIM 2 or SCIM 1
 * saver accordingly and returns a response holding only a status. SUCCESS is set after the saver
 * returns. Any exception from the saver, or from an unsupported version, propagates instead of
 * producing a response.
 */
package org.dalvavo.connector.scim.user;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.api.connector.user.response.SaveUserProvisioningConnectorResponse;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.dalvavo.connector.scim.base.ScimVersion;
import org.dalvavo.connector.scim.user.scim.SaveUserScim;
import org.dalvavo.connector.scim.user.scim2.SaveUserScim2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The explicit bean name overrides Spring's class-based default.
 */
@Component("saveUserCommand")
public class SaveUserCommandExecutor extends AbstractScimConnectorCommand<UserConnectorObject, SaveUserProvisioningConnectorResponse> {

    /**
     * Chosen when the metadata version equals the SCIM 1 string.
     */
    @Autowired
    private SaveUserScim saveUserScim;
    @Autowired
    private SaveUserScim2 saveUserScim2;

    @Override
    public SaveUserProvisioningConnectorResponse perform(UserConnectorObject userConnectorObject) throws ConnectorException {
        final SaveUserProvisioningConnectorResponse response = new SaveUserProvisioningConnectorResponse();
        // This preset is replaced by SUCCESS once a save call finishes.
        response.setStatus(ResponseStatus.FAILURE);
        // Both supported versions are compared against this one value, which is read from the
        // request rather than from fixed configuration.
        final String version = AttributeUtil.getAttrVal(userConnectorObject.getMetaData().getAttributes(), SCIM_VERSION);
        if (ScimVersion.SCIM_2.getVersion().equals(version)) {
            saveUserScim2.execute(userConnectorObject);
        } else if (ScimVersion.SCIM_1.getVersion().equals(version)) {
            saveUserScim.execute(userConnectorObject);
        } else {
            // The exception carries INVALID_CONFIGURATION and wraps a plain Exception that holds
            // the message.
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Unsupported SCIM version!"));
        }
        response.setStatus(ResponseStatus.SUCCESS);
        return response;
    }

}

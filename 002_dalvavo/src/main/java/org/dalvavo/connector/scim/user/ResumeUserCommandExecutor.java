/*
 * Resumes a user through a SCIM client picked by the version in the user object's metadata.
 * perform fetches that version string and sends the object to the SCIM 2 resumer or the SCIM 1
 * resumer, then marks the response SUCCESS. Only the status is filled in. A version matching
 * neither enum value ends the call with a ConnectorException flagged INVALID_CONFIGURATION.
 */
package org.dalvavo.connector.scim.user;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.api.connector.user.response.ResumeUserProvisioningConnectorResponse;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.dalvavo.connector.scim.base.ScimVersion;
import org.dalvavo.connector.scim.user.scim.ResumeUserScim;
import org.dalvavo.connector.scim.user.scim2.ResumeUserScim2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring exposes the bean under this name rather than one derived from the class.
 */
@Component("resumeUserCommand")
public class ResumeUserCommandExecutor extends AbstractScimConnectorCommand<UserConnectorObject, ResumeUserProvisioningConnectorResponse> {

    /**
     * Called for SCIM 1 requests only.
     */
    @Autowired
    private ResumeUserScim resumeUserScim;
    @Autowired
    private ResumeUserScim2 resumeUserScim2;

    @Override
    public ResumeUserProvisioningConnectorResponse perform(UserConnectorObject userConnectorObject) throws ConnectorException {
        ResumeUserProvisioningConnectorResponse response = new ResumeUserProvisioningConnectorResponse();
        // Stays FAILURE unless the delegate below returns without throwing.
        response.setStatus(ResponseStatus.FAILURE);
        // The SCIM_VERSION key comes from the inherited base command.
        final String version = AttributeUtil.getAttrVal(userConnectorObject.getMetaData().getAttributes(), SCIM_VERSION);
        // SCIM 2 is tested first, so a value equal to its string never reaches the SCIM 1 check.
        if (ScimVersion.SCIM_2.getVersion().equals(version)) {
            resumeUserScim2.execute(userConnectorObject);
        } else if (ScimVersion.SCIM_1.getVersion().equals(version)) {
            resumeUserScim.execute(userConnectorObject);
        } else {
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Unsupported SCIM version!"));
        }
        response.setStatus(ResponseStatus.SUCCESS);
        return response;
    }
}

/*
 * Answers a login request without contacting any SCIM endpoint: perform ignores the user object
 * and returns a new response marked FAILURE, with no version check and no exception thrown.
 */
package org.dalvavo.connector.scim.user;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.api.connector.user.response.LoginUserProvisioningConnectorResponse;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.springframework.stereotype.Component;

@Component("loginUserCommand")
public class LoginUserCommandExecutor extends AbstractScimConnectorCommand<UserConnectorObject, LoginUserProvisioningConnectorResponse> {

    private static final Log log = LogFactory.getLog(LoginUserCommandExecutor.class);

    @Override
    public LoginUserProvisioningConnectorResponse perform(UserConnectorObject userConnectorObject) throws ConnectorException {
        LoginUserProvisioningConnectorResponse response = new LoginUserProvisioningConnectorResponse();
        // Nothing changes the status after this line, so every call reports FAILURE whatever user
        // is passed in.
        response.setStatus(ResponseStatus.FAILURE);
        return response;
    }
}

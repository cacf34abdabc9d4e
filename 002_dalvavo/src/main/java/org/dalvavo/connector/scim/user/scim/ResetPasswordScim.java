/*
 * Sets a new password for an existing SCIM user. The user is found, and then the full resource
 * rebuilt by extensibleUserToScim, carrying the value of the password attribute, is sent as an
 * update.
 */
package org.dalvavo.connector.scim.user.scim;

import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.factory.ScimClientFactory;
import org.springframework.stereotype.Component;

@Component
public class ResetPasswordScim extends AbstractScimCommand {

	@Override
	public void execute(UserConnectorObject userConnectorObject) throws ConnectorException {
        UserResource userResource = findUser(userConnectorObject);
        if (userResource == null) {
            throw new ConnectorException(ConnectorErrorCode.NO_RESULTS_RETURNED, new Exception("Cannot find user: " +
                    userConnectorObject.getIdentityValue()));
        }
        try {
            scimService = ScimClientFactory.getInstance(userConnectorObject.getMetaData());
            SCIMEndpoint<UserResource> endpoint = scimService.getUserEndpoint();
            // An empty or missing password attribute still sends the update, just without a
            // password. The other connector attributes in the object are written as well.
            String password = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "password");
            endpoint.update(extensibleUserToScim(userConnectorObject, userResource, password));
        } catch (SCIMException ex) {
            log.error(ex);
            // Any SCIM failure during the update, not only a password failure, surfaces as
            // ERROR_ON_RESET_PASSWORD.
            throw new ConnectorException(ConnectorErrorCode.ERROR_ON_RESET_PASSWORD, new Exception("Cannot update user password!"));
        }
    }

}

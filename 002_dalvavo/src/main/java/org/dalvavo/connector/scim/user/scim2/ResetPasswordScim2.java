/*
 * Sets a new password on an existing SCIM user. It finds the user by key field, fails with
 * NO_RESULTS_RETURNED when no user matches, then sends a modify request that replaces "password"
 * with the object's password attribute. Update failures become ERROR_ON_RESET_PASSWORD.
 */
package org.dalvavo.connector.scim.user.scim2;

import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.UserResource;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.ScimResourceType;
import org.dalvavo.connector.scim.factory.Scim2ClientFactory;
import org.springframework.stereotype.Component;

@Component
public class ResetPasswordScim2 extends AbstractScim2Command {

    @Override
    public void execute(UserConnectorObject userConnectorObject) throws ConnectorException {
        UserResource userResource;
        try {
            userResource = findUser(userConnectorObject);
        } catch (ScimException e) {
            throw new ConnectorException(ConnectorErrorCode.SEARCH_USER_FAILED, e);
        }

        if (userResource == null) {
            throw new ConnectorException(ConnectorErrorCode.NO_RESULTS_RETURNED, new Exception("Cannot find user: " + userConnectorObject.getIdentityValue()));
        }

        try {
            scimService = Scim2ClientFactory.getInstance(userConnectorObject.getMetaData());
            // The value comes from the "password" attribute of the incoming object and is sent as
            // a replace on the user's id; the response is discarded.
            scimService.modifyRequest(ScimResourceType.USERS.getName(), userResource.getId())
                    .replaceValue("password", AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "password"))
                    .invoke(GenericScimResource.class);
        } catch (ScimException ex) {
            // Only the log keeps the SCIM cause. The thrown exception carries a fixed message.
            log.error(ex);
            throw new ConnectorException(ConnectorErrorCode.ERROR_ON_RESET_PASSWORD, new Exception("Cannot update user password!"));
        }
    }
}

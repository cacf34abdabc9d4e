/*
 * Deletes the SCIM user that matches the connector object. It looks the user up by key field,
 * fails with NO_RESULTS_RETURNED when no user matches, and then deletes by the id the server
 * assigned.
 */
package org.dalvavo.connector.scim.user.scim2;

import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.UserResource;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.scim.base.ScimResourceType;
import org.dalvavo.connector.scim.factory.Scim2ClientFactory;
import org.springframework.stereotype.Component;

@Component
public class DeleteUserScim2 extends AbstractScim2Command {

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
            // The client is rebuilt from the same metadata that findUser used, just before the
            // delete call.
            this.scimService = Scim2ClientFactory.getInstance(userConnectorObject.getMetaData());

            scimService.delete(ScimResourceType.USERS.getName(), userResource.getId());

        } catch (ScimException ex) {
            // The SCIM cause is only logged. The thrown exception carries a fixed message instead
            // of that cause.
            log.error(ex);
            throw new ConnectorException(ConnectorErrorCode.ERROR_ON_DELETE_USER, new Exception("Cannot delete user!"));
        }
    }
}

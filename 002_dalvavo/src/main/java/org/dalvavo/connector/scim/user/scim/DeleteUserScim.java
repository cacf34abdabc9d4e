/*
 * Deletes a user on the SCIM server. The user is looked up through findUser, a missing user is
 * reported as NO_RESULTS_RETURNED, and a failed delete is logged and mapped to
 * ERROR_ON_DELETE_USER.
 */
package org.dalvavo.connector.scim.user.scim;

import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.scim.factory.ScimClientFactory;
import org.springframework.stereotype.Component;

@Component
public class DeleteUserScim extends AbstractScimCommand {
	
	@Override
	public void execute(UserConnectorObject userConnectorObject) throws ConnectorException {
        // The lookup must succeed first, because the delete is issued for the resource that the
        // server returned.
        UserResource userResource = findUser(userConnectorObject);
        if (userResource == null) {
            throw new ConnectorException(ConnectorErrorCode.NO_RESULTS_RETURNED, new Exception("Cannot find user: " +
                    userConnectorObject.getIdentityValue()));
        }
        try {
            scimService = ScimClientFactory.getInstance(userConnectorObject.getMetaData());
            SCIMEndpoint<UserResource> endpoint = scimService.getUserEndpoint();
            endpoint.delete(userResource);
        } catch (SCIMException ex) {
            log.error(ex);
            throw new ConnectorException(ConnectorErrorCode.ERROR_ON_DELETE_USER, new Exception("Cannot delete user!"));
        }
	}


}

/*
 * Suspends an existing SCIM user by passing its found resource to the shared resumeSuspendUser
 * with false. A user not found on the server is reported before any change is tried.
 */
package org.dalvavo.connector.scim.user.scim;

import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.sdk.SCIMException;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.springframework.stereotype.Component;

@Component
public class SuspendUserScim extends AbstractScimCommand {
    @Override
    public void execute(final UserConnectorObject userConnectorObject) throws ConnectorException {
        final UserResource userResource = findUser(userConnectorObject);
        if (userResource == null) {
            // NO_RESULTS_RETURNED keeps a missing user apart from a failed suspend, which is
            // reported as ERROR_ON_SUSPEND_USER.
            throw new ConnectorException(ConnectorErrorCode.NO_RESULTS_RETURNED, new Exception("Cannot find user: " + userConnectorObject.getIdentityValue()));
        }
        try {
            resumeSuspendUser(userConnectorObject, userResource, false);
        } catch (SCIMException ex) {
            log.error(ex);
            // Only the SCIMException is logged; the thrown exception carries a fixed message.
            throw new ConnectorException(ConnectorErrorCode.ERROR_ON_SUSPEND_USER, new Exception("Cannot suspend user!"));
        }
    }
}

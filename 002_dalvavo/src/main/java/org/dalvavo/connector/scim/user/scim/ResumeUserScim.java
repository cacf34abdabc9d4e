/*
 * Reactivates a user: it finds the user and calls resumeSuspendUser with active set to true. An
 * unknown user gives NO_RESULTS_RETURNED, and a failed update gives ERROR_ON_RESUME_USER.
 */
package org.dalvavo.connector.scim.user.scim;

import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.sdk.SCIMException;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.springframework.stereotype.Component;

@Component
public class ResumeUserScim extends AbstractScimCommand {


    @Override
    public void execute(UserConnectorObject userConnectorObject) throws ConnectorException {
        UserResource userResource = findUser(userConnectorObject);
        if (userResource == null) {
            throw new ConnectorException(ConnectorErrorCode.NO_RESULTS_RETURNED, new Exception("Cannot find user: " +
                    userConnectorObject.getIdentityValue()));
        }
        try {
            // The update also rebuilds the other fields from the connector attributes, as
            // extensibleUserToScim always does.
            resumeSuspendUser(userConnectorObject, userResource, true);
        } catch (SCIMException ex) {
            log.error(ex);
            throw new ConnectorException(ConnectorErrorCode.ERROR_ON_RESUME_USER, new Exception("Cannot resume user!"));
        }
    }
}

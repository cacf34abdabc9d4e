/*
 * Reactivates an existing SCIM user. It looks the user up and fails with NO_RESULTS_RETURNED when
 * no user matches, then sets active to true through the shared helper.
 */
package org.dalvavo.connector.scim.user.scim2;

import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.UserResource;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.springframework.stereotype.Component;

@Component
public class ResumeUserScim2 extends AbstractScim2Command {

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
            // This call works only because findUser has just set scimService on this instance.
            // Failures are logged and rethrown as ERROR_ON_RESUME_USER.
            resumeSuspendUser(userResource, true);
        } catch (ScimException ex) {
            log.error(ex);
            throw new ConnectorException(ConnectorErrorCode.ERROR_ON_RESUME_USER, new Exception("Cannot resume user!"));
        }
    }
}

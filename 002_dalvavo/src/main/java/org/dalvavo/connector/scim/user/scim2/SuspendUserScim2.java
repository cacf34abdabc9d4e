/*
 * Suspends one SCIM 2 user: it looks the user up, fails with NO_RESULTS_RETURNED when absent, and
 * otherwise calls the inherited resumeSuspendUser with false.
 */
package org.dalvavo.connector.scim.user.scim2;

import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.UserResource;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.springframework.stereotype.Component;

@Component
public class SuspendUserScim2 extends AbstractScim2Command {
	
	@Override
	public void execute(UserConnectorObject userConnectorObject) throws ConnectorException {
		UserResource userResource;
		try {
			userResource = findUser(userConnectorObject);
		} catch (ScimException e) {
			throw new ConnectorException(ConnectorErrorCode.SEARCH_USER_FAILED, e);
		}

		if (userResource == null) {
			throw new ConnectorException(ConnectorErrorCode.NO_RESULTS_RETURNED, new Exception("Cannot find user: "+ userConnectorObject.getIdentityValue()));
		} else {
			try {
				// A ScimException is logged and replaced by ERROR_ON_SUSPEND_USER with a fixed
				// message, without the original cause.
				resumeSuspendUser(userResource, false);
			} catch (ScimException ex) {
				log.error(ex);
				throw new ConnectorException(ConnectorErrorCode.ERROR_ON_SUSPEND_USER, new Exception("Cannot suspend user!"));
			}
		}
	}
}

/*
 * Searches users on a SCIM endpoint and returns the matches in the response's user list. perform
 * reads the SCIM version from the request metadata and asks the SCIM 2 or SCIM 1 searcher for
 * users. For SCIM 2, a ScimException is turned into a FAILURE response carrying the exception
 * message. For SCIM 1, exceptions propagate, and an unsupported version throws a
 * ConnectorException. The status becomes SUCCESS only after a list has been set.
 */
package org.dalvavo.connector.scim.user;

import com.unboundid.scim2.common.exceptions.ScimException;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.api.connector.user.response.SearchUserProvisioningConnectorResponse;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.dalvavo.connector.scim.base.ScimVersion;
import org.dalvavo.connector.scim.user.scim.SearchUsersScim;
import org.dalvavo.connector.scim.user.scim2.SearchUserScim2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The bean name is set explicitly here.
 */
@Component("searchUserCommand")
public class SearchUserCommandExecutor extends AbstractScimConnectorCommand<UserConnectorObject, SearchUserProvisioningConnectorResponse> {

    @Autowired
    private SearchUsersScim searchUsersScim;
    @Autowired
    private SearchUserScim2 searchUserScim2;

    @Override
    public SearchUserProvisioningConnectorResponse perform(UserConnectorObject userConnectorObject) throws ConnectorException {
        SearchUserProvisioningConnectorResponse response = new SearchUserProvisioningConnectorResponse();
        // SUCCESS is assigned only after one of the searches has returned a list.
        response.setStatus(ResponseStatus.FAILURE);
        final String version = AttributeUtil.getAttrVal(userConnectorObject.getMetaData().getAttributes(), SCIM_VERSION);
        if (ScimVersion.SCIM_2.getVersion().equals(version)) {
            try {
                // The searcher's result becomes the response's user list as returned.
                response.setUserList(searchUserScim2.getUsers(userConnectorObject));
            } catch (ScimException e) {
                // The exception message becomes the error text, so callers see the SCIM failure
                // without an exception being thrown.
                response.setErrorText(e.getMessage());
                response.setStatus(ResponseStatus.FAILURE);
                // Returning early skips the SUCCESS assignment, and the user list stays unset.
                return response;
            }
        } else if (ScimVersion.SCIM_1.getVersion().equals(version)) {
            // This branch has no catch of its own, so any exception from the SCIM 1 search leaves
            // perform instead of being recorded in the response.
            response.setUserList(searchUsersScim.getUsers(userConnectorObject));
        } else {
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Unsupported SCIM version!"));
        }
        response.setStatus(ResponseStatus.SUCCESS);
        return response;
    }
}

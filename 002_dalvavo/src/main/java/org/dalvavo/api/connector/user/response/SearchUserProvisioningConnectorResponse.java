/*
 * Adds the found user objects to the inherited status and error text. The list is null until set
 * and appears in the JSON reply as userList.
 */
package org.dalvavo.api.connector.user.response;

import java.util.List;

import org.dalvavo.api.connector.AbstractConnectorResponse;
import org.dalvavo.api.connector.model.UserConnectorObject;

/**
 * Carries the users, or the groups as user objects, that a search found.
 */
public class SearchUserProvisioningConnectorResponse extends AbstractConnectorResponse {
    private List<UserConnectorObject> userList;

    public List<UserConnectorObject> getUserList() {
        return userList;
    }

    public void setUserList(List<UserConnectorObject> userList) {
        this.userList = userList;
    }
}

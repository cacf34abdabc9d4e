/*
 * Lists all users or all groups from a SCIM server, page by page, and converts each resource into
 * a UserConnectorObject. The object type read from the request metadata picks which listing runs;
 * any other type gives an empty list. The request's attribute names choose which attributes the
 * fill methods copy. Callers must use getUsers, because execute only throws.
 */
package org.dalvavo.connector.scim.user.scim;

import com.unboundid.scim.data.GroupResource;
import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.sdk.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.dalvavo.api.connector.helper.ConnectorObjectUtils;
import org.dalvavo.api.connector.model.ConnectorObject;
import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.constants.ProvisionConnectorConstant;
import org.dalvavo.provision.constant.ProvisioningObjectType;
import org.springframework.stereotype.Component;

@Component
public class SearchUsersScim extends AbstractScimCommand {

    @Override
    public void execute(UserConnectorObject userConnectorObject) throws ConnectorException {
        // Search results have to be returned, which the void execute cannot do, so this command
        // rejects it outright.
        throw new ConnectorException(ConnectorErrorCode.OPERATION_NOT_SUPPORTED, new Exception("Execute method not supported by search command."));
    }

    public List<UserConnectorObject> getUsers(final UserConnectorObject userConnectorObject) throws ConnectorException {
        final List<UserConnectorObject> result = new ArrayList<>();
        final Set<String> attributeNames = getReturnAttributeNames(userConnectorObject);
        // SCIM paging: startIndex is 1-based
        int startIndex = 1;
        // Page size asked of the server; the server may return fewer items per page, which the
        // paging step allows for.
        int count = 500;
        final String type = ConnectorObjectUtils.readMetadataAttributeValue(userConnectorObject.getMetaData(), ProvisionConnectorConstant.OBJECT_TYPE);
        if (ProvisioningObjectType.USER.toString().equals(type)) {
            Resources<UserResource> resources;
            do {
                resources = findUsers(userConnectorObject, startIndex, count);
                // A null or empty page ends the listing early and returns what earlier pages
                // already collected.
                if (resources == null || resources.getItemsPerPage() == 0) {
                    return result;
                }
                final Iterator<UserResource> iterator = resources.iterator();
                while (iterator.hasNext()) {
                    result.add(fillFromUserResource(iterator.next(), attributeNames));
                }
                // The next page starts after the items this one returned, which a server may cap
                // below count. With full pages of 500 and totalResults 1000, startIndex becomes
                // 1001 after the second page and the loop stops.
                startIndex = startIndex + resources.getItemsPerPage();
            } while (resources.getTotalResults() >= startIndex);
        } else if (ProvisioningObjectType.GROUP.toString().equals(type)) {
            Resources<GroupResource> resources;
            // Same paging as the user branch, with group resources and fillFromGroupResource.
            do {
                resources = findGroups(userConnectorObject, startIndex, count);
                if (resources == null || resources.getItemsPerPage() == 0) {
                    return result;
                }
                final Iterator<GroupResource> iterator = resources.iterator();
                while (iterator.hasNext()) {
                    result.add(fillFromGroupResource(iterator.next(), attributeNames));
                }
                startIndex = startIndex + resources.getItemsPerPage();
            } while (resources.getTotalResults() >= startIndex);
        }
        return result;
    }

    /**
     * With no request attributes an empty set is passed to the fill methods rather than null.
     */
    private Set<String> getReturnAttributeNames(final ConnectorObject request) {
        if (CollectionUtils.isNotEmpty(request.getAttributes())) {
            return ConnectorObjectUtils.getAllAttributeNames(request.getAttributes());
        }
        return Collections.emptySet();
    }
}

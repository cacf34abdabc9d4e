/*
 * Lists every user or every group held by a SCIM 2 service, page by page, and turns each resource
 * into a UserConnectorObject limited to the requested attribute names. The OBJECT_TYPE metadata
 * value chooses between the users and groups listing. getUsers is the entry point, and execute
 * always refuses.
 */
package org.dalvavo.connector.scim.user.scim2;

import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.ListResponse;
import com.unboundid.scim2.common.types.UserResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.dalvavo.api.connector.helper.ConnectorObjectUtils;
import org.dalvavo.api.connector.model.ConnectorObject;
import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.scim.model.GroupResource;
import org.dalvavo.constants.ProvisionConnectorConstant;
import org.dalvavo.provision.constant.ProvisioningObjectType;
import org.springframework.stereotype.Component;

@Component
public class SearchUserScim2 extends AbstractScim2Command {

    @Override
    public void execute(UserConnectorObject userConnectorObject) throws ConnectorException {
        // This command serves only getUsers, so the generic entry point fails with
        // OPERATION_NOT_SUPPORTED.
        throw new ConnectorException(ConnectorErrorCode.OPERATION_NOT_SUPPORTED, new Exception("Execute method not supported by search command."));
    }

    public List<UserConnectorObject> getUsers(UserConnectorObject userConnectorObject) throws ScimException, ConnectorException {
        List<UserConnectorObject> result = new ArrayList<>();
        // The request's attribute names select what each converted object carries. A request
        // without attributes gives an empty set.
        Set<String> attributeNames = getReturnAttributeNames(userConnectorObject);

        // SCIM startIndex is 1-based and pages ask for 500. Each page starts after the resources the
        // last one returned, since a server may return fewer. With totalResults 1200 and full
        // pages, requests start at 1, 501 and 1001; startIndex then becomes 1201, which exceeds
        // 1200, so the loop stops.
        int startIndex = 1;
        int count = 500;


        // A type that is neither USER nor GROUP skips both loops and returns an empty list.
        String type =  ConnectorObjectUtils.readMetadataAttributeValue(userConnectorObject.getMetaData(), ProvisionConnectorConstant.OBJECT_TYPE);
        if(ProvisioningObjectType.USER.toString().equals(type)) {
            ListResponse<UserResource> response;
            do {
                response  = findUsers(userConnectorObject, startIndex, count);
                // A null or empty page ends the listing early, returning what earlier pages
                // collected.
                if(response == null || CollectionUtils.isEmpty(response.getResources())) {
                    return result;
                }

                result.addAll(response.getResources().stream().map(u -> fillFromUserResource(u, attributeNames)).collect(Collectors.toList()));

                startIndex += response.getResources().size();
            } while (response.getTotalResults() >= startIndex);
        } else if(ProvisioningObjectType.GROUP.toString().equals(type)) {
            ListResponse<GroupResource> response;

            do {
                response  = findGroups(userConnectorObject, startIndex, count);
                if(response == null || CollectionUtils.isEmpty(response.getResources())) {
                    return result;
                }

                // Groups are also returned as UserConnectorObject instances, built by the
                // inherited group conversion.
                result.addAll(response.getResources().stream().map(g -> fillFromGroupResource(g, attributeNames)).collect(Collectors.toList()));

                startIndex += response.getResources().size();
            } while (response.getTotalResults() >= startIndex);
        }

        return result;
    }

    private Set<String> getReturnAttributeNames(ConnectorObject request) {
        if (CollectionUtils.isNotEmpty(request.getAttributes())) {
            return ConnectorObjectUtils.getAllAttributeNames(request.getAttributes());
        }
        return Collections.emptySet();
    }
}

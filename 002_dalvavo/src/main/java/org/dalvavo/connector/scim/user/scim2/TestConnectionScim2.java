/*
 * Checks that a SCIM 2 service is reachable and answers with user data. With no
 * TEST_CONNECTION_HANDLER metadata, it runs a user search asking for one item from index 1.
 * Otherwise it retrieves the user whose id is that value, as a generic resource. A null answer
 * fails with NO_RESULTS_RETURNED, and any ScimException becomes INVALID_CONFIGURATION.
 */
package org.dalvavo.connector.scim.user.scim2;

import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.ListResponse;
import com.unboundid.scim2.common.types.UserResource;

import org.dalvavo.api.connector.helper.ConnectorObjectUtils;
import org.dalvavo.api.connector.model.ConnectorObjectMetaData;
import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.scim.base.ScimResourceType;
import org.dalvavo.connector.scim.factory.Scim2ClientFactory;
import org.dalvavo.constants.ProvisionConnectorConstant;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class TestConnectionScim2 extends AbstractScim2Command {

    @Override
    public void execute(UserConnectorObject userConnectorObject) throws ConnectorException {
        ConnectorObjectMetaData metaData = userConnectorObject.getMetaData();
        try {
            String id = ConnectorObjectUtils.readMetadataAttributeValue(metaData, ProvisionConnectorConstant.TEST_CONNECTION_HANDLER);
            if (StringUtils.isEmpty(id)) {
                // Only a null response fails, so a non-null response with zero resources still
                // counts as a working connection.
                ListResponse<UserResource> result = findUsers(userConnectorObject, 1, 1);
                if (result == null) {
                    // This ConnectorException is not caught by the ScimException handler below, so
                    // it reaches the caller unchanged.
                    throw new ConnectorException(ConnectorErrorCode.NO_RESULTS_RETURNED, new Exception("No user found!"));
                }
            } else {
                this.scimService = Scim2ClientFactory.getInstance(metaData);

                GenericScimResource scimUser = scimService.retrieve(ScimResourceType.USERS.getName(),
                        id, GenericScimResource.class);

                if (scimUser == null) {
                    throw new ConnectorException(ConnectorErrorCode.NO_RESULTS_RETURNED, new Exception("No user found!"));
                }
            }
        } catch (ScimException ex) {
            log.error(ex);
            // The ScimException is logged and replaced by a fixed message, so the caller sees no
            // service error details.
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Error on test connection!"));
        }
    }
}

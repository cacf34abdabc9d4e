/*
 * Checks that the configured SCIM server can be reached and answers user queries. When the
 * metadata names a test handler value, that user is fetched by id; otherwise one page of at most
 * one user is listed. An empty answer raises NO_RESULTS_RETURNED, and any SCIMException is turned
 * into INVALID_CONFIGURATION.
 */
package org.dalvavo.connector.scim.user.scim;

import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.sdk.Resources;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;

import org.dalvavo.api.connector.helper.ConnectorObjectUtils;
import org.dalvavo.api.connector.model.ConnectorObjectMetaData;
import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.scim.factory.ScimClientFactory;
import org.dalvavo.constants.ProvisionConnectorConstant;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class TestConnectionScim extends AbstractScimCommand {

    @Override
    public void execute(UserConnectorObject userConnectorObject) throws ConnectorException {
        final ConnectorObjectMetaData metaData = userConnectorObject.getMetaData();
        try {
            final String id = ConnectorObjectUtils.readMetadataAttributeValue(metaData, ProvisionConnectorConstant.TEST_CONNECTION_HANDLER);
            if (StringUtils.isEmpty(id)) {
                // A start index of 1 with count 1 asks for the first user only, the smallest
                // request that proves listing works.
                final Resources<UserResource> users = findUsers(userConnectorObject, 1, 1);
                if (users.getItemsPerPage() == 0) {
                    // Thrown inside the try but not caught there, since only SCIMException is
                    // caught; it reaches the caller with its own error code.
                    throw new ConnectorException(ConnectorErrorCode.NO_RESULTS_RETURNED, new Exception("Users not found."));
                }
            } else {
                scimService = ScimClientFactory.getInstance(userConnectorObject.getMetaData());
                SCIMEndpoint<UserResource> endpoint = scimService.getUserEndpoint();
                // The handler value is used directly as the SCIM resource id of the user to fetch.
                final UserResource user = endpoint.get(id);
                if (user == null) {
                    throw new ConnectorException(ConnectorErrorCode.NO_RESULTS_RETURNED, new Exception("No user found!"));
                }
            }
        } catch (SCIMException ex) {
            log.error(ex);
            // Connection, authentication and server errors all surface with this one code and a
            // fixed message; the detail is only logged.
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Error on test connection!"));
        }
    }
}

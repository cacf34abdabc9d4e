/*
 * Checks connectivity to a SCIM endpoint whose version is given in the user object's metadata.
 * perform reads that version and runs the SCIM 2 or SCIM 1 connection test, passing the whole
 * object, which presumably carries the connection settings. A test that returns normally yields a
 * SUCCESS response. Exceptions from the test, and an unsupported version, propagate to the caller
 * instead.
 */
package org.dalvavo.connector.scim.user;

import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.api.connector.user.response.TestProvisioningConnectorResponse;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.AbstractScimConnectorCommand;
import org.dalvavo.connector.scim.base.ScimVersion;
import org.dalvavo.connector.scim.user.scim.TestConnectionScim;
import org.dalvavo.connector.scim.user.scim2.TestConnectionScim2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring registers this bean under the explicit name given here.
 */
@Component("testConnectionCommand")
public class TestConnectionCommandExecutor extends AbstractScimConnectorCommand<UserConnectorObject, TestProvisioningConnectorResponse> {

    /**
     * Tester used when the metadata names SCIM 1.
     */
    @Autowired
    private TestConnectionScim testConnectionScim;
    @Autowired
    private TestConnectionScim2 testConnectionScim2;

    @Override
    public TestProvisioningConnectorResponse perform(UserConnectorObject userConnectorObject) throws ConnectorException {
        TestProvisioningConnectorResponse response = new TestProvisioningConnectorResponse();
        // The status becomes SUCCESS only after a test call completes without throwing.
        response.setStatus(ResponseStatus.FAILURE);
        // Each request's own metadata decides which tester runs.
        final String version = AttributeUtil.getAttrVal(userConnectorObject.getMetaData().getAttributes(), SCIM_VERSION);
        if (ScimVersion.SCIM_2.getVersion().equals(version)) {
            testConnectionScim2.execute(userConnectorObject);
        } else if (ScimVersion.SCIM_1.getVersion().equals(version)) {
            testConnectionScim.execute(userConnectorObject);
        } else {
            // An unknown version is reported as INVALID_CONFIGURATION and not as a failed
            // connection test.
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Unsupported SCIM version!"));
        }
        response.setStatus(ResponseStatus.SUCCESS);
        return response;
    }
}

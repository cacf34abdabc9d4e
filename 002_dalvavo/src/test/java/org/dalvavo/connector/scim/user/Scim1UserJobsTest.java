/*
 * Runs the shared user-job tests with SCIM_VERSION "1.0" against the stub's V1 base, using the 1.0
 * way of naming authentication settings.
 */
package org.dalvavo.connector.scim.user;

import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.stubs.ScimServerStub;
import org.junit.jupiter.api.Test;

/**
 * The user jobs with SCIM_VERSION "1.0": the scim executors, ScimClientFactory and scim-sdk over
 * 001_wink.
 */
class Scim1UserJobsTest extends UserJobsTestSupport {

    @Override
    String version() {
        return "1.0";
    }

    @Override
    String base() {
        return ScimServerStub.V1;
    }

    @Override
    String[] basicAuth() {
        // Basic authentication is requested here with no extra settings.
        return new String[0];
    }

    @Override
    String[] tokenAuth(String token) {
        return new String[] {"AUTH_TYPE", "TOKEN", "TOKEN", token, "TOKEN_TYPE", "Bearer"};
    }

    @Test
    void searchErrorIsThrown() {
        // With 1.0, a failed search throws ConnectorException with INVALID_CONFIGURATION, while
        // the 2.0 test gets a FAILURE response instead.
        assertFails(ConnectorErrorCode.INVALID_CONFIGURATION, "searchUserCommand",
                request(null, "wrong", concat(basicAuth(), "OBJECT_TYPE", "USER")));
    }
}

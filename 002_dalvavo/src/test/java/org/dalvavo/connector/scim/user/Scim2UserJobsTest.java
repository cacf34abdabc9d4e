/*
 * Runs the shared user-job tests with SCIM_VERSION "2.0" against the stub's V2 base. It adds a
 * check on saved extension data and expects a failed search as a response rather than an
 * exception.
 */
package org.dalvavo.connector.scim.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.dalvavo.api.connector.user.response.SearchUserProvisioningConnectorResponse;
import org.dalvavo.base.ws.ResponseStatus;
import org.dalvavo.stubs.ScimServerStub;
import org.junit.jupiter.api.Test;

/**
 * The user jobs with SCIM_VERSION "2.0": the scim2 executors and Scim2ClientFactory.
 */
class Scim2UserJobsTest extends UserJobsTestSupport {

    @Override
    String version() {
        return "2.0";
    }

    @Override
    String base() {
        return ScimServerStub.V2;
    }

    @Override
    String[] basicAuth() {
        // 2.0 names basic authentication explicitly, whereas the 1.0 test sends no settings for
        // it.
        return new String[] {"AUTH_TYPE", "Basic Auth"};
    }

    @Override
    String[] tokenAuth(String token) {
        // Only the token itself, unlike 1.0, which also sends AUTH_TYPE and TOKEN_TYPE.
        return new String[] {"TOKEN", token};
    }

    @Override
    void assertVersionSpecificSave(JsonNode user) {
        // The JSON pointer reads element 0 of __c_dept inside the urn:x:User object of the saved
        // user.
        assertEquals("R&D", user.at("/urn:x:User/__c_dept/0").asText());
    }

    @Test
    void searchErrorIsAFailureResponse() throws Exception {
        SearchUserProvisioningConnectorResponse response = perform("searchUserCommand",
                request(null, "wrong", concat(basicAuth(), "OBJECT_TYPE", "USER")));
        // The server's refusal comes back as status FAILURE with its reason text instead of a
        // thrown exception.
        assertEquals(ResponseStatus.FAILURE, response.getStatus());
        assertEquals("Unauthorized", response.getErrorText());
    }
}

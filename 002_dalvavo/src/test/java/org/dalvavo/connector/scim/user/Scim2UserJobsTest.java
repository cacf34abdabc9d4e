package org.dalvavo.connector.scim.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.dalvavo.stubs.ScimServerStub;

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
        return new String[] {"AUTH_TYPE", "Basic Auth"};
    }

    @Override
    String[] tokenAuth(String token) {
        return new String[] {"TOKEN", token};
    }

    @Override
    void assertVersionSpecificSave(JsonNode user) {
        assertEquals("R&D", user.at("/urn:x:User/__c_dept/0").asText());
    }
}

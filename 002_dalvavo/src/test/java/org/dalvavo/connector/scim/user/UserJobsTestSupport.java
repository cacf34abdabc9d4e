package org.dalvavo.connector.scim.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.dalvavo.api.connector.AbstractConnectorResponse;
import org.dalvavo.api.connector.model.ConnectorObjectMetaData;
import org.dalvavo.api.connector.model.StringConnectorAttribute;
import org.dalvavo.api.connector.model.StringOperationalConnectorValue;
import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.api.connector.user.response.SearchUserProvisioningConnectorResponse;
import org.dalvavo.base.AttributeOperationEnum;
import org.dalvavo.config.Application;
import org.dalvavo.connector.core.base.commands.AbstractCommandExecutor;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.stubs.ScimServerStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * The user jobs of one SCIM version, run through the connector's executor beans against the SCIM
 * server stand-in. Subclasses name the version, the stand-in's base path and the auth metadata.
 */
@SpringBootTest(classes = Application.class, properties = {"confpath=.", "connector.rabbitmq.queue=scim-connector-test"})
abstract class UserJobsTestSupport {
    static final String LOGIN = "admin";
    static final String PASSWORD = "secret";
    static final String TOKEN = "token-1";
    static ScimServerStub stub;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private ApplicationContext context;

    abstract String version();

    abstract String base();

    /** Metadata, name and value pairs, that makes the connector send login and password. */
    abstract String[] basicAuth();

    /** Metadata, name and value pairs, that makes the connector send that token as a bearer token. */
    abstract String[] tokenAuth(String token);

    @BeforeAll
    static void startStub() throws Exception {
        stub = new ScimServerStub(0, LOGIN, PASSWORD, TOKEN);
        // a page holds one resource, whatever count the connector asks for
        stub.setMaxPageSize(1);
        stub.start();
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    static StringConnectorAttribute attr(String name, AttributeOperationEnum operation, String... values) {
        StringConnectorAttribute attribute = new StringConnectorAttribute(name);
        for (String value : values) {
            attribute.addValue(new StringOperationalConnectorValue(value, operation));
        }
        return attribute;
    }

    static StringConnectorAttribute attr(String name, String value) {
        return attr(name, AttributeOperationEnum.ADD, value);
    }

    /** A request as the identity server sends it: its own requestID, the stand-in's URL, the version. */
    UserConnectorObject request(String identity, String password, String[] meta, StringConnectorAttribute... attributes) {
        ConnectorObjectMetaData metaData = new ConnectorObjectMetaData();
        metaData.setRequestID(UUID.randomUUID().toString());
        metaData.setUrl("http://localhost:" + stub.getPort() + base());
        metaData.setLogin(LOGIN);
        metaData.setPassword(password);
        metaData.getAttributes().add(attr("SCIM_VERSION", version()));
        for (int i = 0; i < meta.length; i += 2) {
            metaData.getAttributes().add(attr(meta[i], meta[i + 1]));
        }
        UserConnectorObject request = new UserConnectorObject();
        request.setIdentityValue(identity);
        request.setMetaData(metaData);
        request.setAttributes(new ArrayList<>(List.of(attributes)));
        return request;
    }

    UserConnectorObject request(String identity, StringConnectorAttribute... attributes) {
        return request(identity, PASSWORD, basicAuth(), attributes);
    }

    @SuppressWarnings("unchecked")
    <R extends AbstractConnectorResponse> R perform(String command, UserConnectorObject request) throws ConnectorException {
        return (R) context.getBean(command, AbstractCommandExecutor.class).perform(request);
    }

    void assertFails(ConnectorErrorCode code, String command, UserConnectorObject request) {
        assertEquals(code, assertThrows(ConnectorException.class, () -> perform(command, request)).getErrorCode());
    }

    void assertSucceeds(String command, UserConnectorObject request) throws ConnectorException {
        assertEquals("SUCCESS", perform(command, request).getStatus().name());
    }

    /** A call to the stand-in, as a person would make it. */
    JsonNode scim(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + stub.getPort() + base() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((LOGIN + ":" + PASSWORD).getBytes()))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return MAPPER.readTree(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    JsonNode find(String type, String attribute, String value) throws Exception {
        String filter = URLEncoder.encode(attribute + " eq \"" + value + "\"", StandardCharsets.UTF_8);
        JsonNode found = scim("GET", "/" + type + "?filter=" + filter, null).path("Resources");
        return found.size() == 0 ? null : found.get(0);
    }

    String createUser(String userName) throws Exception {
        return scim("POST", "/Users", "{\"userName\":\"" + userName + "\",\"active\":true,\"name\":{\"givenName\":\"G\"}}").get("id").asText();
    }

    void createGroup(String displayName, String... memberIds) throws Exception {
        StringBuilder members = new StringBuilder();
        for (String id : memberIds) {
            members.append(members.length() == 0 ? "" : ",").append("{\"value\":\"").append(id).append("\",\"display\":\"m").append(id).append("\"}");
        }
        scim("POST", "/Groups", "{\"displayName\":\"" + displayName + "\",\"members\":[" + members + "]}");
    }

    /** Checks what only one version's save writes. */
    void assertVersionSpecificSave(JsonNode user) {
    }

    @Test
    void testConnection() throws Exception {
        String id = createUser("probe");
        assertSucceeds("testConnectionCommand", request(null));
        assertSucceeds("testConnectionCommand", request(null, PASSWORD, concat(basicAuth(), "TEST_CONNECTION_HANDLER", id)));
        assertFails(ConnectorErrorCode.INVALID_CONFIGURATION, "testConnectionCommand", request(null, "wrong", basicAuth()));
        UserConnectorObject malformed = request(null);
        malformed.getMetaData().setUrl("http://localhost:" + stub.getPort() + base() + " x");
        assertThrows(IllegalArgumentException.class, () -> perform("testConnectionCommand", malformed));
    }

    @Test
    void authenticationSendsLoginOrToken() throws Exception {
        createUser("auth");
        assertSucceeds("testConnectionCommand", request(null, "wrong", tokenAuth(TOKEN)));
        assertFails(ConnectorErrorCode.INVALID_CONFIGURATION, "testConnectionCommand", request(null, PASSWORD, tokenAuth("other")));
    }

    @Test
    void saveCreatesThenUpdatesUserAndItsGroups() throws Exception {
        createGroup("staff");
        assertSucceeds("saveUserCommand", request("bob", PASSWORD, concat(basicAuth(), "ATTRIBUTE_NAMES_HANDLER", "urn:x:User:"),
                attr("password", "pw1"), attr("firstName", "Bob"), attr("lastName", "Brown"), attr("email", "bob@x.org"),
                attr("phone", "555-1"), attr("title", "Eng"), attr("nickName", "bobby"), attr("streetAddress", "1 Main St"),
                attr("city", "Springfield"), attr("region", "IL"), attr("postalCode", "62701"), attr("country", "US"),
                attr("__c_dept", "R&D"), attr("groups", AttributeOperationEnum.ADD, "staff")));
        JsonNode user = find("Users", "userName", "bob");
        assertEquals("Bob", user.at("/name/givenName").asText());
        assertEquals("Brown", user.at("/name/familyName").asText());
        assertEquals("bob@x.org", user.at("/emails/0/value").asText());
        assertEquals("555-1", user.at("/phoneNumbers/0/value").asText());
        assertEquals("Eng", user.get("title").asText());
        assertEquals("bobby", user.get("nickName").asText());
        JsonNode address = user.at("/addresses/0");
        assertEquals("1 Main St|Springfield|IL|62701|US", address.get("streetAddress").asText() + "|" + address.get("locality").asText()
                + "|" + address.get("region").asText() + "|" + address.get("postalCode").asText() + "|" + address.get("country").asText());
        assertFalse(user.has("password"));
        assertEquals("pw1", stub.store(base()).password(user.get("id").asText()));
        assertEquals("staff", user.at("/groups/0/display").asText());
        assertVersionSpecificSave(user);

        assertSucceeds("saveUserCommand", request("bob", attr("title", "Lead"), attr("groups", AttributeOperationEnum.DELETE, "staff")));
        user = find("Users", "userName", "bob");
        assertEquals("Lead", user.get("title").asText());
        assertFalse(user.has("groups"));

        // a user with no name and no primary phone; a group that doesn't exist is passed over
        scim("POST", "/Users", "{\"userName\":\"hal\",\"phoneNumbers\":[{\"value\":\"555-2\"}]}");
        assertSucceeds("saveUserCommand", request("hal", attr("firstName", "Hal"), attr("phone", "555-3"),
                attr("groups", AttributeOperationEnum.ADD, "nosuch", "staff")));
        user = find("Users", "userName", "hal");
        assertEquals("Hal", user.at("/name/givenName").asText());
        assertEquals("staff", user.at("/groups/0/display").asText());
    }

    @Test
    void searchReturnsUsersOrGroupsWithListedAttributes() throws Exception {
        assertSucceeds("saveUserCommand", request("carol", attr("firstName", "Carol"), attr("lastName", "Cole"), attr("city", "Oslo")));
        String id = find("Users", "userName", "carol").get("id").asText();
        createGroup("admins", id);
        createGroup("guests");
        scim("POST", "/Users", "{\"userName\":\"gina\",\"emails\":[{\"value\":\"g@x.org\"}],\"addresses\":[{\"locality\":\"Rome\"}],"
                + "\"phoneNumbers\":[{\"value\":\"555-4\"}],\"photos\":[{\"value\":\"http://x.org/g.png\",\"type\":\"photo\"}]}");
        SearchUserProvisioningConnectorResponse users = perform("searchUserCommand", request(null, PASSWORD,
                concat(basicAuth(), "OBJECT_TYPE", "USER"), attr("userName", null), attr("firstName", null), attr("address", null),
                attr("email", null), attr("phoneNumber", null), attr("photo", null)));
        assertEquals(scim("GET", "/Users", null).get("totalResults").asInt(), users.getUserList().size());
        Map<String, String> carol = attributes(users.getUserList().stream().filter(u -> "carol".equals(u.getIdentityName())).findFirst().get());
        assertEquals("carol|Carol|Oslo", carol.get("userName") + "|" + carol.get("firstName") + "|" + carol.get("city"));
        assertFalse(carol.containsKey("lastName"));
        // no name and no primary flags: only the photo of type photo is read
        UserConnectorObject gina = users.getUserList().stream().filter(u -> "gina".equals(u.getIdentityName())).findFirst().get();
        assertEquals("{firstName=null, photo=http://x.org/g.png, userName=gina}", attributes(gina).toString());

        SearchUserProvisioningConnectorResponse groups = perform("searchUserCommand",
                request(null, PASSWORD, concat(basicAuth(), "OBJECT_TYPE", "GROUP"), attr("name", null), attr("members", null)));
        assertEquals(scim("GET", "/Groups", null).get("totalResults").asInt(), groups.getUserList().size());
        UserConnectorObject admins = groups.getUserList().stream().filter(g -> "admins".equals(g.getIdentityName())).findFirst().get();
        assertEquals(Map.of("name", "admins", "members", "m" + id), attributes(admins));
    }

    @Test
    void suspendAndResumeToggleActive() throws Exception {
        createUser("dave");
        assertSucceeds("suspendUserCommand", request("dave"));
        assertFalse(find("Users", "userName", "dave").get("active").asBoolean());
        assertSucceeds("resumeUserCommand", request("dave"));
        assertTrue(find("Users", "userName", "dave").get("active").asBoolean());
    }

    @Test
    void resetPasswordSendsNewPassword() throws Exception {
        String id = createUser("erin");
        assertSucceeds("resetPasswordUserCommand", request("erin", attr("password", "n3w")));
        assertEquals("n3w", stub.store(base()).password(id));
    }

    @Test
    void deleteRemovesUserOnce() throws Exception {
        createUser("frank");
        assertSucceeds("deleteUserCommand", request("frank"));
        assertNull(find("Users", "userName", "frank"));
        assertFails(ConnectorErrorCode.NO_RESULTS_RETURNED, "deleteUserCommand", request("frank"));
    }

    static String[] concat(String[] first, String... more) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(List.of(more));
        return all.toArray(new String[0]);
    }

    static Map<String, String> attributes(UserConnectorObject object) {
        Map<String, String> values = new TreeMap<>();
        object.getAttributes().forEach(a -> values.put(a.getName(), a.getValues().get(0).getValue()));
        return values;
    }
}

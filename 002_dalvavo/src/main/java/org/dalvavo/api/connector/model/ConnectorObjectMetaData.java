/*
 * Plain bean with the target's connection data, read from request JSON by property name. Named
 * settings are kept as attribute entries that AttributeUtil looks up.
 */
package org.dalvavo.api.connector.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection settings of a request: the target's URL and credentials, and named settings such
 * as SCIM_VERSION or AUTH_TYPE in attributes.
 */
public class ConnectorObjectMetaData {
    private String requestID;
    private String url;
    private String login;
    private String password;
    /**
     * Starts empty. Lookups by name take the first matching entry and its first value, so a later
     * entry of the same name is never read.
     */
    private List<StringConnectorAttribute> attributes = new ArrayList<>();

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<StringConnectorAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<StringConnectorAttribute> attributes) {
        this.attributes = attributes;
    }
}

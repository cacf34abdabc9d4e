/*
 * Immutable value of five connection settings, compared field by field so that the settings of a
 * client and of a request can be matched.
 */
package org.dalvavo.connector.scim.model;

import java.util.Objects;

/**
 * The connection settings that a SCIM client was built with; the client factories compare it with
 * the settings of each request.
 */
public class OAuthConfigurationBean {
    private final String clientId;
    private final String clientSecret;
    private final String url;
    private final String password;
    private final String login;

    public OAuthConfigurationBean(String clientId, String clientSecret, String url, String password, String login) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.url = url;
        this.password = password;
        this.login = login;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof means a subclass never equals this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OAuthConfigurationBean that = (OAuthConfigurationBean) o;
        // Equal only when all five fields match, with null matching null.
        return Objects.equals(clientId, that.clientId) && Objects.equals(clientSecret, that.clientSecret)
                && Objects.equals(url, that.url) && Objects.equals(password, that.password)
                && Objects.equals(login, that.login);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields, so equal beans hash alike and the bean works as a map key.
        return Objects.hash(clientId, clientSecret, url, password, login);
    }
}

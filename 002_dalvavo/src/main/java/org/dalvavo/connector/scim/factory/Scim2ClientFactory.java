/*
 * Builds and caches a SCIM 2 ScimService for the connection settings of the latest request.
 * getInstance derives a settings bean from the request and compares it, under a static lock, with
 * the one stored last time. On a change it builds a Jersey client with either basic or OAuth2
 * authentication and stores a new per-thread ScimService holder. The two static ThreadLocal fields
 * change together. The settings field is written only after the client is built, so a failure
 * keeps the previous pair.
 */
package org.dalvavo.connector.scim.factory;

import com.unboundid.scim2.client.ScimService;

import java.net.URI;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.client.oauth2.OAuth2ClientSupport;
import org.dalvavo.api.connector.model.ConnectorObjectMetaData;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.model.OAuthConfigurationBean;

public class Scim2ClientFactory {
    private static final Object lock = new Object();
    private static ThreadLocal<ScimService> client = null;
    private static ThreadLocal<OAuthConfigurationBean> configurationBean = null;

    private static final String AUTH_TYPE = "AUTH_TYPE";
    private static final String TOKEN = "TOKEN";
    private static final String BASIC_AUTH = "Basic Auth";

    public static ScimService getInstance(ConnectorObjectMetaData request) throws ConnectorException {
        // The bean gets only the request ID, URL, password and login, so these values alone decide
        // whether the cached client is reused.
        OAuthConfigurationBean cb = new OAuthConfigurationBean(request.getRequestID(), request.getRequestID(), request.getUrl(), request.getPassword(), request.getLogin());
        // Holding the lock makes comparing and replacing the stored settings and client, and
        // reading the client, a single step across threads.
        synchronized (lock) {
            // the client is rebuilt only when the connection settings change
            if (configurationBean == null || !configurationBean.get().equals(cb)) {
                try {

                    // Only the exact, case-sensitive value "Basic Auth" selects basic
                    // authentication; any other value, including a missing one, takes the token
                    // branch.
                    String type = AttributeUtil.getAttrVal(request.getAttributes(), AUTH_TYPE);
                    Client client;

                    ClientConfig clientConfig = new ClientConfig();
                    // The Apache connector makes Jersey send requests through Apache HttpClient
                    // instead of its default transport.
                    clientConfig.connectorProvider(new ApacheConnectorProvider());

                    if (BASIC_AUTH.equals(type)) {
                        HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic(request.getLogin(), request.getPassword());
                        client = ClientBuilder.newClient(clientConfig).register(feature);
                    } else {
                        String token = AttributeUtil.getAttrVal(request.getAttributes(), TOKEN);
                        client = ClientBuilder.newClient(clientConfig).register(OAuth2ClientSupport.feature(token));
                    }

                    final WebTarget target = client.target(URI.create(request.getUrl()));
                    // withInitial means each thread that calls get on this holder builds its own
                    // ScimService, all over the same WebTarget. A later rebuild replaces the
                    // holder, so threads then get instances for the new settings.
                    Scim2ClientFactory.client = ThreadLocal.withInitial(() -> new ScimService(target));

                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    // A null URL makes URI.create throw, which ends up here as a connector error;
                    // because configurationBean is not updated, the next call tries the build
                    // again.
                    throw new ConnectorException(ConnectorErrorCode.SCIM_CLIENT_NOT_INITIALIZED, npe);
                }

                // Every thread reads the same cb from this holder, so the comparison above sees
                // one shared setting, not one per thread.
                configurationBean = ThreadLocal.withInitial(() -> cb);
            }
            return Scim2ClientFactory.client.get();
        }
    }
}

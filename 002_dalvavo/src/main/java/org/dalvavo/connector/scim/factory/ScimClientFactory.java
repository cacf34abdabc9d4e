/*
 * Builds and caches an SCIM 1 SCIMService for the connection settings of the latest request, using
 * the same compare-and-rebuild scheme under a static lock as the SCIM 2 factory. The AUTH_TYPE
 * attribute picks OAuth-style token authentication or login and password. The service then asks
 * for JSON replies. Unlike the SCIM 2 factory, every thread receives the one service instance
 * built here.
 */
package org.dalvavo.connector.scim.factory;

import com.unboundid.scim.sdk.OAuthToken;
import com.unboundid.scim.sdk.SCIMService;

import java.net.URI;

import javax.ws.rs.core.MediaType;

import org.dalvavo.api.connector.model.ConnectorObjectMetaData;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.TokenType;
import org.dalvavo.connector.scim.model.OAuthConfigurationBean;

public class ScimClientFactory {
    private static final Object lock = new Object();
    private static ThreadLocal<SCIMService> client = null;
    private static ThreadLocal<OAuthConfigurationBean> configurationBean = null;
    private static final String AUTH_TYPE = "AUTH_TYPE";
    private static final String TOKEN = "TOKEN";
    private static final String TOKEN_TYPE = "TOKEN_TYPE";

    public static SCIMService getInstance(ConnectorObjectMetaData request) {
        OAuthConfigurationBean cb = new OAuthConfigurationBean(request.getRequestID(), request.getRequestID(), request.getUrl(), request.getPassword(), request.getLogin());
        synchronized (lock) {
            // the client is rebuilt only when the connection settings change
            if (configurationBean == null || !configurationBean.get().equals(cb)) {
                try {

                    String type = AttributeUtil.getAttrVal(request.getAttributes(), AUTH_TYPE);

                    URI uri = URI.create(request.getUrl());
                    SCIMService tmpService;
                    // Unlike the SCIM 2 factory, the match is case-insensitive: "token" or "TOKEN"
                    // selects token authentication, and anything else, including null, falls back
                    // to login and password.
                    if(TOKEN.equalsIgnoreCase(type)) {
                        String token = AttributeUtil.getAttrVal(request.getAttributes(), TOKEN);
                        String tokenTypeString = AttributeUtil.getAttrVal(request.getAttributes(), TOKEN_TYPE);
                        // OAuth is the default token type. Bearer is chosen only when TOKEN_TYPE
                        // equals TokenType.BEARER's type, ignoring case. A missing TOKEN_TYPE
                        // compares as not equal and stays OAuth.
                        OAuthToken.Type tokenType = OAuthToken.Type.OAuth;
                        if(TokenType.BEARER.getType().equalsIgnoreCase(tokenTypeString)) {
                            tokenType = OAuthToken.Type.Bearer;
                        }
                        tmpService = new SCIMService(uri, new OAuthToken(tokenType, token));

                    } else {
                        tmpService = new SCIMService(uri, request.getLogin(), request.getPassword());
                    }

                    tmpService.setAcceptType(MediaType.APPLICATION_JSON_TYPE);

                    SCIMService finalTmpService = tmpService;
                    // Every thread's get returns this same service object.
                    ScimClientFactory.client = ThreadLocal.withInitial(() -> finalTmpService);

                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception goes out unchanged, and configurationBean keeps its old value,
                    // so a failed build is retried on the next call.
                    throw e;
                }

                configurationBean = ThreadLocal.withInitial(() -> cb);
            }
            return ScimClientFactory.client.get();
        }
    }
}

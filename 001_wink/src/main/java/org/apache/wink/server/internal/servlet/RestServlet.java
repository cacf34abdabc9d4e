/*
 * Abstract HttpServlet whose subclasses must supply the JAX-RS Application, given a
 * DeploymentConfiguration.
 */
package org.apache.wink.server.internal.servlet;

import javax.servlet.http.HttpServlet;
import javax.ws.rs.core.Application;

import org.apache.wink.server.internal.DeploymentConfiguration;

public abstract class RestServlet extends HttpServlet {

    /**
     * Implementations may throw these checked class and instantiation exceptions without wrapping
     * them.
     */
    protected abstract Application getApplication(DeploymentConfiguration deploymentConfiguration)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException;

}

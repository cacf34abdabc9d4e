/*
 * Empty class that serves as the parameter type of RestServlet.getApplication.
 */
package org.apache.wink.server.internal;

public class DeploymentConfiguration {
}

/*
 * Jersey ResourceConfig subtype that adds nothing, so it configures resources exactly as
 * ResourceConfig does.
 */
package org.apache.wink.common;

import org.glassfish.jersey.server.ResourceConfig;

public class WinkApplication extends ResourceConfig {
}

package org.dalvavo.spring.property;

import org.springframework.core.io.support.DefaultPropertySourceFactory;

/**
 * Loads the connector's properties file as a plain Spring property source. A missing file throws
 * FileNotFoundException, which Application's ignoreResourceNotFound skips.
 */
public class DalvavoPropertySourceFactory extends DefaultPropertySourceFactory {
}

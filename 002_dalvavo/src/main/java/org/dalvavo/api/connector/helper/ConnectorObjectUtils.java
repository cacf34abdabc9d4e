/*
 * Static helpers over connector request objects: one reads a metadata setting by name, the other
 * gathers attribute names.
 */
package org.dalvavo.api.connector.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.dalvavo.api.connector.model.ConnectorObjectMetaData;
import org.dalvavo.api.connector.model.StringConnectorAttribute;
import org.dalvavo.connector.core.base.utils.AttributeUtil;

public final class ConnectorObjectUtils {

    private ConnectorObjectUtils() {
    }

    /**
     * The value of the metadata attribute of that name, or null.
     */
    public static String readMetadataAttributeValue(ConnectorObjectMetaData metaData, String name) {
        // metaData must not be null. A missing name, an empty list or a matching attribute with no
        // values yields null.
        return AttributeUtil.getAttrVal(metaData.getAttributes(), name);
    }

    public static Set<String> getAllAttributeNames(List<StringConnectorAttribute> attributes) {
        // Duplicate names collapse into one entry, and the list order is not kept.
        return attributes.stream().map(StringConnectorAttribute::getName).collect(Collectors.toSet());
    }
}

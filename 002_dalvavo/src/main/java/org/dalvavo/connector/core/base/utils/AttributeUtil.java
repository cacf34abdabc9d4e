/*
 * Looks up the first value of a named attribute in a list of connector attributes.
 */
package org.dalvavo.connector.core.base.utils;

import java.util.List;

import org.dalvavo.api.connector.model.StringConnectorAttribute;

public final class AttributeUtil {

    private AttributeUtil() {
    }

    /**
     * The first value of the first attribute of that name, or null when there is none.
     */
    public static String getAttrVal(List<StringConnectorAttribute> attributes, String name) {
        if (attributes == null) {
            return null;
        }
        // Only the first attribute of the name counts: for [A with no values, A with "x"] the
        // result is null, not "x". The name must not be null.
        return attributes.stream()
                .filter(attribute -> name.equals(attribute.getName()))
                .findFirst()
                .filter(attribute -> attribute.getValues() != null && !attribute.getValues().isEmpty())
                .map(attribute -> attribute.getValues().get(0).getValue())
                .orElse(null);
    }
}

/*
 * Base for the SCIM command classes, with two helpers: one builds result attributes and one
 * formats dates.
 */
package org.dalvavo.connector.scim.base;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.dalvavo.api.connector.model.StringConnectorAttribute;
import org.dalvavo.api.connector.model.StringOperationalConnectorValue;
import org.dalvavo.base.AttributeOperationEnum;

/**
 * Shared by the SCIM 1.1 and SCIM 2.0 commands: builds the attributes of search results.
 */
public abstract class AbstractScim {

    protected StringConnectorAttribute fillAttribute(String name, String value) {
        StringConnectorAttribute attribute = new StringConnectorAttribute(name);
        // The attribute gets exactly one value, marked NO_CHANGE.
        attribute.addValue(new StringOperationalConnectorValue(value, AttributeOperationEnum.NO_CHANGE));
        return attribute;
    }

    /**
     * ISO 8601 with the time zone; formats a java.util.Date and a java.util.Calendar alike.
     */
    protected FastDateFormat getFormatInstance() {
        // Returns one shared immutable formatter instead of creating one per call; FastDateFormat
        // is thread-safe, and the zone prints as an offset with a colon.
        return DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT;
    }
}

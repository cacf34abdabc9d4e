/*
 * A named attribute holding an ordered list of string values, each carrying its own operation.
 */
package org.dalvavo.api.connector.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named attribute with its values, each carrying the operation to apply.
 */
public class StringConnectorAttribute {
    private String name;
    private List<StringOperationalConnectorValue> values = new ArrayList<>();

    /**
     * No-argument form for reading from JSON; the name stays null until set.
     */
    public StringConnectorAttribute() {
    }

    public StringConnectorAttribute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<StringOperationalConnectorValue> getValues() {
        return values;
    }

    public void setValues(List<StringOperationalConnectorValue> values) {
        this.values = values;
    }

    /**
     * Appends to the current list, keeping order and duplicates; the first entry is the one
     * AttributeUtil.getAttrVal returns.
     */
    public void addValue(StringOperationalConnectorValue value) {
        values.add(value);
    }
}

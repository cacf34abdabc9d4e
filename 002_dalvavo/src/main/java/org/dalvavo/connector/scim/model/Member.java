/*
 * One group member as SCIM JSON. Null fields are left out on write, undeclared fields are skipped
 * on read, and the ref field travels under the JSON key "$ref".
 */
package org.dalvavo.connector.scim.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

/**
 * A member of a SCIM 2.0 group: the member's id, its display name and its "$ref" URI.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Member {
    private String value;
    private String display;
    @JsonProperty("$ref")
    private URI ref;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public URI getRef() {
        return ref;
    }

    public void setRef(URI ref) {
        this.ref = ref;
    }
}

/*
 * Enumerates SCIM protocol versions 2.0 and 1.0, each exposing its version string.
 */
package org.dalvavo.connector.scim.base;

public enum ScimVersion {
    SCIM_2("2.0"), SCIM_1("1.0");

    private String version;

    ScimVersion(String version) {
        this.version = version;
    }


    public String getVersion() {
        return version;
    }
}

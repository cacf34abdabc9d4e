/*
 * Enumerates the two SCIM resource types, each paired with its endpoint-style capitalised name.
 */
package org.dalvavo.connector.scim.base;

public enum ScimResourceType {
    USERS("Users"), GROUPS("Groups");

    private String name;

    ScimResourceType(String name) {
        this.name = name;
    }

    public String getName(){
        return this.name;
    }

}

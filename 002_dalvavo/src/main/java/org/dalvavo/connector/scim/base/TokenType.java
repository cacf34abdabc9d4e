/*
 * Token kinds; getType gives the scheme word as written in headers, Bearer.
 */
package org.dalvavo.connector.scim.base;

public enum TokenType {
    BEARER("Bearer");

    private final String type;

    TokenType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

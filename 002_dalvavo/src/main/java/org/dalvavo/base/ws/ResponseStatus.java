/*
 * Outcome of a command; it is serialized by name, as in status FAILURE.
 */
package org.dalvavo.base.ws;

public enum ResponseStatus {
    SUCCESS, FAILURE
}

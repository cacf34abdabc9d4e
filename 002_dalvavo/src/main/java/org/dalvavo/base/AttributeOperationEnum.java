/*
 * The operation a value carries; JSON gives it by name, such as NO_CHANGE.
 */
package org.dalvavo.base;

public enum AttributeOperationEnum {
    ADD, DELETE, NO_CHANGE
}

/*
 * The kind of object a request targets, user or group, read by name.
 */
package org.dalvavo.provision.constant;

public enum ProvisioningObjectType {
    USER, GROUP
}

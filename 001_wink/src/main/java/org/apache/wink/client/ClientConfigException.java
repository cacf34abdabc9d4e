/*
 * Unchecked subtype of ClientRuntimeException that adds no fields or constructors.
 */
package org.apache.wink.client;

public class ClientConfigException extends ClientRuntimeException {
}

/*
 * Unchecked base type that the authentication, config and web client exceptions extend; it
 * declares nothing itself.
 */
package org.apache.wink.client;

public class ClientRuntimeException extends RuntimeException {
}

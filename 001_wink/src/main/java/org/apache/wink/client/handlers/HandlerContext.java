/*
 * Empty class with no fields, constructors or methods of its own.
 */
package org.apache.wink.client.handlers;

public class HandlerContext {

}

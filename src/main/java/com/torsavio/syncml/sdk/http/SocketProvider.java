/*
 * Declares an interface with no methods.
 */
package com.torsavio.syncml.sdk.http;

public interface SocketProvider
{

}

/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.torsavio.syncml.sdk.utils;

public class BidirectionalByteStream {
}

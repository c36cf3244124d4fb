/*
 * Declares an empty interface with no methods, usable only as a type.
 */
package com.torsavio.syncml.sdk.config;

public interface InterruptRequestor
{
}

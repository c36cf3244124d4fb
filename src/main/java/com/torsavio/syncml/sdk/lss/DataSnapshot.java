/*
 * Declares a marker interface with no methods.
 */
package com.torsavio.syncml.sdk.lss;

public interface DataSnapshot
{

}

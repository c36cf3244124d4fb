/*
 * Declares a class that implements DataSnapshot and has no members.
 */
package com.torsavio.syncml.sdk.lss;

public class SimpleDataSnapshot implements DataSnapshot
{

}

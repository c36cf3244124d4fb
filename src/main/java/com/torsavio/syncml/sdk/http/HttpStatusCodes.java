/*
 * Declares a final class with no members.
 */
package com.torsavio.syncml.sdk.http;

public final class HttpStatusCodes
{

}

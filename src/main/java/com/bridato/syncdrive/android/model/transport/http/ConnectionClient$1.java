/*
 * Declares an empty package-private class with no members of its own.
 */
package com.bridato.syncdrive.android.model.transport.http;

class ConnectionClient$1
{
}

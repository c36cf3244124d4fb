/*
 * Declares a package-private ByteArrayOutputStream subclass that adds no members of its own.
 */
package com.torsavio.syncml.sdk.utils;

import java.io.ByteArrayOutputStream;

final class BidirectionalByteStream$ByteArrayOuputStreamWrapper extends
    ByteArrayOutputStream {
}

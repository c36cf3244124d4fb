/*
 * Computes a hash step by step: feed it byte ranges with update, read the result with digest, and
 * start over with reset.
 */
package com.bridato.lcc.platform;

public interface MessageDigest {

    void update(byte[] buffer, int start, int length);

    byte[] digest();

    void reset();

    /**
     * A copy holding the same state, so a running checksum can be read without ending it.
     */
    Object clone() throws CloneNotSupportedException;
}

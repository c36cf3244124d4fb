/*
 * Storage layer exception for running out of space, carrying the remaining space value passed in
 * at construction.
 */
package com.minonia.p2p.io;

public class MSALOutOfSpaceException extends MSALException {
    private final long remainingSpace;

    public MSALOutOfSpaceException(long remainingSpace_) {
        remainingSpace = remainingSpace_;
    }

    public long getRemainingSpace() {
        return remainingSpace;
    }
}

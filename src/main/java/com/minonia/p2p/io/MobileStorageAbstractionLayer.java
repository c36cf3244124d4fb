/*
 * Holds only a log prefix, the class's simple name followed by a space.
 */
package com.minonia.p2p.io;

public class MobileStorageAbstractionLayer {
    private static final String logPrefix = MobileStorageAbstractionLayer.class.getSimpleName() + " ";

}

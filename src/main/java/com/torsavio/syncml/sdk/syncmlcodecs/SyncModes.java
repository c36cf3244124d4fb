/*
 * Final class with no fields or methods beyond a public no-argument constructor.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

public final class SyncModes {
    public SyncModes() {
        super();
    }
}

/*
 * Adds urlPath to ConnectionInfo as a public field that callers assign directly rather than
 * through a setter.
 */
package com.torsavio.syncml.sdk.transport;

/**
 * Connection to a SyncML server whose request path is appended to the base URL.
 */
public class SyncConnectionInfo extends ConnectionInfo {
    /** Path appended to the URL by the transport; null means none. */
    public String urlPath;

    public SyncConnectionInfo() {
    }
}

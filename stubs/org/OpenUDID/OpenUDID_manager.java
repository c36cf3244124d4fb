/*
 * Stand-in for the OpenUDID library (org.OpenUDID, not served by any registry here): it holds the
 * device's open id once one has been made; the app never starts the sync that makes it.
 */
package org.OpenUDID;

public final class OpenUDID_manager {

    /**
     * Nothing in this stub ever sets this, so isInitialized always answers false and getOpenUDID
     * null; OpenUDID's sync(Context) sets the id.
     */
    private static String sOpenUdid;

    private OpenUDID_manager() {
    }

    public static boolean isInitialized() {
        return sOpenUdid != null;
    }

    public static String getOpenUDID() {
        return sOpenUdid;
    }
}

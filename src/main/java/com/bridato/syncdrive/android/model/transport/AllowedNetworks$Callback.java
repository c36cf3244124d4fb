package com.bridato.syncdrive.android.model.transport;

/**
 * Callback used to ask whether a network may be used.
 */
public interface AllowedNetworks$Callback {
    /**
     * Check if user has given permissions for network access.
     */
    boolean checkNetworkPermission();
}

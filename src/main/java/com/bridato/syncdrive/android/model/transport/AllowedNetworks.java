/*
 * Holds two bit masks of network types for subclasses: allowedNetworks starts at -1, with every
 * bit set, and callbackNetworks starts at 0.
 */
package com.bridato.syncdrive.android.model.transport;

public class AllowedNetworks {
    protected int allowedNetworks = -1;
    protected int callbackNetworks = 0;

    protected void setAllowedNetworks(final int allowedNetworks, final int callbackNetworks) {
        this.allowedNetworks = allowedNetworks;
        this.callbackNetworks = callbackNetworks;
    }
}

/*
 * Callback interface for a pauseable transport: it reports pause reason changes and asks for
 * consent before using a grey network.
 */
package com.bridato.syncdrive.android.model.transport;

/**
 * Told when a transport's pause reasons change, and asked whether to go on over a network that
 * needs the user's consent (mobile data).
 */
public interface PauseableTransport$Callback {

    void onPauseReasonChange(int pauseReasons, boolean resumed);

    boolean onSwitchingToGreyNetwork();
}

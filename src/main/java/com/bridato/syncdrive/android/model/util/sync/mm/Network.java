/*
 * One argument-free check, answered afresh for whichever network is up at the moment of the call.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Whether the message sync may use the network that is up now.
 */
public interface Network {
    boolean isAllowed();
}

/*
 * Declares the one factory method callers use to get a NabSyncServiceHandler wired to a given
 * NabResultHandler.
 */
package com.bridato.syncdrive.android.model.nab;

/**
 * Creates the handler a screen uses to run NAB operations, bound to the screen's result handler.
 */
public interface NabSyncServiceHandlerFactory {

    NabSyncServiceHandler newNabSyncServiceHandler(NabResultHandler resultHandler);
}

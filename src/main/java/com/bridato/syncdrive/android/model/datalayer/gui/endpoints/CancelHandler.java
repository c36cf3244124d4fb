/*
 * Single-method contract polled by long-running work to learn whether to stop.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

/**
 * Asked by long running work (listings, message transfers) whether it should stop.
 */
public interface CancelHandler {

    boolean isCancelled();
}

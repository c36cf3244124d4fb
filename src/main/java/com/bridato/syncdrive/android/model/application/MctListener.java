/*
 * Callback for transfer state, progress and pause events, each carrying a resource id plus a
 * percentage or a count.
 */
package com.bridato.syncdrive.android.model.application;

public interface MctListener {
    void onStateChanged(int resId, int percentage);
    void onProgressUpdated(int resId, int dpStatus, int percentage);
    void onTransferPaused(int resId, int remainingCount);
}

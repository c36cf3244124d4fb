/*
 * Callbacks through which a restore run reports the kind it is restoring and the kinds left, is
 * asked about cancellation, and flags restoring state.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager$MessageRestoreListener;

import java.util.List;

public interface RestoreTask$RestoreTaskListener extends MessageManager$MessageRestoreListener {
    void notifyTypeRestoring(RestoreTask$RestoreType restoreType, List<RestoreTask$RestoreType> remainingRestores);

    boolean isRestoreCancelled();

    void setRestoring(boolean isRestoring);
}

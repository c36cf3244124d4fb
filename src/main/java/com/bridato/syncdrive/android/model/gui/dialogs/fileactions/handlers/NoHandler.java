package com.bridato.syncdrive.android.model.gui.dialogs.fileactions.handlers;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

/**
 * Progress handler that discards every callback, for running an action where no progress UI is
 * shown.
 */
public class NoHandler implements ProgressHandler {

    @Override
    public final void onMessage(final String message) {
        // Intentionally left blank.
    }

    @Override
    public final void onWarning(final String message) {
        // Intentionally left blank.
    }

    @Override
    public final void onResult(final int progressInPercent, final String result, final String error) {
        // Intentionally left blank.
    }

    @Override
    public final void onFinished() {
        // Intentionally left blank.
    }

    @Override
    public final void onStarted() {
        // Intentionally left blank.
    }

    @Override
    public final void onPathChanged(final Path path) {
        // Intentionally left blank.
    }

    @Override
    public final void setTitle(final String text) {
        // Intentionally left blank.
    }

    @Override
    public final void setStatus(final String text, final boolean indeterminate) {
        // Intentionally left blank.
    }

    @Override
    public final void setCancelable(boolean isCancelable) {
        // Intentionally left blank.
    }

    @Override
    public final void setProgress(final int progress) {
        // Intentionally left blank.
    }
    
}

package com.bridato.syncdrive.android.model.gui.dialogs.fileactions.handlers;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

/**
 * UI progress context.
 */
public interface ProgressHandler {

    /**
     * Sets the status message text.
     * 
     * @param text
     *            Status message text
     * @param indeterminate
     *            Indeterminate mode.
     */
    void setStatus(final String text, final boolean indeterminate);

    /**
     * Sets the progress value.
     * 
     * @param progress
     */
    void setProgress(final int progress);

    /**
     * Sets the title text.
     * 
     * @param text
     *            Title text.
     */
    void setTitle(final String text);

    /**
     * Shows the message.
     * 
     * @param message
     *            Message string.
     */
    void onMessage(final String message);

    /**
     * Shows the message as a warning.
     * 
     * @param message
     *            Message string.
     */
    void onWarning(final String message);

    /**
     * Called when the path changes.
     * 
     * @param path
     *            New path.
     */
    void onPathChanged(final Path path);

    /**
     * Called when a result is available.
     * 
     * @param progress
     *            Progress index.
     * @param result
     *            Handled result.
     * @param error
     *            Handled error information.
     */
    void onResult(final int progress, final String result, final String error);

    /**
     * Called when handling starts.
     */
    void onStarted();

    /**
     * Called when handling finishes.
     */
    void onFinished();

    /**
     * Sets the cancelable property.
     */
    void setCancelable(boolean cancelable);
}

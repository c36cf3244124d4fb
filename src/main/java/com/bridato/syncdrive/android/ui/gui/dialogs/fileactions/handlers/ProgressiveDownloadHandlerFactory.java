/*
 * One factory method builds a progressive download handler from four inputs: the host activity,
 * the download action, the listener that receives results, and the file's full size as a long.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.app.Activity;

import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileAction;

/**
 * Builds the handler that hands a download on to the player as soon as data arrives; originalSize
 * is the full size of the file.
 */
public interface ProgressiveDownloadHandlerFactory {
    ProgressiveDownloadHandler create(Activity activity, DownloadFileAction downloadAction,
            FileActionListener listener, long originalSize);
}

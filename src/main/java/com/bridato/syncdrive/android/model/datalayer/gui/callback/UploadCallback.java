package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.transport.FileTask$Callback;

/**
 * Callback of an upload's file task.
 */
public interface UploadCallback<T> extends FileTask$Callback<T> {
}

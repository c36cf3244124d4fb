package com.bridato.syncdrive.android.ui.nab.util;

import com.bridato.syncdrive.android.model.nab.ILocalContentsTaskCompleted;

/**
 * Makes a {@link LocalContentsTask} that reports to the given handler.
 */
public interface LocalContentsTaskFactory {

    LocalContentsTask newLocalContentsTask(ILocalContentsTaskCompleted localContentsResultHandler);
}

/*
 * Creates a DownloadGlobalConfigTask bound to the handler that will receive its result message.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.os.Handler;

/**
 * Makes a {@link DownloadGlobalConfigTask} that reports to the given handler.
 */
public interface DownloadGlobalConfigTaskFactory {

    DownloadGlobalConfigTask newDownloadGlobalConfigTask(Handler mainHandle);
}

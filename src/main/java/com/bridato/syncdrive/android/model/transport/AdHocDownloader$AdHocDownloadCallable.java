/*
 * Adds to Callable the controls another thread needs while the download runs; how each one acts is
 * up to the implementation.
 */
package com.bridato.syncdrive.android.model.transport;

import java.util.concurrent.Callable;

/**
 * An ad hoc download run on the downloader's executor, which can be cancelled, paused and resumed
 * from other threads while it runs.
 */
interface AdHocDownloader$AdHocDownloadCallable<T> extends Callable<T> {

    void cancel();

    void pause();

    void resume();
}

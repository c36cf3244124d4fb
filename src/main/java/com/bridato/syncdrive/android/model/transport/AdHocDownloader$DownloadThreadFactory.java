/*
 * Creates the threads for ad hoc downloads and numbers them in creation order.
 */
package com.bridato.syncdrive.android.model.transport;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the ad hoc download threads and runs them below the UI's priority.
 */
class AdHocDownloader$DownloadThreadFactory implements ThreadFactory {
    /**
     * Starts at 1, so threads are named "AdHocDownload #1", "#2" and so on for the factory's life.
     */
    private final AtomicInteger threadCounter = new AtomicInteger(1);
    final AdHocDownloader downloader;

    AdHocDownloader$DownloadThreadFactory(AdHocDownloader downloader, byte unused) {
        this.downloader = downloader;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "AdHocDownload #" + threadCounter.getAndIncrement());
        // One step below normal, which is priority 4, so downloads yield to the UI thread.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }
}

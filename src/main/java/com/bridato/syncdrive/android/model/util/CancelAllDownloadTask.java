/*
 * Background task that calls cancelAll on the injected DownloadQueue, logs through the
 * superclass's mLog once it returns, and returns true as its result.
 */
package com.bridato.syncdrive.android.model.util;

import com.bridato.syncdrive.android.model.transport.DownloadQueue;

import javax.inject.Inject;

public class CancelAllDownloadTask extends AsyncTask {
	private final DownloadQueue downloadQueue;

    @Inject
    public CancelAllDownloadTask(final Log log, final DownloadQueue downloadQueue) {
        super(log);
        this.downloadQueue = downloadQueue;
    }

    @Override
    protected Object doInBackground(Object[] params) {
    	downloadQueue.cancelAll();
    	mLog.debug("CancelAllDownloadTask", "after cancelAll");
        return true;
    }
}

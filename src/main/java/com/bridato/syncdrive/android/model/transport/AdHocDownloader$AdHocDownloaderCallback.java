package com.bridato.syncdrive.android.model.transport;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Pauseable$Callback;

/**
 * Download callback using only onDownloaded and onFinishedWithBundle (and, optionally, progress and
 * pause changes); the other FileTask hooks are final no-ops and cannot be overridden.
 */
public abstract class AdHocDownloader$AdHocDownloaderCallback<T> implements FileTask$Callback<T>, Pauseable$Callback {
    public abstract void onDownloaded(T t, Bundle bundle);

    /**
     * Called on every failure path, after any partial file has been deleted.
     */
    public abstract boolean onFinishedWithBundle(Bundle bundle);

    @Override
    public void onProgressChange(RemoteFileManager.Status status) {
    }

    @Override
    @Deprecated
    public final void setTask(AsyncTask asyncTask) {
    }

    @Override
    @Deprecated
    public final void onResult(Object object) {
    }

    @Override
    @Deprecated
    public final void addMobileUpload(int progress) {
    }

    @Override
    @Deprecated
    public final void onSuccess(T t) {
    }

    @Override
    @Deprecated
    public final boolean isCancelled() {
        // Fixed false; cancellation goes through the callable rather than this callback.
        return false;
    }

    @Override
    @Deprecated
    public final boolean onError(Exception exception) {
        // Fixed false; errors arrive by way of onFinishedWithBundle instead.
        return false;
    }

    @Override
    @Deprecated
    public final void onChunkStep(TransportCallback$ChunkRef chunkRef) {
    }

    @Override
    @Deprecated
    public final void cancel() {
    }

    @Override
    @Deprecated
    public final void onHttpRequestAbort() {
    }

    /**
     * Told when the downloader's pause reasons change while this download runs; running is true
     * once no reason is left.
     */
    @Override
    public void onPauseChanged(int pauseReasons, boolean running) {
    }
}

/*
 * Fetches the user's storage usage on a background thread and passes the Usage to a GUI callback,
 * or passes the caught exception when no Usage comes back. A static timestamp, shared by every
 * instance, records when the most recent task was constructed. FinishedCallback turns the success
 * and error calls into a single boolean.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;

public class StorageMeterTask extends AsyncTask {

    /**
     * Wall-clock milliseconds of the most recent constructor call across all instances; volatile,
     * so a read on another thread sees the latest write; 0 until the first task is created.
     */
    private static volatile long lastCreatedAt = 0;
    private final UsageManager usageManager;
    private GuiCallback<Usage> callback;
    private Exception exception = null;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchUsage();
    }

    @Override
    protected void onPostExecute(Object result) {
        Usage usage = (Usage) result;
        if (callback != null) {
            // A null result goes to onError even when nothing was thrown, and in that case onError
            // receives null.
            if (result != null) {
                this.callback.onSuccess(usage);
            } else {
                this.callback.onError(exception);
            }
        }
    }

    @Inject
    public StorageMeterTask(Log log, UsageManager usageManager, GuiCallback<Usage> callback) {
        super(log);
        this.usageManager = usageManager;
        this.callback = callback;
        lastCreatedAt = System.currentTimeMillis();
    }

    private Usage fetchUsage() {
        Usage usage = null;
        try {
            usage = usageManager.fetchUsage(false);
        } catch (Exception exception) {
            this.exception = exception;
        }
        return usage;
    }

    public static long getLastCreatedAt() {
        return lastCreatedAt;
    }

    /**
     * Told only whether the usage could be fetched.
     */
    public abstract static class FinishedCallback extends AbstractGuiCallback<Usage> {

        public abstract void onFinished(boolean isSuccess);

        @Override
        public void onSuccess(Usage usage) {
            onFinished(true);
        }

        @Override
        public boolean onError(Exception e) {
            onFinished(false);
            return true;
        }
    }

}

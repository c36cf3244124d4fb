/*
 * Decides whether to run an upgrade check and, if so, runs it and reports the result to the
 * callback. doInBackground reads the time of the last attempt from the "ch_prefs" shared
 * preferences. If at least UPDATE_TIME_DELTA has passed, it stores the current time first and then
 * asks the sync manager. onPostExecute passes the result to the callback. The static inProgress
 * flag is shared by every instance and can be read through isInProgress.
 */
package com.bridato.syncdrive.android.model.nab.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils.UpdateCheckCallback;

public class UpdateCheckUtilsTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. If the last attempt was stored at time T, the next check runs
     * only once the current time is greater than T + 1,800,000.
     */
    public static final long UPDATE_TIME_DELTA = 30 * 60 * 1000;
    public static final String LOG_TAG = "UpdateCheckUtilsTask";
    private UpdateCheckCallback callback;
    private SyncManagerClientHelper syncManagerClientHelper;
    private Context mContext;
    private boolean isBgUpdateCheck;
    /**
     * Static, so it reflects whichever instance last set or cleared it. It is set when
     * doInBackground starts and cleared in onPostExecute or when a NabException is caught.
     */
    public static boolean inProgress = false;

    public UpdateCheckUtilsTask(final Log mLog, Context context,
                                UpdateCheckCallback callback, boolean isBgUpdateCheck) {
        super(mLog);
        mContext = context;
        this.callback = callback;
        syncManagerClientHelper = new SyncManagerClientHelper(
                context.getApplicationContext());
        this.isBgUpdateCheck = isBgUpdateCheck;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        inProgress = true;
        boolean mUpdateAvailable = false;
        mLog.debug(LOG_TAG, "Upgrade check started");
        try {

            // Check the last time of the update check.

            SharedPreferences mSP = mContext
                    .getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);

            // The default of 0 means that on the very first run the time test always passes.
            long updatesLastCheck = mSP.getLong(
                    LOG_TAG + "/updatesLastCheck", 0L);

            // To avoid checking too frequently, we don't do another check
            // within 30 minutes from the last one.
            if (updatesLastCheck < System.currentTimeMillis()
                    - UPDATE_TIME_DELTA) {

                // Set the current time.
                mSP.edit()
                        .putLong(
                                LOG_TAG + "/updatesLastCheck",
                                System.currentTimeMillis()).commit();

                // The timestamp is written before this call, so an attempt that throws still holds
                // off the next check for 30 minutes. The result stays false when the window has
                // not passed or the call throws.
                mUpdateAvailable = syncManagerClientHelper.getSyncManager()
                        .checkForUpgrade(isBgUpdateCheck);
            }

        } catch (NabException nabEx) {
            // Only NabException is caught here, and false is then returned.
            inProgress = false;
            mLog.errorWithThrowable(LOG_TAG, "Upgrade Check threw an exception", nabEx, new Object[0]);
        }

        return mUpdateAvailable;
    }

    @Override
    protected void onPostExecute(Boolean isMandatoryUpdateAvailable) {
        inProgress = false;
        mLog.debug(LOG_TAG, "Upgrade check finished");
        // A null callback is allowed; the result is then only logged.
        if (callback != null) {
            callback.onUpdateCheckComplete(isMandatoryUpdateAvailable);
        }
    }

    public static boolean isInProgress() {
        return inProgress;
    }

}

/*
 * Singleton holding the front screen's state for code that runs outside a screen. Screens report
 * through the setters, and each setter also records the caller as the current screen through a
 * weak reference, so a destroyed screen is not kept alive and getCurrentActivity then returns
 * null. Flag access is synchronized on the instance, so reads from other threads see the latest
 * values.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;

import com.bridato.syncdrive.android.model.android.os.Environment;
import com.bridato.syncdrive.android.model.util.Log;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * What the screen in front currently allows: connectivity warnings, whether it belongs to the
 * content transfer flow, whether any screen is showing at all. Each screen sets its flags when it
 * resumes, so the values always follow the screen last resumed.
 */
@Singleton
public class ActivityRuntimeState {

    private static final String TAG = "gui.activities.ActivityRuntimeState";

    private final Log mLog;

    /**
     * Starts as an empty reference, so getCurrentActivity returns null until a screen reports.
     */
    private WeakReference<Activity> mCurrentActivity = new WeakReference<Activity>(null);
    /**
     * Warnings are allowed until a screen says otherwise.
     */
    private boolean mConnectivityWarningAllowed = true;
    private boolean mInMctActivity = false;
    private boolean mActive = false;
    /**
     * Set by the first onActivityCreated call of the process and never cleared.
     */
    private boolean mActivityCreated = false;
    private boolean mActivityKilled = false;

    @Inject
    public ActivityRuntimeState(Log log) {
        mLog = log;
    }

    public synchronized void setConnectivityWarningAllowed(Activity activity, boolean allowed) {
        // Any of these setters makes the caller the current screen, not only setActive.
        mCurrentActivity = new WeakReference<Activity>(activity);
        mConnectivityWarningAllowed = allowed;
    }

    public synchronized boolean isConnectivityWarningAllowed() {
        return mConnectivityWarningAllowed;
    }

    public synchronized void setInMctActivity(Activity activity, boolean inMctActivity) {
        mCurrentActivity = new WeakReference<Activity>(activity);
        mInMctActivity = inMctActivity;
    }

    public synchronized boolean isInMctActivity() {
        return mInMctActivity;
    }

    /**
     * A screen marks itself active when it resumes and inactive when it pauses; only the screen
     * that set the flag last can clear it, so a pause arriving after the next screen's resume
     * changes nothing.
     */
    public synchronized void setActive(Activity activity, boolean active) {
        if (active) {
            mCurrentActivity = new WeakReference<Activity>(activity);
            mActive = true;
        } else if (mCurrentActivity.get() == activity) {
            mActive = false;
        }
    }

    public synchronized boolean isActive() {
        return mActive;
    }

    public synchronized Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    /**
     * Called by every screen when it is created. A screen restored from saved state in a process
     * that has not created any screen yet means the system killed the process behind the user's
     * back; the app's entry screen starts afresh and clears that.
     */
    public synchronized void onActivityCreated(Activity activity, boolean restored, boolean appEntry) {
        if (appEntry) {
            mActivityKilled = false;
        } else if (!mActivityCreated && restored) {
            mLog.debug(TAG, "onActivityCreated: %s restored in a new process", activity.getClass().getName());
            mActivityKilled = true;
        }
        mActivityCreated = true;
    }

    public synchronized boolean isActivityKilled() {
        return mActivityKilled;
    }

    /**
     * True while the external storage, where the app keeps its cache and transfers, cannot be
     * written.
     */
    public boolean isStorageUnavailable() {
        // Unlike the other methods, this reads the system storage state on every call and takes no
        // lock.
        return !android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

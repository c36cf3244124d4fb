/*
 * Base activity that keeps the shared application state in step with its lifecycle through
 * mApiConfigManager. onCreateCommon sets STARTING for a first activity, or RUNNING if the app has
 * not exited. onResume sets RUNNING unless the app is exiting, in which case it shuts this
 * activity down. finishAllActivities2 is the single exit path, reached from the back key, from
 * onResume and from the exit broadcast.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.activities.ExitableActivity;
import com.bridato.syncdrive.android.model.util.DataStorage;

import javax.inject.Inject;

public abstract class MainActivity extends AbstractLauncherActivity implements ExitableActivity {

    @Inject
    protected DataStorage mDataStorage;
    /**
     * Set true by onPause and false again only by onRestart.
     */
    protected boolean paused = false;
    protected boolean first;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreateCommon(savedInstanceState, false);
    }

    /**
     * Subclasses pass first=true to mark the starting activity; plain onCreate passes false.
     */
    protected final void onCreateCommon(Bundle savedInstanceState, boolean first) {
        super.onCreate(savedInstanceState);
        mLog.debug("gui.activities.MainActivity", "%s.onCreate(...,first=%b)", getClass().getName(), first);
        this.first = first;
        if (first) {
            mApiConfigManager.setApplicationState(ApplicationState.STARTING);
        }
        if (!getExited() && !first)
            mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
    }

    public void finishAllActivities2() {
        mLog.debug("gui.activities.MainActivity", "%s.finishAllActivities: state=%s", getClass().getName(),
                mApiConfigManager.getApplicationState());
        mLog.debug("gui.activities.MainActivity", "stacktrace(for debug): %s", Log.getStackTraceString(new Exception()));
        setExited(true);
        // With EXITING set, a later onResume calls this method again instead of switching back to
        // RUNNING.
        mApiConfigManager.setApplicationState(ApplicationState.EXITING);
        // Finishing and clearing the preview cache are skipped if the activity is already
        // finishing; only a first activity clears the cache.
        if (!isFinishing()) {
            if (first) {
                mDataStorage.clearPreviewCache("gui.activities.MainActivity");
            }
            finish();
        }
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mLog.debug("gui.activities.MainActivity", "%s.onKeyDown", getClass().getName());
    	
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back with the drawer open only closes it; otherwise the app exits and the key still
			// goes to super.
			if (mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
				mSlidingMenu.showContent();
				return true;
			} else {
				finishAllActivities2();
			}
		}
		
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        mLog.debug("gui.activities.MainActivity", "%s.onResume", getClass().getName());
        super.onResume();
        if (mApiConfigManager.getApplicationState() != ApplicationState.EXITING && !mApiConfigManager.isAppExiting()) {
            mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
        } else {
            finishAllActivities2();
        }
    }

    @Override
    protected void onPause() {
        mLog.debug("gui.activities.MainActivity", "%s.onPause", getClass().getName());
        super.onPause();
        paused = true;
    }

    @Override
    protected void onRestart() {
        mLog.debug("gui.activities.MainActivity", "%s.onRestart", getClass().getName());
        super.onRestart();
        paused = false;
    }

    @Override
    protected void onApplicationExitBroadcastReceived() {
        super.onApplicationExitBroadcastReceived();
        finishAllActivities2();
    }

    public Activity getActivity(){
        return (Activity)this;
    }
}

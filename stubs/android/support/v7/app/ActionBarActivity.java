/*
 * Stand-in for the AppCompat v7 library's android.support.v7.app.ActionBarActivity (not served by any
 * registry here). It hands on to the platform's action bar, action mode and window features; only the
 * members the app calls.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class ActionBarActivity extends FragmentActivity {

    private ActionBar mActionBar;

    public ActionBar getSupportActionBar() {
        if (mActionBar == null) {
            android.app.ActionBar bar = getActionBar();
            if (bar != null) {
                mActionBar = new ActionBar(bar);
            }
        }
        return mActionBar;
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        setProgressBarIndeterminateVisibility(visible);
    }

    public void onSupportActionModeStarted(ActionMode mode) {
    }

    public void onSupportActionModeFinished(ActionMode mode) {
    }

    /** Starts the platform's contextual action mode and hands its events to the given callback. */
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final ActionMode mode = new ActionMode(getMenuInflater());
        android.view.ActionMode platformMode = startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode platform, Menu menu) {
                mode.setPlatformMode(platform);
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode platform, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode platform, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode platform) {
                callback.onDestroyActionMode(mode);
                onSupportActionModeFinished(mode);
            }
        });
        if (platformMode == null) {
            return null;
        }
        mode.setPlatformMode(platformMode);
        onSupportActionModeStarted(mode);
        return mode;
    }
}

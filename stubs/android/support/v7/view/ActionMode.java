/*
 * Stand-in for the AppCompat v7 library's android.support.v7.view.ActionMode (not served by any registry
 * here). It hands on to the platform's android.view.ActionMode; only the members the app calls.
 */
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class ActionMode {

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }

    private android.view.ActionMode mPlatformMode;
    private final MenuInflater mMenuInflater;
    private Object mTag;

    /**
     * Unlike AppCompat's ActionMode, which is abstract, this stub is concrete. Its calls do
     * nothing until setPlatformMode has bound a platform mode.
     */
    public ActionMode(MenuInflater menuInflater) {
        mMenuInflater = menuInflater;
    }

    /** Binds this mode to the platform's mode that shows it. */
    public void setPlatformMode(android.view.ActionMode platformMode) {
        mPlatformMode = platformMode;
    }

    public void finish() {
        if (mPlatformMode != null) {
            mPlatformMode.finish();
        }
    }

    public void invalidate() {
        if (mPlatformMode != null) {
            mPlatformMode.invalidate();
        }
    }

    public void setTitle(CharSequence title) {
        if (mPlatformMode != null) {
            mPlatformMode.setTitle(title);
        }
    }

    public void setTitle(int resId) {
        if (mPlatformMode != null) {
            mPlatformMode.setTitle(resId);
        }
    }

    public void setCustomView(View view) {
        if (mPlatformMode != null) {
            mPlatformMode.setCustomView(view);
        }
    }

    public MenuInflater getMenuInflater() {
        return mMenuInflater;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}

/*
 * Base for the app's support fragments. onAttach fills the injected configuration, utility,
 * logging and launcher fields through the application's object graph. When the host activity
 * implements ActivityStateListener, it is kept until onDetach clears it.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityStateListener;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

import javax.inject.Inject;

public abstract class AbstractBaseFragment extends Fragment {

    public static final String WAIT_FOR_CONFIG = "wait_for_config";

    @Inject
    public ApiConfigManager mApiConfigManager;

    @Inject
    protected BaseActivityUtils mBaseActivityUtils;

    @Inject
    public Log mLog;

    @Inject
    public ActivityLauncher mActivityLauncher;

    /**
     * Null unless the host implements ActivityStateListener, and null again after detach; check
     * before use.
     */
    protected ActivityStateListener mActivityStateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host's Application must be an InjectedApplication. The @Inject fields stay null
        // until the injection that follows this call, so subclasses can rely on them only from
        // onAttach onward.
        super.onAttach(activity);
        ((InjectedApplication) activity.getApplication()).inject(this);
        if (activity instanceof ActivityStateListener) {
            mActivityStateListener = (ActivityStateListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is no longer reachable from this fragment.
        mActivityStateListener = null;
    }

    /**
     * Reports a large screen, not the orientation.
     */
    protected boolean showTabletUI() {
        return mBaseActivityUtils.isLargeScreen();
    }
}

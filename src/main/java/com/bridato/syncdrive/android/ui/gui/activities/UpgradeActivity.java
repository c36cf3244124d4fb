/*
 * Shows UpgradeFragment in a simple container. Its look depends on the intent extra
 * "use_dialog_theme": with the flag set, the action bar only gets an icon; without it, the sliding
 * menu is enabled. The same flag is passed on to the fragment. Most PagingActivity members are
 * fixed stubs. On tablet UI, refresh starts one storage-meter task whose usage result is written
 * to preferences, and every refresh finishes the activity. The back-key handling sends keys to the
 * fragment first and, on tablet UI, calls refresh for any key the fragment does not take.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.OnAppModeChangedListener;
import com.bridato.syncdrive.android.ui.gui.fragments.UpgradeFragment;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class UpgradeActivity extends BaseActivity implements PagingActivity {

    private UpgradeFragment upgradeFragment;

    @Inject
    StorageMeterTaskFactory mStorageMeterTaskFactory;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    private AbstractGuiCallback<Usage> usageCallback;

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        if (!getExited()) {
            setContentView(R.layout.container_simple_fragment);

            Bundle extras = getIntent().getExtras();
            // The launching intent may carry no extras; then getExtras returns null and the flag
            // defaults to false.
            boolean useDialogTheme = extras != null && extras.getBoolean("use_dialog_theme", false);

            if (useDialogTheme) {
                if(hasActionBar()) {
                    getSupportActionBar().setIcon(R.drawable.ic_cloudtenna);
                }
            } else {
                enableSlidingMenu(-1);
            }
            setActionBarTitle(R.string.upsell_title);

            // The fragment is set up only when the layout has the container view.
            if(findViewById(R.id.container_fragment) != null) {
                if (bundle == null) {
                    Bundle fragmentArgs = new Bundle();
                    fragmentArgs.putBoolean("use_dialog_theme", useDialogTheme);
                    upgradeFragment = new UpgradeFragment();
                    upgradeFragment.setPagingActivity(this);
                    upgradeFragment.setArguments(fragmentArgs);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container_fragment, upgradeFragment).commit();
                } else {
                    // A restored fragment is a new instance made by the framework, so the
                    // paging-activity link is set on it again.
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_fragment);
                    if (fragment instanceof UpgradeFragment) {
                        upgradeFragment = (UpgradeFragment)fragment;
                        upgradeFragment.setPagingActivity(this);
                    }
                }
            }
        }
    }

    @Override
    protected void addStorageMeterBar() {

    }

    /**
     * Always reports loading; the other PagingActivity members below return null or do nothing.
     */
    @Override
    public final boolean isLoading() {
        return true;
    }

    @Override
    public final QueryDto createQuery(String arg0) {
        return null;
    }

    public final String getPageTitle() {
        return null;
    }

    @Override
    public final String getUrl() {
        return null;
    }

    @Override
    public final void showProgress() {
    }

    @Override
    public final void setRefreshing(final boolean refresh) {
    }

    @Override
    public final void refresh() {
        // The null check lets each activity instance start the usage task at most once.
        if (showTabletUI() && usageCallback == null) {
            usageCallback = new AbstractGuiCallback<Usage>() {
                @Override
                public void onSuccess(Usage usage) {
                    long dataUsedEntered = usage.getUsed();
                    long quotaEntered = usage.getQuota();
                    // Called with redrawNow false, so only the stored preferences change and the
                    // listener loop is skipped.
                    updateStorageMeterQuotaData(dataUsedEntered, quotaEntered, false);
                }
            };
            mStorageMeterTaskFactory.createStorageMeterTask(usageCallback).execute();
        }
        // Runs right after the task starts, without waiting for its callback.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key code is offered to the fragment, not only back; a missing fragment counts as
        // not handled.
        boolean back = upgradeFragment != null && upgradeFragment.handleBackKey(keyCode);
        if (!back) {
            // On tablet UI an unhandled key calls refresh, which finishes the screen, and the key
            // is consumed; on phone UI the default handling decides.
            if (showTabletUI()) {
                refresh();
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return true;
    }

    /**
     * Stores the account's usage where the storage meters read it ("onlineStorageUsed",
     * "onlineStorageAll"); they redraw when it changes. With redrawNow the meters of this screen
     * redraw at once as well. Figures without a quota are ignored.
     */
    private void updateStorageMeterQuotaData(long used, long quota, boolean redrawNow) {
        // Usage without a positive quota writes nothing, e.g. quota 0 with used 5 leaves both
        // stored values unchanged.
        if (quota <= 0) {
            return;
        }
        mPreferencesEndPoint.putLong("onlineStorageAll", quota);
        mPreferencesEndPoint.putLong("onlineStorageUsed", used);
        if (redrawNow) {
            for (OnAppModeChangedListener listener : mOnAppModeChangedListeners) {
                listener.onAppModeChanged(AuthResponseStage.ALL_PASS, true);
            }
        }
    }

    @Override
    public final Activity getActivity2() {
        return this;
    }
}

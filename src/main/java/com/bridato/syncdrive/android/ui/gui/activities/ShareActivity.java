/*
 * Hosts the share's screens in android.R.id.content. createFragment picks a paging data list when
 * the args carry adapter_type, and the share details fragment otherwise. replaceFragment stacks
 * further screens (contact edit, group edit, or the same choice) on the back stack, and
 * returnToShareRoot pops them all. Sign-in results arrive through setUpViews, which refreshes a
 * data list once the sign-in passes or the device is offline; while mWaitForAuth is set, new lists
 * are created without loading data on create. As a PagingActivity it reports its loading state,
 * its page title and the share uid as its URL.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshRequest;
import com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.bridato.syncdrive.android.ui.gui.fragments.ShareMetaDataFragment;
import com.bridato.syncdrive.android.ui.nab.fragments.ShareEditContactsFragment;
import com.bridato.syncdrive.android.ui.nab.fragments.ShareEditGroupsFragment;

/**
 * A share: with an "adapter_type" in its extras it lists the content of a share (a shared folder,
 * album or group of files); without one it shows the share's details, where the user names it,
 * adds its recipients and sends it. The details of an existing share come with its "share_uid".
 * Its rows open the share's contacts and groups to edit over it.
 */
public class ShareActivity extends AbstractLauncherActivity implements PagingActivity, FragmentsReplaceableInterface {

    private static final String TAG = "gui.activities.ShareActivity";

    /**
     * Holds the value of the last setRefreshing call; the paging list reads it through isLoading.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        String name = getIntent().getStringExtra("name");
        if (!TextUtils.isEmpty(name)) {
            // An empty or missing name keeps the default title.
            setActionBarTitle(name);
        }
        // On re-creation the FragmentManager restores the current fragment and the back stack, so
        // a fragment is added only on first creation.
        if (savedInstanceState == null) {
            // The extras are copied into a new Bundle, so createFragment can add keys without
            // changing the intent. With no extras the bundle is empty, which gives the details
            // screen.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    createFragment(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle()))
                    .commit();
        }
        mUIInitialised = true;
    }

    private Fragment createFragment(Bundle args) {
        if (args.containsKey("adapter_type")) {
            // A caller's own auto_init_data_on_create wins. Otherwise the list loads on create
            // only if no sign-in is awaited: with mWaitForAuth true it gets false and waits for
            // setUpViews to refresh it.
            if (!args.containsKey("auto_init_data_on_create")) {
                args.putBoolean("auto_init_data_on_create", !mWaitForAuth);
            }
            CursorDataViewFragment<?> dataView = new CursorDataViewFragment();
            // The list calls back into this activity for its loading state, title and URL.
            dataView.setPagingListener(this);
            dataView.setArguments(args);
            return dataView;
        }
        ShareMetaDataFragment details = new ShareMetaDataFragment();
        details.setArguments(args);
        return details;
    }

    /**
     * Opens a screen of the share over the current one, back returning to it: the contacts or the
     * groups of the share to edit, a list of its content, or its details.
     */
    @Override
    public void replaceFragment(Bundle args) {
        Fragment fragment;
        // share_contact_edit is tested first, so args with both flags open the contacts editor.
        if (args.getBoolean("share_contact_edit")) {
            fragment = new ShareEditContactsFragment();
            fragment.setArguments(args);
        } else if (args.getBoolean("share_groups_edit")) {
            fragment = new ShareEditGroupsFragment();
            fragment.setArguments(args);
        } else {
            fragment = createFragment(args);
        }
        // The title changes only when the new screen gives a name; otherwise the current title
        // stays.
        if (!TextUtils.isEmpty(args.getString("name"))) {
            setActionBarTitle(args.getString("name"));
        }
        // addToBackStack lets back return to the previous share screen and gives returnToShareRoot
        // entries to pop.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null)
                .commit();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * True when the screen shows the share's details rather than a list of its content.
     */
    public final boolean isNotDataView() {
        // Also true when no fragment is shown yet, since null is not an AbstractDataFragment.
        return !(getCurrentFragment() instanceof AbstractDataFragment);
    }

    /**
     * Back to the first screen of the share, leaving the screens opened over it.
     */
    public final void returnToShareRoot() {
        mLog.debug(TAG, "returnToShareRoot");
        FragmentManager fm = getSupportFragmentManager();
        // Popping the first entry inclusively removes every screen added over the first one and
        // brings back the one from onCreate. With an empty stack there is nothing to pop.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void setUpViews(AuthResponseStage stage, boolean isOffline) {
        Fragment fragment = getCurrentFragment();
        // Only a data list reacts, and only on a full pass or when offline; other stages leave
        // mWaitForAuth set and the list untouched. A full pass refreshes the existing data, while
        // offline the list reloads only if it needs to.
        if (fragment instanceof AbstractDataFragment && (stage == AuthResponseStage.ALL_PASS || isOffline)) {
            mWaitForAuth = false;
            ((AbstractDataFragment<?>) fragment).refresh(stage == AuthResponseStage.ALL_PASS
                    ? AbstractDataFragment$FragmentRefreshRequest.REFRESH_EXISTING : AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override
    protected void refreshViews() {
        Fragment fragment = getCurrentFragment();
        // The details screen has no data list to reload, so only a data list is refreshed.
        if (fragment instanceof AbstractDataFragment) {
            ((AbstractDataFragment<?>) fragment).refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override
    public String getActionTag() {
        // A share opens from a list or a notification, never as the screen the app starts on.
        return "";
    }

    // PagingActivity

    @Override
    public QueryDto createQuery(String querySuffix) {
        return null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void refresh() {
        // A refresh asked for by the paging list goes to the same reload as refreshViews.
        refreshViews();
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    public String getPageTitle() {
        return getIntent().getStringExtra("name");
    }

    @Override
    public String getUrl() {
        // The share uid serves as the URL. It is null when the intent has none.
        return getIntent().getStringExtra("share_uid");
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Also shows or hides the indeterminate progress indicator, so the flag and the indicator
        // stay in step.
        loading = refreshing;
        setSupportProgressBarIndeterminateVisibility(refreshing);
    }

    @Override
    public void showProgress() {
        setRefreshing(false);
    }
}

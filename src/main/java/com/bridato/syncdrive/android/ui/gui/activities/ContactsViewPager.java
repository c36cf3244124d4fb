/*
 * Puts an AbsContactsViewPager in the content frame with the sliding menu, then asks the NAB sync
 * service for GET_CLOUD_CONTACTS. The request carries whether groups are enabled in the API
 * configuration. When the call succeeds, the callback looks the pager up again and restarts its
 * loader 1, so the tabs reload. Other callbacks are left to EmptyNabResultHandler.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.model.nab.Util.NabConstants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.EmptyNabResultHandler;
import com.bridato.syncdrive.android.ui.nab.fragments.AbsContactsViewPager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The user's backed-up contacts: the contacts and groups tabs of AbsContactsViewPager, with the
 * sliding menu. The intent's extras (adapter type, recipient selection) go to the tabs. Opening it
 * refreshes the cloud contacts and groups from the gateway, then reloads the tabs. Its options
 * menu (search, sort, select, sync all, help) is handled by the contacts tab's list.
 */
public class ContactsViewPager extends BaseActivity {

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.fragment_activity);
        enableSlidingMenu(R.string.str_005a);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A pager restored by the fragment manager is kept. Only a missing one is built, from a
        // copy of the extras with adapter_type defaulting to CONTACTS.
        if (!(fragment instanceof AbsContactsViewPager)) {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            if (!args.containsKey("adapter_type")) {
                args.putString("adapter_type", "CONTACTS");
            }
            fragment = new AbsContactsViewPager();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
        // The service call runs on every onCreate, recreation included, after the fragment
        // transaction has been committed.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NabConstants.GROUP_FEATURE_CHECK, mApiConfigManager.isGroupsEnabled());
        mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(new EmptyNabResultHandler() {
            @Override
            public void onNabCallSuccess(int nabAction, Map<String, Object> resultData) {
                // The fragment is looked up when the result arrives, not captured earlier, because
                // the frame's content may have changed meanwhile. isAdded keeps a detached pager's
                // loader from being restarted.
                Fragment pager = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (pager instanceof AbsContactsViewPager && pager.isAdded()) {
                    // The pager itself serves as the loader callbacks, so it runs loader 1 again
                    // and gets the new result.
                    pager.getLoaderManager().restartLoader(1, null, (AbsContactsViewPager) pager);
                }
            }
        }).makeServiceCall(NabActions.GET_CLOUD_CONTACTS, params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The contacts menu is inflated here, and the superclass's return value decides whether
        // the menu is shown.
        getMenuInflater().inflate(R.menu.contacts, menu);
        return super.onCreateOptionsMenu(menu);
    }
}

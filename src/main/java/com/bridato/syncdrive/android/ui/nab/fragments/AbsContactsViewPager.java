/*
 * Loads the account list from the sync provider's accounts table with a cursor loader and shows
 * one pager page per distinct account name, labelled by a page indicator. onCreate reads the
 * launch flags from the fragment arguments, and onCreateView inflates the pager and starts loader
 * 1. onLoadFinished fills the accounts map and only then builds the adapter and binds the
 * indicator, so the pager has no adapter until the first load completes.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavio.android.sync.provider.ContactsCloud.Accounts;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.widget.CustomViewPager;
import com.bridato.syncdrive.android.ui.gui.widget.PageIndicator;

import java.util.HashMap;
import java.util.Map;
import com.bridato.syncdrive.android.ui.R;

public class AbsContactsViewPager extends AbstractBaseFragment implements
        LoaderCallbacks<Cursor>, Constants {
    /**
     * Launch flags copied from the arguments in onCreate; each defaults to false when its key is
     * absent.
     */
    boolean toSelectRecipient = false;
    boolean toAddAdditionalContacts = false;
    String adapterType;
    /**
     * Keyed by the raw account name, so rows sharing a name collapse into one entry; the value is
     * the page title.
     */
    private Map<String, String> accounts = new HashMap<String, String>();
    private CustomViewPager mViewPager;
    private PageIndicator mIndicator;
    private MyFragmentAdapter mFragmentAdapter;

    public AbsContactsViewPager() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a non-null argument bundle; only the boolean flags have defaults, the bundle
        // itself is dereferenced directly.
        adapterType = getArguments().getString("adapter_type");

        toSelectRecipient = getArguments().getBoolean(
                "select_recipients", false);
        toAddAdditionalContacts = getArguments().getBoolean(
                "add_contacts_share", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contactsViewPagerView = inflater.inflate(
                R.layout.device_sync_viewpager, null);

        mViewPager = (CustomViewPager) contactsViewPagerView.findViewById(R.id.viewpager);
        mIndicator = (PageIndicator) contactsViewPagerView.findViewById(R.id.indicator);

        // Id 1 is the only id handled by onCreateLoader and onLoadFinished; the result arrives
        // later through those callbacks, not in this call.
        getLoaderManager().initLoader(1, null, this);

        return contactsViewPagerView;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;

        switch (id) {
            case 1:
                // Only the URI is set, so the query has no projection, selection or sort order and
                // returns every column of every row.
                loader = new CursorLoader(getActivity());
                ((CursorLoader) loader).setUri(Accounts.CONTENT_URI);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                // An empty cursor leaves the map empty and yields an adapter with no pages.
                while (cursor.moveToNext()) {
                    String account = cursor.getString(cursor
                            .getColumnIndex("name"));
                    // A non-empty name is its own title; an empty or null name is titled "Device",
                    // and since "" and null are different keys, rows "a", "" and null give three
                    // pages titled "a", "Device", "Device".
                    if (!TextUtils.isEmpty(account)) {
                        accounts.put(account, account);
                    } else {
                        accounts.put(account, "Device");
                    }
                }

                mFragmentAdapter = new MyFragmentAdapter(this, getChildFragmentManager(),
                        accounts);
                mViewPager.setAdapter(mFragmentAdapter);
                // Titles come from values() in the HashMap's iteration order, not in the order of
                // the cursor rows.
                mIndicator.bindViewPager(mViewPager,
                        accounts.values().toArray(new String[accounts.size()]));

                // The anonymous listener overrides nothing, so page changes trigger no extra work
                // here.
                mIndicator.setPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                });
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}

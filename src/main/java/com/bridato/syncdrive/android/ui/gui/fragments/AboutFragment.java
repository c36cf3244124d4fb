package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.SettingsAdapter;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;

import java.util.ArrayList;
import java.util.List;
import com.bridato.syncdrive.android.ui.R;

/**
 * Lists the About entries, showing each web entry only when its URL is configured; the help entry
 * is always present.
 */
public class AboutFragment extends AbstractBaseFragment implements
              OnItemClickListener {


    protected SettingsAdapter settingsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment is not being placed in a layout, so no view is built.
        if(container == null) {
            return null;
        }
        final List<SettingsRow> rows = new ArrayList<SettingsRow>();
        
        String link = mApiConfigManager.getAboutUrl();
        if(!TextUtils.isEmpty(link)) 
            rows.add(new SettingsRow(101, getString(R.string.lbl_move_us)));
        
        link = mApiConfigManager.getAboutExtraUrl();
        if(!TextUtils.isEmpty(link)) 
            rows.add(new SettingsRow(102, getString(R.string.lbl_options_backup_new_news)));
        
        rows.add(new SettingsRow(103, getString(R.string.lbl_help)));
        
        // Only the help row survived, because both URLs were empty; the fragment skips the
        // one-item list and shows a web view layout, titling the action bar with that row.
        if(rows.size() == 1) {
            BaseActivity activity = (BaseActivity)getActivity();
            activity.setActionBarTitle(rows.get(0).title);
            return inflater.inflate(R.layout.non_scrollable_web_view_fragment, null);
        }
        
        SettingsRow[] lv = new SettingsRow[rows.size()];
        rows.toArray(lv);
        
        settingsAdapter = new SettingsAdapter(getActivity(), R.layout.settings_row, lv, null);

        View settingsView=inflater.inflate(R.layout.settings_list_fragment, null);
        ListView listView=(ListView)settingsView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(settingsAdapter);

        return settingsView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SettingsRow row = settingsAdapter.getItem(position);

        // The ids match those given to the rows above: 101 and 102 open the configured URLs, and
        // 103 opens a page by name alone.
        switch (row._id) {
            case 101: {
                // The URL is read again at click time rather than stored in the row.
                String url = mApiConfigManager.getAboutUrl();
                showWebPage(row.title, url);
                break;
            }
            case 102: {
                String url = mApiConfigManager.getAboutExtraUrl();
                showWebPage(row.title, url);
                break;
            }
            case 103: {
                String name = row.title;
                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                showFragment(bundle);
                break;
            }
            default:
                break;
        }

        settingsAdapter.notifyDataSetChanged();

    }

    private void showWebPage(String name, String url) {
        Bundle bundle = new Bundle();
        bundle.putString(WebViewFragment.URL, url);
        bundle.putString("name", name);
        showFragment(bundle);
    }

    /**
     * Navigation only happens when the host activity can replace fragments; otherwise the click
     * does nothing.
     */
    private void showFragment(Bundle bundle) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FragmentsReplaceableInterface) {
            final FragmentsReplaceableInterface fragmentsReplaceableInterface = (FragmentsReplaceableInterface) activity;
            fragmentsReplaceableInterface.replaceFragment(bundle);
        }
    }
}

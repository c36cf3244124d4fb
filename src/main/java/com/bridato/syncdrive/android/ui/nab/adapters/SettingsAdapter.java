/*
 * Renders settings rows, each with a title, a background that reflects whether it is selected, and
 * a subtitle that summarises that setting's current value. getView reuses the holder stored in the
 * row's tag, then chooses a subtitle builder by the row's _id. The builders produce a comma-joined
 * list of selected data-class names, the network mode, the sync interval, the stored email address
 * or a fixed account string. Stored values are read through Settings$SettingsTable from the
 * content resolver on every bind, so each redraw shows the current settings. The data-class array
 * is kept separately and can be replaced with swapDataClass.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;

public class SettingsAdapter extends ArrayAdapter<SettingsRow> {

    private static final String TAG = "SettingsAdapter";
    
    private Context mContext;
    private int layoutResourceId;
    private LayoutInflater inflater;
    private Resources resources;
    private ContentResolver resolver;
    private DataClass[] dataClasses_data;

    public SettingsAdapter(Context context, int layoutResourceId,
            SettingsRow[] data, DataClass[] dataClasses_data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        inflater = ((Activity) context).getLayoutInflater();
        resources = context.getResources();
        resolver = context.getContentResolver();
        this.dataClasses_data = dataClasses_data;
        mContext = context;
    }

    /**
     * This does not call notifyDataSetChanged, so the new selection appears only when the list
     * next redraws its rows.
     */
    public void swapDataClass(DataClass[] dataClasses_data){
        this.dataClasses_data = dataClasses_data;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SettingsAdapter$SettingsRowHolder holder = null;

        // A new row is inflated only when there is nothing to recycle. Its holder is stored in the
        // tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new SettingsAdapter$SettingsRowHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView
                    .findViewById(R.id.subtitle);

            convertView.setTag(holder);

        } else {
            holder = (SettingsAdapter$SettingsRowHolder) convertView.getTag();
        }

        SettingsRow currentRow = getItem(position);

        holder.title.setText(currentRow.title);

        // Both branches set a background because a recycled view still carries the state of its
        // previous row.
        if (currentRow.selected) {
            convertView
                    .setBackgroundResource(R.drawable.ic_01ee);
        } else {
            convertView
                    .setBackgroundResource(R.drawable.ic_0195);
        }

        // If the _id matches none of the cases, the subtitle stays null and the text view is shown
        // empty.
        String subtitle = null;
        switch (currentRow._id) {
        case SettingsRow.DATACLASSES_IDX:
            subtitle = generateDataClassesSubTitle();
            break;
        case SettingsRow.NETWORK_IDX:
            subtitle = generateNetworkSubTitle();
            break;
        case SettingsRow.INTERVAL_IDX:
            subtitle = generateIntervalSubTitle();
            break;
        case SettingsRow.EMAIL_IDX:
            subtitle = generateEmailSubTitle();
            break;
        case SettingsRow.VZT_LOGIN_IDX:
            subtitle = vztSubTitle();
            break;
        }
        holder.subtitle.setText(subtitle);

        return convertView;
    }

    private String generateDataClassesSubTitle() {

        StringBuilder subtitle = new StringBuilder();

        // Adds a separator before every selected title except the first. Example: with entries 0
        // and 2 selected, the result reads "first, third".
        for (int i = 0; i < dataClasses_data.length; i++) {
            if (dataClasses_data[i].selected) {
                if (subtitle.length() > 0) {
                    if (i < dataClasses_data.length)
                        subtitle.append(", ");
                }
                subtitle.append(resources.getString(dataClasses_data[i].title));
            }
        }

        return subtitle.toString();
    }

    private String generateEmailSubTitle() {
        return Settings$SettingsTable.getStringSetting(resolver, "email.address");
    }

    private String generateNetworkSubTitle() {
        String subtitle;

        Integer isOnlyWifi = Settings$SettingsTable.getIntSetting(resolver,
                "is.wifi.on");

        // Only a stored value of 1 means Wi-Fi only; a missing value or any other number shows
        // Wi-Fi and mobile.
        if (isOnlyWifi != null && isOnlyWifi.intValue() == 1) {
            subtitle = resources.getString(R.string.network_wifi_only);
        } else {
            subtitle = resources.getString(R.string.network_wifi_and_mobile);
        }

        return subtitle;
    }

    private String generateIntervalSubTitle() {
        String subtitle;

        Integer interval = Settings$SettingsTable.getIntSetting(resolver,
                "sync.interval.seconds");
        
        // A missing setting becomes -1, which falls to the default hourly text.
        if (interval == null)
            interval = -1;

        Log.v(TAG, "interval = " + interval);

        // The interval is in seconds: 3600 shows hourly, 86400 daily and -86400 nightly. Any other
        // value also shows hourly.
        switch (interval) {
        case 3600:
            subtitle = resources.getString(R.string.sync_interval_hourly);
            break;
            
        case 86400:
            subtitle = resources.getString(R.string.sync_interval_daily);
            break;
            
        case -86400:
            subtitle = resources.getString(R.string.sync_interval_nightly);
            break;
            
        default:
            subtitle = resources.getString(R.string.sync_interval_hourly);
            break;
        }
        return subtitle;
    }

    private String vztSubTitle() {


        return resources.getString(R.string.settings_account_subtitle);
    }
}

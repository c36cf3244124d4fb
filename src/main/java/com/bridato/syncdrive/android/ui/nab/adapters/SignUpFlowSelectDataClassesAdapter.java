/*
 * Shows the data classes a user can pick during sign-up. Each row has an icon, a title, a
 * selection checkbox, an optional instant-upload switch, and optionally a size, a count and an
 * estimated upload time. Rows come from the public data array. Checkbox changes go to the listener
 * the caller supplies, and each checkbox is tagged with its DataClass so that listener can tell
 * which row changed. isClickable decides whether rows and their controls can be used. In
 * isEnabled, a "google.contacts.sync" row also needs the "contacts.sync" row to be selected. The
 * time estimate uses the stored time when there is one, otherwise the size divided by a speed
 * chosen from isWifi, and for some types a count-based rate overrides both.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.fragments.SignUpFlowSelectDataClassesFragment;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.util.UnitValuePair;

public class SignUpFlowSelectDataClassesAdapter extends ArrayAdapter<DataClass> {

    /**
     * Callers may change this at any time; it takes effect only on the next isEnabled or getView
     * call.
     */
    public boolean isClickable = false;
    private boolean isWifi = false;
    private boolean displayCount = false;

    /**
     * Writes the switch state into the DataClass found in the button's own tag as 1 or 0. It does
     * nothing when no such tag is set.
     */
    private class InstantPhotoUploadListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DataClass datRow = (DataClass) buttonView.getTag();
            if (datRow != null) {
                datRow.instantUpload = isChecked ? 1 : 0;
            }
        }
    }
    
    private SignUpFlowSelectDataClassesAdapter.InstantPhotoUploadListener mInstantPhotoUploadListener;

    private final Context context;
    private final int layoutResourceId;
    private final CompoundButton.OnCheckedChangeListener listener;
    private final LayoutInflater inflater;

    public DataClass data[] = null;

    public boolean showDetail;

    private int uploadMediaSpeed;

    public SignUpFlowSelectDataClassesAdapter(Context context, int layoutResourceId, DataClass[] data,
            CompoundButton.OnCheckedChangeListener listener, boolean showDetail, boolean isWifi,
            boolean displayCount) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.listener = listener;
        inflater = ((Activity) context).getLayoutInflater();
        this.showDetail = showDetail;
        this.isWifi = isWifi;
        this.displayCount = displayCount;

        // This divisor turns maxSize into seconds. Example: a maxSize of 80 on Wi-Fi gives 80/40 =
        // 2 seconds.
        uploadMediaSpeed = isWifi ? 40 : 16;
        
        mInstantPhotoUploadListener = new InstantPhotoUploadListener();
    }

    @Override
    public boolean isEnabled(final int position) {
        boolean enabled = false;
        final DataClass dataClass = data[position];
        // A Google contacts row is disabled whenever a "contacts.sync" row exists and is not
        // selected, whatever isClickable says. Otherwise the row is enabled only when its class is
        // enabled and isClickable is true.
        if ("google.contacts.sync".equals(dataClass.type)) {
            for (final DataClass dataClass2 : data) {
                if ("contacts.sync".equals(dataClass2.type)) {
                    if (!dataClass2.selected) {
                        return enabled;
                    }
                }
            }
        }
        if (dataClass.enabled) {
            enabled = isClickable;
        }
        return enabled;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SelectDataViewHolder holder = null;
        DataClass dataClass = data[position];
        if (convertView == null) {
            holder = new SelectDataViewHolder();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.mTitle = (TextView) convertView.findViewById(R.id.title);
            holder.mSize = (TextView) convertView.findViewById(R.id.size);
            holder.mCount = (TextView) convertView.findViewById(R.id.count);
            holder.mTime = (TextView) convertView.findViewById(R.id.time);
            holder.mSelected = (CheckBox) convertView.findViewById(R.id.selected);
            holder.mInstantUpload = (CompoundButton) convertView.findViewById(R.id.instant_upload);
            
            // The grey title colour is applied only at inflation, based on the row the view is
            // first created for.
            if (!dataClass.enabled) {
            	holder.mTitle.setTextColor(context.getResources().getColor(R.color.color_0030));
            }
            
            convertView.setTag(holder);
        } else {
            holder = (SelectDataViewHolder) convertView.getTag();
            // Listeners are detached before rebinding so the setChecked calls below do not report
            // the recycled row's old state as a user change.
            holder.mSelected.setOnCheckedChangeListener(null);
            if (null != holder.mInstantUpload) {
                holder.mInstantUpload.setOnCheckedChangeListener(null);
            }
        }

        if (!showDetail) {
            holder.mSize.setVisibility(View.GONE);
            holder.mTime.setVisibility(View.GONE);
            holder.mCount.setVisibility(View.GONE);
        } else {
            holder.mSize.setVisibility(View.VISIBLE);
            holder.mTime.setVisibility(View.VISIBLE);
            holder.mCount.setVisibility(View.VISIBLE);
        }
        
        if (null != holder.mInstantUpload) {
        	// The switch appears only when the resource flag is on and instantUpload is not -1. A
        	// value of 0 leaves it unchecked, and any other value checks it.
        	if (context.getResources().getBoolean(R.bool.signup_instant_upload_enabled)) {
        		if (data[position].instantUpload != -1) {
        			holder.mInstantUpload.setVisibility(View.VISIBLE);
        			
        			if ("photos.sync".equals(data[position].type)) {
        				holder.mInstantUpload.setText(R.string.instant_photo_upload);
        			}
        			
        			if (data[position].instantUpload == 0) {
                        holder.mInstantUpload.setChecked(false);
                    } else {
                        holder.mInstantUpload.setChecked(true);
                    }
        			
        			// The switch can be used only for a selected class while the adapter is
        			// clickable.
        			if (data[position].selected && isClickable) {
        				holder.mInstantUpload.setEnabled(true);
        			} else {
        				holder.mInstantUpload.setEnabled(false);
        			}
        			
        			holder.mInstantUpload.setOnCheckedChangeListener(mInstantPhotoUploadListener);
        		} else {
        			holder.mInstantUpload.setVisibility(View.GONE);
        		}
        	} else {
        		holder.mInstantUpload.setVisibility(View.GONE);
        	}
        }
        
        // The count is added to the title only when both displayCount and showDetail are set.
        if (displayCount && showDetail) {
            holder.mTitle.setText(context.getResources().getString(R.string.data_class_title_count_format,
                    context.getResources().getString(dataClass.title), dataClass.count));
        } else {
            holder.mTitle.setText(dataClass.title);
        }

        // The DataClass is set as the checkbox tag so the caller's listener can find the row that
        // changed.
        holder.mSelected.setTag(dataClass);
        holder.mSelected.setChecked(dataClass.selected);
        holder.mSelected.setEnabled(true);
        if ("google.contacts.sync".equals(dataClass.type)) {
            for (final DataClass dataClass2 : data) {
                if ("contacts.sync".equals(dataClass2.type)) {
                    holder.mSelected.setEnabled(dataClass2.selected);
                }
            }
        }

        holder.mSelected.setEnabled(isClickable && dataClass.enabled);
        
        // The listener is attached after setChecked, so binding the row never triggers it.
        holder.mSelected.setOnCheckedChangeListener(listener);
        holder.mIcon.setImageResource(dataClass.icon);

        // maxSize is treated as megabytes and turned into bytes before formatting. Example: 3
        // becomes 3145728.
        if (showDetail && dataClass.maxSize > 0) {
            double megaSize = dataClass.maxSize;
            UnitValuePair size = UnitValuePair.truncateSize(Math.round((megaSize * 1024 * 1024)));
            size.setForceNoBytesOrKBytesZero(true);
            holder.mSize.setText(size.toString());
            holder.mSize.setVisibility(View.VISIBLE);
        } else {
            holder.mSize.setText(null);
            holder.mSize.setVisibility(View.GONE);
        }

        int seconds = 0;

        if (dataClass.time != 0) {
            seconds = dataClass.time;
        } else {
            seconds = dataClass.maxSize / uploadMediaSpeed;
        }

        if (dataClass.count > 0) {
            // Call logs, messages and contacts estimate the remaining time from the item count
            if (dataClass.type.equals("calllogs.sync")) {
                // Example: 1000 call logs give 2 seconds; 1000 messages give 5 on Wi-Fi and 10
                // otherwise; 1000 contacts give 5.
                seconds = dataClass.count / 500;
            } else if (dataClass.type.equals("messages.sync")) {
                seconds = dataClass.count / (isWifi ? 200 : 100);
            } else if (dataClass.type.equals("contacts.sync")) {
                seconds = dataClass.count / (200);
            }
        }

        // Integer division can round small classes down to 0, so any class with a size or a count
        // shows at least 1 second. Empty classes stay at 0.
        if (seconds <= 0 && (dataClass.maxSize > 0 || dataClass.count > 0)) {
            seconds = 1;
        }

        holder.mTime.setText(SignUpFlowSelectDataClassesFragment.getTimeSequence(context, seconds, true));

        return convertView;
    }

}

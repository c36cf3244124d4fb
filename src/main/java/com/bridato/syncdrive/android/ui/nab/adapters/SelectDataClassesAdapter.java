/*
 * Binds an array of DataClass entries to rows, each with a checkbox, a title, an optional size,
 * contact-source links and an optional instant-upload switch. A row's state comes from its own
 * entry. For the "google.contacts.sync" row, it also depends on whether the "contacts.sync" entry
 * is selected, and the same rule drives isEnabled. Checkbox changes go to the listener passed in,
 * with the row's DataClass as the checkbox tag. The photos row's upload switch goes to a listener
 * built once in the constructor.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.BaseProvisioningActivity;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.UnitValuePair;

public class SelectDataClassesAdapter extends ArrayAdapter<DataClass> {

	final DataClass[] data;
	private final LayoutInflater inflater;
	private final Resources resources;
	private final int layoutResourceId;
	private final CompoundButton.OnCheckedChangeListener listener;
	private final boolean isPopup;
	/**
	 * manageCloud keeps the size text visible; lightBackground selects a black title instead of a
	 * white one.
	 */
	private final boolean manageCloud, lightBackground;
	private SelectDataClassesAdapter$InstantPhotoUploadListener mInstantPhotoUploadListener;
	Context context;
    private final BaseActivityUtils baseActivityUtils;

    private final NabUtil nabUtil;
	ActivityLauncher mActivityLauncher;
	SignUpObject signUpObject;

	public SelectDataClassesAdapter(Context context, BaseActivityUtils baseActivityUtils, NabUtil nabUtil,
                                    int layoutResourceId, DataClass[] data, CompoundButton.OnCheckedChangeListener listener, boolean popup,
			boolean manageCloud, boolean lightBackground, ActivityLauncher mActivityLauncher, SignUpObject signUpObject) {

		super(context, layoutResourceId, data);
        this.baseActivityUtils = baseActivityUtils;
        this.nabUtil = nabUtil;
		this.layoutResourceId = layoutResourceId;
		this.data = data;
		this.listener = listener;
		// The context must be an Activity, or this cast throws.
		this.inflater = ((Activity) context).getLayoutInflater();
        this.resources = context.getResources();
		this.isPopup = popup;
		this.manageCloud = manageCloud;
		this.lightBackground = lightBackground;
		this.context = context;
		this.mActivityLauncher = mActivityLauncher;
		this.signUpObject = signUpObject;
		mInstantPhotoUploadListener = new SelectDataClassesAdapter$InstantPhotoUploadListener(this, (byte) 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		SelectDataClassesAdapter$DataClasseHolder holder = null;
		if (row == null) {
			row = this.inflater.inflate(this.layoutResourceId, parent, false);
			holder = new SelectDataClassesAdapter$DataClasseHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.txt_cloud_group_item_title);
			if (lightBackground) {
				holder.txtTitle.setTextColor(Color.BLACK);
			} else {
				holder.txtTitle.setTextColor(Color.WHITE);
			}
			holder.txtSize = (TextView) row.findViewById(R.id.txt_cloud_group_item_count);
			if (!manageCloud) {
				holder.txtSize.setVisibility(View.GONE);
			}
			holder.cbxSelected = (CheckBox) row.findViewById(R.id.chk_device_selection);
			holder.googleImag = (ImageView) row.findViewById(R.id.google_img);
			holder.txtContactSources = (TextView) row.findViewById(R.id.txt_contact_sources);
			row.setTag(holder);
		} else {
			holder = (SelectDataClassesAdapter$DataClasseHolder) row.getTag();
		}
		// For disabled entries the checkbox listener is removed before the checkbox is set below,
		// so that setChecked call does not reach the listener.
		if (data[position].enabled) {
			holder.cbxSelected.setOnCheckedChangeListener(listener);
			holder.cbxSelected.setClickable(true);
			if (lightBackground) {
				holder.txtTitle.setTextColor(Color.BLACK);
			} else {
				holder.txtTitle.setTextColor(Color.WHITE);
			}
		} else {
			holder.cbxSelected.setOnCheckedChangeListener(null);
			holder.txtTitle.setTextColor(context.getResources().getColor(
					R.color.settings_txt));
			holder.cbxSelected.setClickable(false);
			holder.cbxSelected.setEnabled(false);
		}
		// The contact-source icon and text appear only on the "contacts.sync" row and only once
		// the account is provisioned.
		if (!"contacts.sync".equals(data[position].type) || !nabUtil.isStateProvisioned()) {
			holder.googleImag.setVisibility(View.GONE);
			holder.txtContactSources.setVisibility(View.GONE);
		} else {
			holder.googleImag.setVisibility(View.VISIBLE);
			holder.txtContactSources.setVisibility(View.VISIBLE);
		}
		// Tapping either contact-source view opens the Google account settings screen for the
		// sign-up object.
		View.OnClickListener contactListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivityLauncher.launchSettingsGoogleAccountClass((ActionBarActivity) context, signUpObject);
			}
		};
		holder.googleImag.setOnClickListener(contactListener);
		holder.txtContactSources.setOnClickListener(contactListener);
		// Looked up on every bind rather than kept in the holder, and skipped for layouts that
		// lack the switch.
		CompoundButton instantPhotoUpload = (CompoundButton) row.findViewById(R.id.chk_instant_photo_upload);
		if (instantPhotoUpload != null) {
			// An instantUpload value of -1 hides the switch. A value of 0 shows it unchecked, and
			// any other value shows it checked. The switch can be toggled only while the entry
			// itself is selected.
			if (context.getResources().getBoolean(R.bool.isInstantPhotoUploadEnabled) && data[position].instantUpload != -1) {
				instantPhotoUpload.setVisibility(View.VISIBLE);
				// Only the photos row reports switch changes; on other rows the listener is
				// cleared so a recycled switch stays silent.
				if (("photos" + ".sync").equals(data[position].type)) {
					instantPhotoUpload.setOnCheckedChangeListener(mInstantPhotoUploadListener);
					instantPhotoUpload.setText(R.string.iuFlag_NAB);
				} else {
					instantPhotoUpload.setOnCheckedChangeListener(null);
				}
				if (data[position].instantUpload == 0) {
					instantPhotoUpload.setChecked(false);
				} else {
					instantPhotoUpload.setChecked(true);
				}
				if (data[position].selected) {
					instantPhotoUpload.setEnabled(true);
				} else {
					instantPhotoUpload.setEnabled(false);
				}
			} else {
				instantPhotoUpload.setVisibility(View.GONE);
			}
		}

		DataClass dc = data[position];

		holder.txtTitle.setText(dc.title);
		// The tag lets the shared checkbox listener tell which DataClass was toggled.
		holder.cbxSelected.setTag(dc);
		holder.cbxSelected.setChecked(dc.selected);
		holder.cbxSelected.setEnabled(true);
        // On large screens without the main-activity layout, the contacts row is shown unchecked
        // until the account is provisioned or contacts have been chosen during provisioning.
        if ("contacts.sync".equals(dc.type) && baseActivityUtils.isLargeScreen() &&
				!context.getResources().getBoolean(R.bool.mainActivityOnLargeScreenEnabled)) {
            if (!nabUtil.isStateProvisioned() && !BaseProvisioningActivity.contactsSelected) {
				holder.cbxSelected.setChecked(false);
			}
		} else if (("google" + ".contacts.sync").equals(dc.type)) {
            for (DataClass datac : data) {
				if ("contacts.sync".equals(datac.type)) {
					holder.cbxSelected.setEnabled(datac.selected);
				}
			}
		}
		// In popups the icon and size are left unset. dc.size is scaled by 1024 × 1024 and rounded
		// before truncateSize, so 1.5 becomes 1572864.
		if (!isPopup) {
            holder.txtTitle.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(dc.icon), null, null, null);
			UnitValuePair value = UnitValuePair.truncateSize(Math.round(dc.size * 1024d * 1024d));
			value.setForceNoDecimals(true);
			value.setForceNoBytesOrKBytesZero(true);
			holder.txtSize.setText(value.toString());
		}
		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		DataClass dataClass = data[position];
		boolean enabled = dataClass.enabled;
		if (("google" + ".contacts.sync").equals(dataClass.type)) {
            for (DataClass dataClass1 : data) {
				if ("contacts.sync".equals(dataClass1.type)) {
					if (!dataClass1.selected) {
						enabled = false;
						break;
					}
				}
			}
		}
		return enabled;
	}

}

/*
 * Debug screen for editing the sync and WSG server URLs, the log flag and the Google contact flag.
 * onCreate injects dependencies, binds the views and starts loader 0, whose cursor over the
 * settings table fills the URL fields and the log checkbox in onLoadFinished. The done listener
 * validates the URLs and calls saveSettings. saveSettings writes each value through saveSetting,
 * starts ApplyUrlSettingsTask so the sync manager receives the settings provider, applies the
 * Google contact flag and finishes the activity.
 */
package com.bridato.syncdrive.android.ui.debug;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;

public class DebugPanelActivity extends ActionBarActivity
        implements LoaderManager.LoaderCallbacks {

    static final String TAG = DebugPanelActivity.class.getSimpleName();
    /**
     * Initialised to the activity itself; passed to SyncManagerClientHelper in onCreate.
     */
    Context context = this;
    EditText syncUrlEditText;
    EditText wsgUrlEditText;
    CheckBox googleContactCheckBox;
    CheckBox logEnabledCheckBox;

    SyncManagerClientHelper syncManagerClientHelper;
    @Inject
    NabUtil mNabUtil;

    @Inject
    Log mLog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((InjectedApplication)getApplication()).inject(this);

        getSupportActionBar().setTitle(R.string.debug_panel_title);
        setContentView(R.layout.debug_panel_activity_0060);
        syncManagerClientHelper  = new SyncManagerClientHelper(context);
        Button doneButton = (Button)findViewById(R.id.done_button_0363);
        doneButton.setText(R.string.button_ok);
        Button cancelButton = (Button)findViewById(R.id.cancel_button_0364);
        cancelButton.setText(R.string.button_cancel);
        syncUrlEditText = (EditText)findViewById(R.id.sync_url_edit_text_018c);
        wsgUrlEditText = (EditText)findViewById(R.id.wsg_url_edit_text_018e);
        googleContactCheckBox= (CheckBox)findViewById(R.id.google_contact_check_box_018f);
        // Unlike the other fields, this checkbox is set from NabUtil rather than from the loader;
        // mNabUtil is already set because injection runs earlier in onCreate.
        googleContactCheckBox.setChecked(mNabUtil.isGoogleContactEnabled());
        logEnabledCheckBox = (CheckBox)findViewById(R.id.log_enabled_check_box_0190);
        // Loader results arrive later in onLoadFinished and overwrite whatever the fields hold at
        // that point.
        getSupportLoaderManager().initLoader(0, null, this);
        findViewById(R.id.done_button_0363).setOnClickListener(new DebugPanelActivity$1(this));

        findViewById(R.id.cancel_button_0364).setOnClickListener(new DebugPanelActivity$2(this));
    }

    /**
     * Stores the entered server urls and the log flag, applies them to the sync manager and closes the panel.
     */
    static void saveSettings(DebugPanelActivity activity, String syncUrl, String wsgUrl) {
        activity.mLog.verbose("syncml", "url: %s", syncUrl);
        activity.mLog.verbose("WSG", "url: %s", wsgUrl);
        // A null URL leaves the stored row untouched rather than writing an empty value.
        if (syncUrl != null) {
            saveSetting(activity.getContentResolver(), "sync.url", syncUrl);
        }
        if(wsgUrl != null) {
            saveSetting(activity.getContentResolver(), "wsg.url", wsgUrl);
        }
        // Stored as the text true or false, which onLoadFinished turns back into the checkbox
        // state with Boolean.parseBoolean.
        String logEnabled = String.valueOf(activity.logEnabledCheckBox.isChecked());
        activity.mLog.verbose(TAG, "value of logEnabled is %s", logEnabled);
        saveSetting(activity.getContentResolver(), "sync.log.enabled", logEnabled);
        // The task applies the settings on the sync manager; the string argument is not read by
        // doInBackground.
        new DebugPanelActivity$ApplyUrlSettingsTask(activity, activity.mLog).execute(new String[]{""});
        activity.mNabUtil.applyGoogleContactEnabled(activity.googleContactCheckBox.isChecked());
        activity.finish();
    }

    /**
     * Builds a row with the given name and value, type 0 and dirty 1, and hands it to
     * updateSettingByName keyed by that name.
     */
    static void saveSetting(ContentResolver contentResolver, String key, String value) {
        final ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);
        values.put("type", "0");
        values.put("dirty", "1");
        Settings$SettingsTable.updateSettingByName(contentResolver,
                key, values);
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Requests the columns in the order name, value, which onLoadFinished relies on when it
		// reads indexes 0 and 1; am.url is selected but not used.
		return new CursorLoader(this, 
				Settings$SettingsTable.CONTENT_URI, 
				new String[]{"name",
						"value"}, 
				"name = ? or name = ? or name = ? or name = ? ",
				new String[]{"am.url", "sync.log.enabled",
					 "sync.url", "wsg.url"}, null);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor c = (Cursor) data;
		while (c.moveToNext()) {
			final String key = c.getString(0);
			final String value = c.getString(1);
			// A missing or non-true value unchecks the box, since Boolean.parseBoolean returns
			// false for null and for any text other than true, ignoring case.
			if ("sync.log.enabled".equals(key)) {
				boolean enabled = Boolean.parseBoolean(value);
				logEnabledCheckBox.setChecked(enabled);
			} else if ("sync.url".equals(key)) {
				this.syncUrlEditText.setText(value);
			} else if ("wsg.url".equals(key)) {
				this.wsgUrlEditText.setText(value);
			}
		}
	}

	/**
	 * Nothing to release here: the cursor is only held as a local in onLoadFinished.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}

}

/*
 * Tablet sign-up step where the user picks which data classes to back up. onCreate fills
 * mDataClasses_data, either fresh from DataClass.getDataClasses or from the saved bundle, and
 * initView hands that same array to the list adapter. Checkbox changes update each DataClass and
 * the running mTotalSizeSelected. The done button writes every choice to the settings table, then
 * either opens the Google account step or calls createAccount. Because initView reads
 * mDataClasses_data, the array has to be filled before the view is built.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.nab.adapters.SelectDataClassesAdapter;
import com.bridato.syncdrive.android.ui.nab.adapters.SelectDataClassesAdapter$DataClasseHolder;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.ui.util.BaInstalledHelper;

import java.util.List;

import javax.inject.Inject;

public class TabletSignUpFlowDataClasses extends BaseProvisioningActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, Constants {

    /**
     * Shared with the adapter, so selection flags set here are what the adapter draws and what the
     * done button saves.
     */
    DataClass[] mDataClasses_data;

    private static final String DATA_PARCEL_KEY = "data";
    private static final String SIZE_PARCEL_KEY = "size";

    private SelectDataClassesAdapter adapter;
    /**
     * Sum of the sizes of the checked items. It is restored with the array so the total stays
     * consistent after recreation.
     */
    int mTotalSizeSelected = 0;

    @Inject
    BaInstalledHelper mBaInstalledHelper;
    @Inject
    AuthenticationStorage mAuthenticationStorage;

    private CustomAlertDialog alertDialog = null;
    List<String> emailAddressList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mApiConfigManager.isSensorOrientationEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // check if there accounts in mobile
        emailAddressList = mNabUtil.getGoogleAccount();

        // A missing bundle, or one without the data key, means a fresh start. In that case the
        // total stays 0 and no saved selection is reused.
        if (savedInstanceState == null || !savedInstanceState.containsKey(DATA_PARCEL_KEY)) {
            mDataClasses_data = DataClass.getDataClasses(getApplicationContext(), mApiConfigManager, mNabUtil, mBaInstalledHelper, mBaseActivityUtils, mAuthenticationStorage);
        } else {
            Parcelable[] parcels = savedInstanceState.getParcelableArray(DATA_PARCEL_KEY);
            // getParcelableArray returns Parcelable[], so the elements are copied into a
            // DataClass[] of the same length instead of casting the array itself.
            mDataClasses_data = new DataClass[parcels.length];
            System.arraycopy(parcels, 0, mDataClasses_data, 0, parcels.length);

            mTotalSizeSelected = savedInstanceState.getInt(SIZE_PARCEL_KEY);
        }

        setContentView(R.layout.tablet_sign_up_flow_data_classes_00c2);

        if (mAuthenticationStorage.isAuthEnabled()) {
            mNabUiUtils.showDvAccountDisableDialog(this);
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        mClientAnalytics.trackState("SelectDataClassesView");
    }
    

    @Override
    public  void initView() {
        ListView lvDataClasses = (ListView) findViewById(android.R.id.list);
        Button doneBtn = (Button) findViewById(R.id.t_resume_button);
        doneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                signUpObject.sizeSelected = mTotalSizeSelected;
                ContentResolver resolver = getContentResolver();

                // Each data class becomes one row keyed by its type name, stored as 1 if selected
                // and 0 if not.
                for (DataClass dc : mDataClasses_data) {

                    ContentValues values = new ContentValues();
                    values.put("name", dc.type);
                    values.put("value", dc.selected ? 1 : 0);
                    Settings$SettingsTable.updateSettingByName(resolver, dc.type, values);

                    // photos also carry the instant upload setting
                    if ("photos.sync".equals(dc.type)) {
                        values = new ContentValues();
                        values.put("name", "instant.photo.upload");
                        // A negative instantUpload, for example -1, is stored as 0.
                        values.put("value", (dc.instantUpload >= 0) ? dc.instantUpload : 0);
                        Settings$SettingsTable.updateSettingByName(resolver, "instant.photo.upload", values);
                    }
                }


                // The contacts flag is read back from the settings just written, so it matches the
                // checkbox. The Google step also needs at least one device account and the feature
                // enabled.
                if (Settings$SettingsTable.getIntSetting(TabletSignUpFlowDataClasses.this.getContentResolver(), "contacts.sync").intValue() == 1 &&
                        emailAddressList.size() > 0 && mApiConfigManager.isGoogleContactsSyncEnabled()) {
                    mActivityLauncher.launchGoogleAccountActivity(TabletSignUpFlowDataClasses.this, signUpObject);
                } else {
                    createAccount();
                }

            }
        });
        adapter = new SelectDataClassesAdapter(this, mBaseActivityUtils, mNabUtil, R.layout.tablet_sign_up_flow_data_classes_005d, mDataClasses_data, this, false, false, false, mActivityLauncher, signUpObject);
        lvDataClasses.setOnItemClickListener(this);
        lvDataClasses.setAdapter(adapter);

        // The sign-up object is kept in private preferences under the same key that
        // getActivityExtras reads from the intent.
        if (signUpObject != null) {
            ComplexPreferences ch_prefs = ComplexPreferences.getComplexPreferences(getApplicationContext(), "ch_prefs", Context.MODE_PRIVATE);
            ch_prefs.putObject("sign_up_object_13_5", signUpObject);
            ch_prefs.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArray(DATA_PARCEL_KEY, mDataClasses_data);
        outState.putInt(SIZE_PARCEL_KEY, mTotalSizeSelected);
    }

    /**
     * A tap anywhere on a row toggles that row's checkbox through the holder stored in the view
     * tag. Any bookkeeping then comes from the checkbox's own change listener.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
        ((SelectDataClassesAdapter$DataClasseHolder) ((v.getTag()))).cbxSelected.toggle();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        DataClass item = (DataClass) button.getTag();
        item.selected = checked;
        // For example, checking an item whose maxSize is 300 sets its size to 300 and adds 300 to
        // the total. Unchecking it subtracts 300 and resets its size to 0.
        if (item.selected) {
            item.size = item.maxSize;
            mTotalSizeSelected = mTotalSizeSelected + item.size;
        } else {
            mTotalSizeSelected = mTotalSizeSelected - item.size;
            item.size = 0;
        }

        // Unchecking contacts also clears the selected flag on any google.contacts.sync entry.
        // That entry's size and the total are left unchanged.
        if ("contacts.sync".equals(item.type) && !checked) {
            for (DataClass dc : mDataClasses_data) {
                if ("google.contacts.sync".equals(dc.type)) {
                    dc.selected = false;
                }
            }
        }

        // Redraws the list so that a cleared Google contacts entry also shows as unchecked.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            DataClass dataClass = (DataClass) checkBox.getTag();
            // The video warning appears only when the videos box becomes checked, the warning is
            // enabled in config, and the contacts_menu_on_large_screen resource is false.
            if (checkBox.isChecked() && dataClass.title == R.string.data_class_videos &&
                    mApiConfigManager.isVideoBackupWarningEnabled() && !getResources().getBoolean(R.bool.contacts_menu_on_large_screen)) {
                alertDialog = mNabUiUtils.showAlertDialog(this, alertDialog);
            }
        }
    }

    
    @Override
    public void getActivityExtras() {
        signUpObject = (SignUpObject) getIntent().getExtras().getParcelable("sign_up_object_13_5");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        handlePrevBackKeyAction(data, resultCode);
    }

    protected void handlePrevBackKeyAction(Intent data, int resultCode) {
        // A result carrying back_key_action 1 keeps this screen open. Any other result, including
        // one with no intent, is passed on and the screen finishes.
        if(data != null && data.getIntExtra("back_key_action", 0) == 1){
            return;
        }

        setResult(resultCode);
        finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       if (keyCode == KeyEvent.KEYCODE_BACK) {
             // setResultData is called first, and the default key handling still runs afterwards.
             setResultData(0,1);              
        }
        return super.onKeyDown(keyCode, event);
    }

}

/*
 * Collects the email address for sign-up and drives account creation from it. initView fills
 * mGroup with one radio button per device address and adds an inflated free-text row at the end.
 * The Next button reads either the checked address or the typed text. A valid address is stored in
 * mSignUpObject and sent as a CREATE_ACCOUNT call through mSyncServiceHandler, whose mNabCallBack
 * either shows an error dialog or starts the EligibilityCheckService work and opens
 * AddAccountActivity for a result. An OK result continues provisioning: an optional SNC config
 * download, then the email goes to the settings table, the sign-up object goes to ch_prefs, and
 * the activity finishes with RESULT_OK.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.atp.NabAtpHelper;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.nab.Util.SncConfigTask;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils.EmailAddress;
import com.bridato.syncdrive.android.ui.nab.util.UnitValuePair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

public class SignUpFlowEmail extends NabBaseActivity implements OnClickListener, Constants {
    /**
     * Inflated custom-entry row; handleNextButton reads its edit text whenever no address button
     * in mGroup is checked.
     */
    private View mLayout;
    RadioGroup mGroup;
    /**
     * Read from the intent extras in getActivityExtras, then given the chosen email and persisted
     * after provisioning. CallCreateAccount, the quota error path and updateSettingsTableAndFinish
     * all assume it is set.
     */
    SignUpObject mSignUpObject;
    @Inject
    ErrorDisplayFactory mErrorDisplayFactory;
    private NabCallback mNabCallBack;
    /**
     * Built in onCreate around mNabCallBack, so CREATE_ACCOUNT results come back to this activity.
     */
    NabSyncServiceHandler mSyncServiceHandler = null;
    ErrorDisplayer mErrorDisplayer;
    /**
     * Request code for AddAccountActivity; onActivityResult continues provisioning only when it
     * matches.
     */
    private final int REQUEST_CODE = 5;
    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;
    @Inject
    ToastFactory mToastFactory;
    @Inject
    AtpHelper mAtpHelper;
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_email);
        prepareNabCallBack();
        // prepareNabCallBack must run first, otherwise the handler would be given a null callback.
        mSyncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(mNabCallBack);
        mClientAnalytics.trackState("EnterEmailAddressView");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setSupportProgressBarIndeterminateVisibility(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.actionbar_vzlogo);
            actionBar.setTitle(R.string.signup);
            // Next is a custom action-bar button routed to onClick with this activity as listener,
            // so it exists only when an action bar is present.
            setActionBarCustomButton(R.string.actionbar_next, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.action_bar_custom_button:
                handleNextButton();
                break;
        }
    }

    private void handleNextButton() {
        String mEmailId;
        // initView gives each address button its list index as id, so any id of zero or more is a
        // device address. The value -1 means nothing in mGroup is checked, and the typed text is
        // used instead.
        final int selectButtonId = mGroup.getCheckedRadioButtonId();
        if (selectButtonId >= 0) {
            RadioButton button = (RadioButton) mGroup.findViewById(selectButtonId);
            mEmailId = button.getText().toString();
        } else {
            EditText editText = (EditText) mLayout.findViewById(R.id.email_edit_text);
            mEmailId = editText.getText().toString();
        }
        // Input that fails the check only shows a toast; nothing is sent and the screen stays as
        // it is.
        if ((mEmailId == null) || !mNabUiUtils.isValidEmailValid(mEmailId)) {
            mToastFactory.makeToastFromText(getString(R.string.invalid_email_id), Toast.LENGTH_SHORT).show();
        } else {
            CallCreateAccount(mEmailId);
        }
    }

    private void prepareNabCallBack() {
        mNabCallBack = new NabCallback() {

            // Only CREATE_ACCOUNT is handled and other codes are ignored. Success sends the
            // eligibility work (initialize, then register_gcm) and opens AddAccountActivity, whose
            // result arrives in onActivityResult.
            @Override
            public void onNabCallSuccess(final int nabCode, final Map<String, Object> metaData) {
                switch (nabCode) {
                    case NabActions.CREATE_ACCOUNT:

                        // The status code is optional in metaData; when present it is cast to
                        // Integer, so a value of another type would throw ClassCastException.
                        if (metaData != null && metaData.containsKey("dvAccountStatusCode")) {
                            int titanStatCode = (Integer) metaData.get("dvAccountStatusCode");
                            // Status 4548 is stored in ch_prefs and both flags are set before
                            // AddAccountActivity starts. This way the later checks of
                            // mAuthenticationStorage.isAuthEnabled() see the new state.
                            if (titanStatCode == 4548) {
                                getSharedPreferences("ch_prefs", Context.MODE_PRIVATE)
                                        .edit()
                                        .putInt("dvAccountStatusCode", titanStatCode)
                                        .commit();
                                mSyncConfigurationPrefHelper.disableMediaSyncs(true);
                                mAuthenticationStorage.setAuthEnabled(true);
                            }

                        }
                        initializeVZSelects();
                        registerGCM();
                        // The result comes back to this activity under REQUEST_CODE.
                        Intent intent = new Intent(getApplicationContext(), AddAccountActivity.class);
                        startActivityForResult(intent, REQUEST_CODE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNabCallFail(final NabException e) {
                // For error code 4600 the dialog text carries the existing feature quota. The
                // quota is multiplied by 1024 twice and rounded, so a quota of 2.5 becomes
                // 2621440, which truncateSize turns into a unit and value pair printed without
                // decimals.
                if (e.getErrorCode() == 4600) {
                    UnitValuePair uvp = UnitValuePair.truncateSize(Math.round(mSignUpObject.getExistingFeature().quota
                            * 1024.0 * 1024.0));
                    uvp.setForceNoDecimals(true);
                    mErrorDisplayer = mErrorDisplayFactory.newErrorDisplayer(SignUpFlowEmail.this, uvp.toString());
                    // The dialog work is posted with runOnUiThread so it runs on the UI thread
                    // whichever thread reports the failure.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissProgressDialog();
                            mErrorDisplayer.showErrorDialog(e);

                        }
                    });
                } else {
                    mErrorDisplayer = mErrorDisplayFactory.newErrorDisplayer(SignUpFlowEmail.this);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissProgressDialog();
                            mErrorDisplayer.showErrorDialog(e);
                        }
                    });
                }
            }
        };
    }

    /**
     * Each device address becomes a RadioButton followed by a one-pixel gray divider, and the
     * custom row is added last. With three addresses the buttons get ids 0, 1 and 2, and mGroup
     * holds six children before the custom row.
     */
    @SuppressLint("StringFormatMatches")
    @Override
    public void initView() {
        mGroup = (RadioGroup) findViewById(R.id.list_select);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_select);
        List<EmailAddress> emails = mNabUiUtils.getEmailAddressAssociatedwithDevice();
        // With auto_popoluate_email set, the device list is emptied, so no address buttons are
        // made and the title uses the empty-list text.
        if (getResources().getBoolean(R.bool.auto_popoluate_email)) {
            emails.clear();
        }
        final TypedValue mDisplaySizeValue = new TypedValue();
        // The text size comes from a dimension resource read as a raw float and is applied in sp
        // to the address buttons and the edit text.
        getResources().getValue(R.dimen.display_size_converted, mDisplaySizeValue, true);
        final float mDisplaySize = mDisplaySizeValue.getFloat();
        int emailIndex = -1;
        
        for (int index = 0; index < emails.size(); index++) {
            EmailAddress emailAddr = emails.get(index);
            RadioGroup.LayoutParams params;
            params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            RadioButton button = new RadioButton(this);
            button.setId(index);
            button.setText(emailAddr.email);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, mDisplaySize);
            button.setLayoutParams(params);
            mGroup.addView(button);
            View view = new View(this);
            params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, 1);
            view.setBackgroundResource(android.R.color.darker_gray);
            view.setLayoutParams(params);
            mGroup.addView(view);
            // If several addresses are flagged selected, the last one wins because emailIndex is
            // overwritten on each match.
            if (emailAddr.selected) {
                emailIndex = index;
            }

        }
        RadioGroup.LayoutParams lastParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = inflater.inflate(R.layout.custom_email, null);
        final RadioButton addNewButton = (RadioButton) mLayout.findViewById(R.id.add_custom_obj);
        final EditText emailEditText = (EditText) mLayout.findViewById(R.id.email_edit_text);
        // Checking the custom radio button acts like tapping the edit text, which moves the choice
        // to the custom row.
        addNewButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
                if (ischecked) {
                    emailEditText.performClick();
                }
            }
        });
        emailEditText.setCursorVisible(false);
        emailEditText.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // clearCheck runs first so that the group listener, which unchecks
                        // addNewButton, fires before addNewButton is checked; in the reverse order
                        // the custom button would end up unchecked.
                        mGroup.clearCheck();
                        addNewButton.setChecked(true);
                        emailEditText.setCursorVisible(true);
                    }
        });
        emailEditText.setCursorVisible(false);
        emailEditText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mGroup.clearCheck();
                        addNewButton.setChecked(true);
                        emailEditText.setCursorVisible(true);
                    }
        });
        // When no address is preselected, the custom row is activated and the soft keyboard is
        // requested so the user can type at once.
        if (emailIndex < 0) {
            emailEditText.performClick();
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(emailEditText, 0);
            emailEditText.setCursorVisible(true);
        }
        mLayout.setLayoutParams(lastParams);
        mGroup.addView(mLayout);
        // check(-1) clears the selection, which leaves the custom row as the active choice.
        mGroup.check(emailIndex);
        emailEditText.setTextColor(getResources().getColor(R.color.signup_black));
        emailEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mDisplaySize);

        // This listener is registered after the initial check, so the preselection does not run
        // it. Any change unchecks the custom button. A cleared group (id -1, no button found)
        // shows the keyboard for the edit text, while a real selection drops the edit text's focus
        // and hides the keyboard.
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                addNewButton.setChecked(false);
                RadioButton button = (RadioButton) group.findViewById(checkedId);
                if ((button == null || !button.isChecked())) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(emailEditText, 0);
                    emailEditText.setCursorVisible(true);
                } else {
                    emailEditText.clearFocus();
                    emailEditText.setCursorVisible(false);
                    InputMethodManager inputmanager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputmanager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                }
            }
        });
        if (getResources().getBoolean(R.bool.auto_popoluate_email) && emails.size() > 0) {
            mLayout.setVisibility(View.GONE);
        }

        TextView mTextView = (TextView) findViewById(R.id.signup_text_14_4);
        // With no addresses, the title string is formatted with the enter-email text as its
        // argument; otherwise it is used without one.
        if (emails.isEmpty())
            mTextView.setText(getResources().getString(R.string.email_title_14_4, getString(R.string.entre_email)));
        else 
            mTextView.setText(getResources().getString(R.string.email_title_14_4));
        
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        // The listener is never removed, so every global layout pass scrolls the view back to the
        // top.
        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                    scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }

    /**
     * The email is stored in mSignUpObject before the call because updateSettingsTableAndFinish
     * later writes that field to settings. The progress text depends on needProvision, and the
     * request carries only the email and featureCode.
     */
    private void CallCreateAccount(String email) {
        mClientAnalytics.trackState("ProvisioningAccountDialog");
        mSignUpObject.email = email;
        if (mSignUpObject.needProvision) {
            showProgressDialog(getString(R.string.signing_up));
        } else {
            showProgressDialog(getString(R.string.logging_in));
        }
        HashMap<String, Object> metaData = new HashMap<String, Object>();
        metaData.put("email", mSignUpObject.email);
        metaData.put("featureCode", mSignUpObject.featureCode);
        mSyncServiceHandler.makeServiceCall(NabActions.CREATE_ACCOUNT, metaData);
    }

    @Override
    public void getActivityExtras() {
        Bundle extras = getIntent().getExtras();
        mSignUpObject = extras.getParcelable("sign_up_object_13_5");
    }

    /**
     * Both helpers send EligibilityCheckService a wakeful intent that differs only in its action;
     * the success callback sends initialize before register_gcm.
     */
    final void registerGCM() {
        Intent intent = new Intent(getApplicationContext(), EligibilityCheckService.class);
        intent.setAction("register_gcm");
        EligibilityCheckService.sendWakefulWork(getApplicationContext(), intent);
    }
    
    final void initializeVZSelects() {
        Intent intent = new Intent(getApplicationContext(), EligibilityCheckService.class);
        intent.setAction("initialize");
        EligibilityCheckService.sendWakefulWork(getApplicationContext(), intent);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            continueProvisioning();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void continueProvisioning() {
        // The SNC config is downloaded only for a NabAtpHelper when auth is not enabled. In every other
        // case the flow goes straight to saving and finishing.
        if (mAtpHelper instanceof NabAtpHelper
                && !mAuthenticationStorage.isAuthEnabled()) {
            // The task is started with execute and reports through the callback, passing null on
            // success or the exception; handleSncConfigDownloadResult turns that into finishing or
            // an error dialog.
            SncConfigTask sncConfigTask = new SncConfigTask(mLog, mAtpHelper,
                    getApplicationContext(), new SncConfigDownloadCallBack() {
                        @Override
                        public void sncConfigDownloadSuccess(Exception exception) {
                            handleSncConfigDownloadResult(exception);
                        }
                    });
            sncConfigTask.execute();
        } else {
            updateSettingsTableAndFinish();
        }
    }
    
    /**
     * On failure the progress dialog is dismissed and an SNC download failure dialog is shown; the
     * activity stays open and sets no result.
     */
    final void handleSncConfigDownloadResult(Exception exception) {
        if (exception == null) {
            updateSettingsTableAndFinish();
        } else {
            dismissProgressDialog();
            mErrorDisplayFactory.newErrorDisplayer(SignUpFlowEmail.this)
                    .showSncConfigDownloadFailureDialog(null);
        }
    }
    
    private void updateSettingsTableAndFinish() {
        // The email.address settings row is updated only when an email was set; a null email skips
        // this write, but the sign-up object is still saved.
        if (mSignUpObject.email != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", "email.address");
            contentValues.put("value", mSignUpObject.email);
            Settings$SettingsTable.updateSettingByName(getContentResolver(),
                    "email.address", contentValues);
        }
        // The sign-up object is stored in ch_prefs under the same key used for intent extras, in
        // the same preferences file that may hold dvAccountStatusCode.
        ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(getApplicationContext(),
                "ch_prefs", Context.MODE_PRIVATE);
        complexPreferences.putObject("sign_up_object_13_5", mSignUpObject);
        complexPreferences.commit();
        
        // When auth is enabled, the disable dialog is shown once. The result and finish are delayed
        // until its button is tapped.
        if (mAuthenticationStorage.isAuthEnabled()
                && !mNabUiUtils.getDvDisableDiaglogShown(SignUpFlowEmail.this)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            };
            mNabUiUtils.showNewDvAccountDisableDialog(SignUpFlowEmail.this, listener);
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}

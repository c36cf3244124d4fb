/*
 * Base for nab screens. Dependencies are injected in onCreate, and every setContentView overload
 * then calls getActivityExtras and initView, so subclasses initialize after their layout exists.
 * When the hybrid provisioning flag is set, a state observer on the settings table is registered
 * in onResume and unregistered in onPause. It also shares a single progress dialog helper,
 * finishes with RESULT_OK whenever a child activity returns it, and provides action-bar helpers.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

/**
 * a single activity class to handle common functionality among nab activities
 * 
 */
public abstract class NabBaseActivity extends ActionBarActivity {

    @Inject
    protected Analytics mClientAnalytics;

    @Inject
    protected NabUtil mNabUtil;

    @Inject
    protected DialogFactory mDialogFactory;

    @Inject
    protected ActivityLauncher mActivityLauncher;

    @Inject
    protected NabUiUtils mNabUiUtils;

    @Inject
    protected BaseActivityUtils mBaseActivityUtils;

    @Inject
    protected ApiConfigManager mApiConfigManager;

    @Inject
    protected ActivityRuntimeState mActivityRuntimeState;

    @Inject
    protected Log mLog;

    /**
     * Set to true by the observer's Runnable just before the main activity is launched.
     */
    protected boolean discardHandlerResult;
    private NabBaseActivity$StateContentObserver stateContentObserver;

    protected ProgressDialog progressDialog;

    /**
     * When true, onActivityResult no longer passes RESULT_OK up or finishes.
     */
    public boolean stopExecution = false;

    public abstract void initView();

    public void getActivityExtras() {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is only created and registered when "provision_hybrid_hux" is true in
        // "ch_prefs".
        if (getSharedPreferences("ch_prefs", MODE_PRIVATE).getBoolean(
            "provision_hybrid_hux", false)) {
            // for CH2 register, observer until finish or become provisioned
            stateContentObserver = new NabBaseActivity$StateContentObserver(new Handler(), this);
            // The true flag means changes to any URI below the settings content URI also trigger
            // onChange.
            getContentResolver().registerContentObserver(Settings$SettingsTable.CONTENT_URI, true, stateContentObserver);
        }
        mActivityRuntimeState.setConnectivityWarningAllowed(this, getAllowConnectivityWarnings());
        mActivityRuntimeState.setInMctActivity(this, false);

        mClientAnalytics.resume();
    }

    private void initializeActivity() {
        getActivityExtras();
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (stateContentObserver != null) {
            getContentResolver().unregisterContentObserver(stateContentObserver);
        }

        mClientAnalytics.pause();
    }

    /**
     * Every setContentView overload ends in initializeActivity, so calling setContentView twice
     * runs getActivityExtras and initView twice.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        initializeActivity();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initializeActivity();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initializeActivity();
    }

    public void showProgressDialog(String message) {
        // A dialog that is still showing is dismissed before it is replaced, so only one spinner
        // is ever tracked. The new one cannot be cancelled by the user.
        if (progressDialog != null && progressDialog.isShowing()) {
            mDialogFactory.dismissDialog(this, progressDialog);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOwnerActivity(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        mDialogFactory.showDialog(this, progressDialog);
    }

    public void dismissProgressDialog() {
        mDialogFactory.dismissDialog(this, progressDialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!stopExecution) {
            // A child returning RESULT_OK makes this activity return RESULT_OK and finish too, so
            // a chain of nab activities closes one after another.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((InjectedApplication) getApplication()).inject(this);
        // Injection has already happened by this point. The feature is requested in onCreate,
        // before any subclass calls setContentView, as window features must be.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    protected void setResultData(int result, int backKeyAction){
        Intent intent = new Intent();
        // The caller reads the back key action from the "back_key_action" extra of the result
        // intent.
        intent.putExtra("back_key_action", backKeyAction);
        setResult(result, intent);
    }

    protected boolean getAllowConnectivityWarnings() {
        return true;
    }

    protected void addAccountIfNotPresent() {
        Intent i = new Intent(getApplicationContext(), AddAccountActivity.class);
        // Request code 5; an OK result then finishes this activity through onActivityResult.
        startActivityForResult(i, 5);
    }

    @Override
    public final boolean supportRequestWindowFeature(int featureId) {
        boolean returnValue = true;
        // On API 14 and lower, FEATURE_NO_TITLE is not requested from the window; instead the
        // support action bar, if any, is hidden and true is reported.
        if (featureId == Window.FEATURE_NO_TITLE && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            returnValue = super.supportRequestWindowFeature(featureId);
        }

        return returnValue;
    }

    public void setActionBarCustomButton(int buttonTextId, View.OnClickListener listener) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom button sits at the right and is centered vertically, with its size wrapping
        // its content.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // User buttons custom layout file
        Button button = (Button) getLayoutInflater().inflate(R.layout.action_bar_button, null);
        button.setText(getResources().getString(buttonTextId));

        // Replaces any custom view already on the action bar.
        actionBar.setCustomView(button, layoutParams);
        button.setOnClickListener(listener);
    }

}

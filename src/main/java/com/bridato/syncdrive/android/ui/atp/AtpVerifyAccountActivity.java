/*
 * Runs the PIN step. onCreate takes the number and opco from the starting intent and reuses the
 * registration layout, with a header naming the number. onClick checks the PIN and starts a worker
 * thread, where verify resolves the carrier and client version, calls AtpHelper.verifyAndRegister,
 * and posts the outcome to the UI thread. A returned token opens AtpAuthActivity; anything else
 * keeps the user here with a warning.
 */
package com.bridato.syncdrive.android.ui.atp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.atp.AtpVerifyAndRegisterDetails;
import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;

/**
 * Second step of the registration inside the app: the user gives the PIN sent to the mobile
 * number ("msisdn"); the sign-in service verifies it and registers the account, and the sign-in
 * screen then signs in with the token it returns.
 */
public class AtpVerifyAccountActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "atp.AtpVerifyAccountActivity";

    @Inject
    AtpHelper mAtpHelper;
    @Inject
    DialogFactory mDialogFactory;

    private EditText pinField;
    private String msisdn;
    private String lastSelectedOpco;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is set up when the base activity reports it has exited.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.atp_registration);
        // The number comes only from the intent extra; it is shown in the header and sent along
        // with the PIN.
        msisdn = getIntent().getStringExtra("msisdn");
        lastSelectedOpco = getIntent().getStringExtra("lastSelectedOpco");
        // A missing opco falls back to "default", as on the number screen.
        if (TextUtils.isEmpty(lastSelectedOpco)) {
            lastSelectedOpco = "default";
        }
        ((TextView) findViewById(R.id.header)).setText(getString(R.string.atp_verify_account_text, msisdn));
        pinField = (EditText) findViewById(R.id.atp_input);
        findViewById(R.id.dialog_button_positive).setOnClickListener(this);
        findViewById(R.id.dialog_button_negative).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_button_positive) {
            // Trimmed; an empty PIN is rejected locally without a server call.
            final String pin = pinField.getText().toString().trim();
            if (TextUtils.isEmpty(pin)) {
                showMessage(getString(R.string.atp_verify_account_invalid_pin));
                return;
            }
            showNabProgressDialog(getString(R.string.txt_native_login_progress_message), false);
            // Verification runs off the UI thread, on a thread named after TAG.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    verify(pin);
                }
            }, TAG).start();
        } else {
            finish();
        }
    }

    /**
     * Same carrier fallback as the number screen: without carrier details, the raw opco string is
     * sent as the code.
     */
    final void verify(String pin) {
        CarrierDetails details = mApiConfigManager.getCarrierDetails(lastSelectedOpco);
        String carrier = details != null ? details.getOpcoCode() : lastSelectedOpco;
        String clientVersion = null;
        try {
            // The app's own version name; if the package info is not found, null is sent instead.
            clientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mLog.debug(TAG, "no version name");
        }
        final AtpVerifyAndRegisterDetails.VerifyAndRegReturnData data =
                mAtpHelper.verifyAndRegister(pin, carrier, msisdn, getPackageName(), clientVersion);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    mDialogFactory.dismissDialog(AtpVerifyAccountActivity.this, progressDialog);
                }
                // A null reply and a reply without a token are both shown as a wrong PIN, and the
                // screen stays open for another try.
                if (data == null || TextUtils.isEmpty(data.ssoAuthToken)) {
                    showMessage(getString(R.string.atp_verify_account_invalid_pin));
                    return;
                }
                // The sign-in screen signs in with the token of the new account.
                Intent auth = new Intent(AtpVerifyAccountActivity.this, AtpAuthActivity.class);
                auth.putExtra("lastSelectedOpco", lastSelectedOpco);
                // The opco travels with the token, so sign-in resolves the same carrier this
                // verification used.
                auth.putExtra("ssoAuthToken", data.ssoAuthToken);
                startActivity(auth);
                // Closed so the back button does not return to the PIN step.
                finish();
            }
        });
    }

    /**
     * Shows a warning dialog with only the message set.
     */
    final void showMessage(String message) {
        DialogDetails details = new DialogDetails(this, DialogDetails.MessageType.WARNING, null, message, null, null);
        mDialogFactory.showDialog(this, DialogFactory.createDialog(details));
    }
}

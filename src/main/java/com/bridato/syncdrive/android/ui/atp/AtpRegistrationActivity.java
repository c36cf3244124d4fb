/*
 * Runs the number step of the registration. onClick checks the number and starts a worker thread,
 * where requestPin calls AtpHelper and sorts the outcome. It then posts back to the UI thread to
 * close the progress dialog and either show a warning, open AtpAuthActivity or open
 * AtpVerifyAccountActivity. lastSelectedOpco is read once in onCreate, used by getCarrierCode, and
 * passed on to whichever screen follows.
 */
package com.bridato.syncdrive.android.ui.atp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpExistingAccountException;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.atp.AtpRequestPIN$AtpInvalidMSISDNException;
import com.bridato.syncdrive.android.model.atp.AtpRequestPIN$AtpMSISDNInUseException;
import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;

/**
 * Registration of a new account inside the app, for a carrier that registers its users natively:
 * the user gives a mobile number, the sign-in service sends a PIN to it, and the PIN is asked for
 * next (AtpVerifyAccountActivity). A number that has an account already goes to the sign-in.
 */
public class AtpRegistrationActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "atp.AtpRegistrationActivity";

    @Inject
    AtpHelper mAtpHelper;
    @Inject
    DialogFactory mDialogFactory;

    private EditText msisdnField;
    private String lastSelectedOpco;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports it has exited, no layout or listeners are set up.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.atp_registration);
        lastSelectedOpco = getIntent().getStringExtra("lastSelectedOpco");
        // A missing or empty extra falls back to "default", which is then both looked up and
        // forwarded.
        if (TextUtils.isEmpty(lastSelectedOpco)) {
            lastSelectedOpco = "default";
        }
        ((TextView) findViewById(R.id.header)).setText(R.string.atp_registration_text);
        msisdnField = (EditText) findViewById(R.id.atp_input);
        findViewById(R.id.dialog_button_positive).setOnClickListener(this);
        findViewById(R.id.dialog_button_negative).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_button_positive) {
            // Trimmed, so a number of only spaces counts as empty and is rejected without a server
            // call.
            final String msisdn = msisdnField.getText().toString().trim();
            if (TextUtils.isEmpty(msisdn)) {
                showMessage(getString(R.string.atp_registration_invalid_number));
                return;
            }
            showNabProgressDialog(getString(R.string.txt_native_login_progress_message), false);
            // The PIN request runs off the UI thread, on a thread named after TAG.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestPin(msisdn);
                }
            }, TAG).start();
        } else {
            // The negative button, or any other clicked view, closes the screen.
            finish();
        }
    }

    /**
     * Without carrier details for the opco, the raw lastSelectedOpco string, for example
     * "default", is sent as the code.
     */
    final String getCarrierCode() {
        CarrierDetails details = mApiConfigManager.getCarrierDetails(lastSelectedOpco);
        return details != null ? details.getOpcoCode() : lastSelectedOpco;
    }

    /**
     * Runs on the worker thread. An invalid number and any other ModelException both become the
     * invalid-number warning, and only for the latter is the code logged. A number in use or an
     * existing account switches to sign-in.
     */
    final void requestPin(final String msisdn) {
        String message = null;
        boolean signIn = false;
        try {
            mAtpHelper.requestPin(getCarrierCode(), msisdn);
        } catch (AtpRequestPIN$AtpInvalidMSISDNException e) {
            message = getString(R.string.atp_registration_invalid_number);
        } catch (AtpRequestPIN$AtpMSISDNInUseException e) {
            signIn = true;
        } catch (AtpExceptions$AtpExistingAccountException e) {
            signIn = true;
        } catch (ModelException e) {
            mLog.debug(TAG, "requestPin failed: %s", e.getCode());
            message = getString(R.string.atp_registration_invalid_number);
        }
        // Copied into finals so the UI Runnable can read them.
        final String error = message;
        final boolean existingAccount = signIn;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog may be absent, so dismissing it is guarded.
                if (progressDialog != null) {
                    mDialogFactory.dismissDialog(AtpRegistrationActivity.this, progressDialog);
                }
                // An existing account takes precedence: the user is warned, sent to sign-in with
                // the same opco, and this screen closes.
                if (existingAccount) {
                    showMessage(getString(R.string.atp_registration_number_in_use));
                    Intent auth = new Intent(AtpRegistrationActivity.this, AtpAuthActivity.class);
                    auth.putExtra("lastSelectedOpco", lastSelectedOpco);
                    startActivity(auth);
                    finish();
                } else if (error != null) {
                    showMessage(error);
                } else {
                    // On success the verify screen gets the number and opco it needs for the PIN
                    // step.
                    Intent verify = new Intent(AtpRegistrationActivity.this, AtpVerifyAccountActivity.class);
                    verify.putExtra("msisdn", msisdn);
                    verify.putExtra("lastSelectedOpco", lastSelectedOpco);
                    startActivity(verify);
                    finish();
                }
            }
        });
    }

    /**
     * A warning dialog with only the message set; the other arguments are null.
     */
    final void showMessage(String message) {
        DialogDetails details = new DialogDetails(this, DialogDetails.MessageType.WARNING, null, message, null, null);
        mDialogFactory.showDialog(this, DialogFactory.createDialog(details));
    }
}

/*
 * Holds the sign-up service connection shared by the provisioning steps. onCreate makes a service
 * handler whose callback is the inner ProvisioningCallback; subclasses fill signUpObject and then
 * call createAccount. The callback moves every result onto the UI thread. On success it dismisses
 * the progress dialog and starts the add-account screen under REQUEST_ADD_ACCOUNT; on failure it
 * shows the error through the injected error display factory. onDestroy unbinds the service only
 * when the handler reports no task in progress.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.Intent;
import android.os.Bundle;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

/**
 * Base of the tablet sign-up steps: createAccount provisions the account with the chosen plan
 * (service call 4), then adds the contacts sync account on the device; the step's result follows
 * the add-account screen's.
 */
public abstract class BaseProvisioningActivity extends NabBaseActivity {

    /**
     * Whether contacts were chosen when the account was created; until the state is provisioned,
     * the data class lists show contacts unchecked otherwise.
     */
    public static boolean contactsSelected = false;

    /**
     * Request code under which the add-account screen's result comes back to the step.
     */
    static final int REQUEST_ADD_ACCOUNT = 5;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    ErrorDisplayFactory mErrorDisplayFactory;

    /**
     * Set by subclasses before createAccount runs. When it is null, the call goes out with an
     * empty map and the logging-in text is shown.
     */
    protected SignUpObject signUpObject;

    /**
     * Created in onCreate, so createAccount must not run before onCreate.
     */
    private NabSyncServiceHandler serviceHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(new ProvisioningCallback());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is left bound while the handler reports a task in progress; the null check
        // covers an onCreate that never created the handler.
        if (serviceHandler != null && !serviceHandler.checkForOnGoingTasks()) {
            serviceHandler.unBindService();
        }
    }

    /**
     * Creates the account with the sign-up object's plan (and email, when one was given).
     */
    protected void createAccount() {
        // The stored setting may be missing, so null counts as not selected, and only the value 1
        // counts as selected.
        Integer contacts = Settings$SettingsTable.getIntSetting(getContentResolver(), "contacts.sync");
        contactsSelected = contacts != null && contacts.intValue() == 1;
        // needProvision picks the signing-up text; anything else, including no sign-up object,
        // picks the logging-in text.
        showProgressDialog(getString(signUpObject != null && signUpObject.needProvision
                ? R.string.signing_up : R.string.logging_in));
        Map<String, Object> data = new HashMap<String, Object>();
        if (signUpObject != null) {
            // Email is left out of the map when absent, while featureCode is always put in when
            // there is a sign-up object, even if it is null.
            if (signUpObject.email != null) {
                data.put("email", signUpObject.email);
            }
            data.put("featureCode", signUpObject.featureCode);
        }
        // The call is asynchronous: its result comes back through ProvisioningCallback, not as a
        // return value.
        serviceHandler.makeServiceCall(NabActions.CREATE_ACCOUNT, data);
    }

    /** Results arrive on the handler's thread; the screen is changed on the UI thread. */
    private class ProvisioningCallback implements NabCallback {

        @Override
        public void onNabCallSuccess(int nabAction, Map<String, Object> resultData) {
            // Only the create-account action leads on; success of any other action is ignored.
            if (nabAction == NabActions.CREATE_ACCOUNT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // The add-account screen's result returns to this activity's
                        // onActivityResult with REQUEST_ADD_ACCOUNT.
                        startActivityForResult(new Intent(getApplicationContext(), AddAccountActivity.class),
                                REQUEST_ADD_ACCOUNT);
                    }
                });
            }
        }

        @Override
        public void onNabCallFail(final NabException exception) {
            // Every failure, whatever its action, dismisses the progress dialog and shows the
            // error dialog for that exception.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    mErrorDisplayFactory.newErrorDisplayer(BaseProvisioningActivity.this).showErrorDialog(exception);
                }
            });
        }
    }
}

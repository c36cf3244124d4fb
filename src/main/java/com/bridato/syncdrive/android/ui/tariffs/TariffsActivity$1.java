/*
 * Loads the tariff list for one location on a background thread for TariffsActivity while a
 * cancelable progress dialog is shown. onPreExecute replaces any existing progress dialog.
 * doInBackground calls the activity's injected list request and stores any exception in error
 * instead of throwing. onPostExecute runs on the UI thread and either routes the failure to a
 * dialog or records the selected opco and builds the tariff views. It reads and writes the
 * activity's progressDialog and tariffsTask fields directly.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import android.app.ProgressDialog;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.tariffs.ListAvailableTariffsRequest$ProductsNotFoundException;
import com.bridato.syncdrive.android.model.tariffs.TariffsContainer;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

class TariffsActivity$1 extends AsyncTask<String, Void, TariffsContainer> {
    /**
     * Set only by doInBackground and read in onPostExecute; a null result with no error still ends
     * in the generic failure dialog.
     */
    protected Exception error = null;
    final TariffsActivity activity;

    TariffsActivity$1(TariffsActivity tariffsActivity, Log log) {
        super(log);
        this.activity = tariffsActivity;
    }

    @Override
    protected TariffsContainer doInBackground(String... locations) {
        TariffsContainer nonce = null;
        try {
            // Only the first location is used; onCreate passes an array holding exactly one.
            nonce = this.activity.mListAvailableTariffsRequest.fetchTariffs(locations[0]);
            this.mLog.debug("TariffsActivity", "nonce: %s", nonce);
        } catch (Exception e) {
            this.error = e;
            e.printStackTrace();
        }
        return nonce;
    }

    @Override
    protected void onPreExecute() {
        // Dismissing first keeps an earlier dialog from being left on screen when the field is
        // overwritten below.
        this.activity.dismissProgressDialog();
        this.activity.progressDialog = new ProgressDialog(this.activity);
        this.activity.progressDialog.setIndeterminate(true);
        this.activity.progressDialog.setMessage(this.activity.getText(R.string.loading_str));
        this.activity.progressDialog.setCancelable(true);
        this.activity.progressDialog.setOnCancelListener(this.activity);
        this.activity.progressDialog.setOwnerActivity(this.activity);
        this.activity.mDialogFactory.showDialog(this.activity, this.activity.progressDialog);
    }

    @Override
    protected void onPostExecute(TariffsContainer result) {
        this.activity.dismissProgressDialog();
        this.activity.tariffsTask = null;
        // An empty list, or a nonce made only of digits, counts as a failure even when no
        // exception was raised; the error field then picks which dialog appears.
        if (result == null || result.getTariffCount() == 0 || TextUtils.isDigitsOnly(result.getNonce())) {
            if (this.error instanceof ModelException) {
                this.activity.handleModelException((ModelException) this.error);
            } else if (this.error instanceof ListAvailableTariffsRequest$ProductsNotFoundException) {
                this.activity.showErrorDialog(this.activity.getString(2131296775), this.activity.getString(2131296777), true);
            } else {
                this.activity.showErrorDialog(this.activity.getString(R.string.error_txt), this.activity.getString(R.string.loading_tariffs_failed), true);
            }
        } else {
            // The nonce becomes selectedOpco, which the order task later sends along with the
            // chosen tariff.
            this.activity.selectedOpco = result.getNonce();
            this.activity.showTariffs(result);
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled load leaves the screen with nothing to show, so finishAllActivities2 is
        // called, as it is when the progress dialog is cancelled.
        this.activity.finishAllActivities2();
    }
}

/*
 * Places an order for the chosen tariff on a background thread, using the opco saved by the tariff
 * load and a request taken from the activity's provider. It follows the same progress-dialog
 * pattern as the loading task: onPreExecute replaces the dialog, and doInBackground captures any
 * exception in error. onPostExecute then dismisses the dialog, clears orderTask and picks the
 * outcome. Success is reported through TariffsActivity$4 rather than handled here.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import android.app.ProgressDialog;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.tariffs.OrderTariffRequest$InvalidProductException;
import com.bridato.syncdrive.android.model.tariffs.Tariff;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

class TariffsActivity$2 extends AsyncTask<Tariff, Void, Void> {
    protected Exception error = null;
    final TariffsActivity activity;

    TariffsActivity$2(TariffsActivity tariffsActivity, Log log) {
        super(log);
        this.activity = tariffsActivity;
    }

    @Override
    protected Void doInBackground(Tariff... tariffs) {
        this.mLog.debug("TariffsActivity", "startOrderTariff(%s)", tariffs[0]);
        try {
            // selectedOpco must already be set by the loading task; the tariff is null when buy
            // was pressed with no valid selection.
            this.activity.mOrderTariffRequestProvider.get().orderTariff(this.activity.selectedOpco, tariffs[0]);
        } catch (Exception e) {
            this.error = e;
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        this.activity.dismissProgressDialog();
        this.activity.progressDialog = new ProgressDialog(this.activity);
        this.activity.progressDialog.setIndeterminate(true);
        this.activity.progressDialog.setMessage(this.activity.getText(R.string.ordering_tariff_progress_msg));
        this.activity.progressDialog.setCancelable(true);
        this.activity.progressDialog.setOnCancelListener(this.activity);
        this.activity.progressDialog.setOwnerActivity(this.activity);
        this.activity.mDialogFactory.showDialog(this.activity, this.activity.progressDialog);
    }

    @Override
    protected void onPostExecute(Void result) {
        this.activity.dismissProgressDialog();
        // Clearing orderTask leaves onDestroy nothing to cancel.
        this.activity.orderTask = null;
        // No exception means the order went through; the follow-up dialog is posted to the UI
        // thread.
        if (this.error == null) {
            this.activity.runOnUiThread(new TariffsActivity$4(this.activity));
        } else if (this.error instanceof ModelException) {
            this.activity.handleModelException((ModelException) this.error);
        } else if (this.error instanceof OrderTariffRequest$InvalidProductException) {
            // An invalid product is passed false, so TariffsActivity$3 attaches no listeners that
            // would call finishAllActivities2.
            this.activity.showErrorDialog(this.activity.getString(2131296775), this.activity.getString(2131296776), false);
        } else {
            this.activity.showErrorDialog(this.activity.getString(R.string.error_txt), this.activity.getString(R.string.loading_tariffs_failed), true);
        }
    }

    @Override
    protected void onCancelled() {
        // Unlike the loading task, a cancelled order only tidies up and does not call
        // finishAllActivities2 itself.
        this.activity.dismissProgressDialog();
        this.activity.orderTask = null;
    }
}

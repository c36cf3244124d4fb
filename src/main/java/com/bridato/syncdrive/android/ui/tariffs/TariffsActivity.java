/*
 * Shows the tariffs available for a location and orders the one the user picks. onCreate starts
 * TariffsActivity$1 to load the list, and its result fills the cloud_account_information layout
 * with one row per tariff. The buy button starts TariffsActivity$2 with the tariff held by the
 * radio listener. Both tasks share progressDialog and the selectedOpco set by the load, and
 * onDestroy cancels whichever task is still referenced. Errors go through showErrorDialog or
 * handleModelException; the latter opens WarningActivity for network failures.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.tariffs.ListAvailableTariffsRequest;
import com.bridato.syncdrive.android.model.tariffs.OrderTariffRequest;
import com.bridato.syncdrive.android.model.tariffs.Tariff;
import com.bridato.syncdrive.android.model.tariffs.TariffsContainer;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.MainActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import javax.inject.Inject;
import javax.inject.Provider;

public class TariffsActivity extends MainActivity implements DialogInterface.OnCancelListener, View.OnClickListener,
        Constants {
    @Inject
    Provider<OrderTariffRequest> mOrderTariffRequestProvider;
    /**
     * Set from the loaded container's nonce and sent with every order; it stays null until a load
     * succeeds.
     */
    String selectedOpco;
    /**
     * Non-null only from the buy click until the order task finishes; onDestroy cancels it if
     * still set.
     */
    AsyncTask<Tariff, Void, Void> orderTask;
    /**
     * One listener is shared by every row, which is what keeps the selection exclusive across
     * rows.
     */
    private final TariffsActivity$RadioGroupListener radioListener = new TariffsActivity$RadioGroupListener(this);
    /**
     * Shared by both tasks; each dismisses the old dialog before replacing it.
     */
    ProgressDialog progressDialog = null;
    @Inject
    ListAvailableTariffsRequest mListAvailableTariffsRequest;
    /**
     * Set when the load starts and cleared in its onPostExecute, so onDestroy cancels only a load
     * still in progress.
     */
    AsyncTask<String, Void, TariffsContainer> tariffsTask = null;
    private String location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the tablet UI, no layout is set here; showTariffs sets its own layout once the list
        // arrives.
        if (!showTabletUI()) {
            setContentView(R.layout.activity_tariffs_scroll);
        }
        this.location = getIntent().getStringExtra("Location");
        // The load starts at once; its dialog is cancelable, and cancelling it closes the
        // activities through onCancel.
        this.tariffsTask = new TariffsActivity$1(this, this.mLog);
        this.tariffsTask.execute(new String[]{this.location});
    }

    @Override
    protected void onDestroy() {
        if (this.orderTask != null) {
            this.orderTask.cancel(true);
        }
        if (this.tariffsTask != null) {
            this.tariffsTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void setUpViews(Constants.AuthResponseStage authStage, boolean isReAuth) {
    }

    @Override
    protected void refreshViews() {
    }

    @Override
    protected void doAuthOnResume() {
        // part of the sign-in: the account chooses its plan before it is signed in
    }

    /**
     * Called by the load task on the UI thread, only with a container holding at least one tariff.
     */
    protected final void showTariffs(TariffsContainer result) {
        setContentView(R.layout.cloud_account_information);
        findViewById(R.id.cai_layout_root).setVisibility(0);
        if (hasActionBar()) {
            getSupportActionBar().setLogo(R.drawable.ab_wigeon);
        }
        findViewById(R.id.button_buy).setOnClickListener(this);
        ((TextView) findViewById(R.id.header)).setText(this.mApiConfigManager.getConfigString(getApplicationContext(), R.string.loading_tariffs_header));
        TextView footer = (TextView) findViewById(R.id.footer);
        if (result.getShowFooter()) {
            footer.setText(this.mApiConfigManager.getConfigString(getApplicationContext(), R.string.loading_tariffs_footer));
        } else {
            footer.setVisibility(8);
        }
        // Rows are inserted from child index 1 of cai_tablerow onward, in the container's order;
        // for example, three tariffs land at indices 1, 2 and 3.
        int selectedPos = 1;
        for (int i = 0; i < result.getTariffCount(); i++) {
            Tariff t = result.getTariff(i);
            boolean isFirst = i == 0;
            LinearLayout list = (LinearLayout) findViewById(R.id.cai_tablerow);
            View item = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tariff_item, null);
            ((TextView) item.findViewById(R.id.title)).setText(t.getProductName());
            TextView txtdescription = (TextView) item.findViewById(R.id.text_description);
            // Joins capacity, the price with an optional /interval, and the short description with
            // ", ", skipping empty parts; capacity 5 GB with price 1.99 per month gives "5 GB,
            // 1.99/month". The interval is used only when a price is present.
            String description = "";
            if (!TextUtils.isEmpty(t.getCapacity())) {
                description = description + t.getCapacity();
            }
            if (!TextUtils.isEmpty(t.getSubscriptionPrice())) {
                if (!TextUtils.isEmpty(description)) {
                    description = description + ", ";
                }
                description = description + t.getSubscriptionPrice();
                if (!TextUtils.isEmpty(t.getSubscriptionInterval())) {
                    description = description + "/" + t.getSubscriptionInterval();
                }
            }
            if (!TextUtils.isEmpty(t.getShortDescription())) {
                if (!TextUtils.isEmpty(description)) {
                    description = description + ", ";
                }
                description = description + t.getShortDescription();
            }
            // When every part is empty, the description view is hidden rather than left blank.
            if (TextUtils.isEmpty(description)) {
                txtdescription.setVisibility(8);
            } else {
                txtdescription.setText(description);
            }
            RadioButton rb = (RadioButton) item.findViewById(R.id.radio);
            rb.setOnClickListener(this.radioListener);
            // The tariff is stored in the button's tag and the button in the row's tag; the radio
            // listener and onClick read them back from there.
            rb.setTag(t);
            ViewGroup vg = (ViewGroup) item.findViewById(R.id.tariff_item_layout);
            vg.setOnClickListener(this.radioListener);
            vg.setTag(rb);
            // The first tariff is preselected, so buy works without a click.
            if (isFirst) {
                this.radioListener.select(rb);
            }
            int selectedPos2 = selectedPos + 1;
            list.addView(item, selectedPos);
            selectedPos = selectedPos2;
        }
    }

    @Override
    public void onClick(View v) {
        this.mLog.debug("TariffsActivity", "onClick(%s)", v);
        if (v.getId() == R.id.button_buy) {
            Tariff t;
            RadioButton rb = this.radioListener.getSelectedButton();
            // With no selection, or a tag that is not a Tariff, a null tariff is still passed to
            // the order task.
            if (rb == null || !(rb.getTag() instanceof Tariff)) {
                t = null;
            } else {
                t = (Tariff) rb.getTag();
            }
            this.orderTask = new TariffsActivity$2(this, this.mLog);
            this.orderTask.execute(new Tariff[]{t});
        }
    }

    @Override
    public void dismissProgressDialog() {
        // Dismisses whatever dialog progressDialog holds through the dialog factory; the field
        // itself is not cleared.
        this.mDialogFactory.dismissDialog(this, this.progressDialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling either task's progress dialog lands here and closes all activities.
        finishAllActivities2();
    }

    /**
     * Posts through runOnUiThread so it can be called from any thread; stayOnActivity becomes the
     * cancelable flag of TariffsActivity$3.
     */
    final void showErrorDialog(String msg, String code, boolean stayOnActivity) {
        runOnUiThread(new TariffsActivity$3(this, stayOnActivity, msg, code));
    }

    /**
     * Builds a warning with a single OK button bound to okListener and attaches cancelListener to
     * the built dialog; TariffsActivity$3 passes null for both.
     */
    protected final void showWarningDialog(String title, String body, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        DialogDetails details = new DialogDetails(this, DialogDetails.MessageType.WARNING, title, body, getString(R.string.ok_str), okListener, null, null);
        DialogFactory dialogFactory = this.mDialogFactory;
        AlertDialog d = DialogFactory.createDialog(details);
        d.setOwnerActivity(this);
        d.setOnCancelListener(cancelListener);
        this.mDialogFactory.showDialog(this, d);
    }

    protected final void handleModelException(ModelException e) {
        String modelExceptionCode = e.getCode();
        // Only a code containing one of the four network markers counts as a connectivity failure;
        // a null code or any other text gets the generic loading-failed dialog.
        if (modelExceptionCode == null || !(modelExceptionCode.contains("Network unreachable") || modelExceptionCode.contains("java.net.UnknownHostException") || modelExceptionCode.contains("java.net.SocketTimeoutException") || modelExceptionCode.contains("err_io"))) {
            showErrorDialog(getString(R.string.error_txt), getString(R.string.loading_tariffs_failed), true);
        } else if (this.mActivityRuntimeState.isActive()) {
            Bundle b = new Bundle();
            b.putInt("TITLE", R.string.nointernet_alert_title_h2);
            b.putInt("HEAD", R.string.warning_error_no_network_availability_title);
            b.putInt("BODY", R.string.warning_error_no_network_availability_body);
            b.putBoolean("checking_initial_sync", false);
            Intent i = new Intent(this, WarningActivity.class);
            i.putExtras(b);
            startActivity(i);
        }
    }
}

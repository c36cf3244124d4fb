/*
 * Asks the user whether to restore contacts from a found snapshot. It closes at once unless the
 * intent's "cert_bytes" match the package signature. If the screen does open, it clears the
 * snapshot notification. Declining just finishes the activity. Accepting switches the
 * "contacts.sync" setting on, shows a toast, and starts a background thread that prepares and then
 * applies a rollback and, if both steps return a result, forces a full sync. The activity finishes
 * without waiting for that thread.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.SyncManager;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.nab.Util.NabConstants;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;

import java.util.HashMap;
import java.util.Map;
import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class ContactSnapshotFoundActivity extends BaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = ContactSnapshotFoundActivity.class.getSimpleName();

    @Inject
    ToastFactory mToastFactory;

    @Inject
    Log mLog;

    @Inject
    PackageSignatureHelper mPackageSignatureHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops if the base activity has already begun exiting.
        if (getExited()) {
            return;
        }

        // A caller whose certificate bytes don't match finishes the activity before any layout or
        // listener is set up.
        if (!hasValidSignature()) {
            mLog.debug(LOG_TAG, "not valid signature, finishing");
            finish();
            return;
        }
        setActionBarTitle(R.string.CH2_found_screen_title);
        setContentView(R.layout.contacts_snapshot_found_activity);

        findViewById(R.id.no_import_button).setOnClickListener(this);
        findViewById(R.id.ok_import_button).setOnClickListener(this);
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with CONTACT_SNAPSHOT_NOTIFICATION_ID.
        notificationManager.cancel(NabConstants.CONTACT_SNAPSHOT_NOTIFICATION_ID);
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState) {
        // The screen may open in any application state except CRASHED.
        return applicationState != ApplicationState.CRASHED;
    }

    private boolean hasValidSignature() {
        Intent i = getIntent();
        byte [] remoteCertBytes = i.getByteArrayExtra("cert_bytes");
        return mPackageSignatureHelper.matchesSignature(remoteCertBytes);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.no_import_button) {
            finish();
        } else if (v.getId() == R.id.ok_import_button) {
            // Contact sync is turned on in the settings table before the rollback starts.
            final ContentValues settings = new ContentValues();
            settings.put("name", "contacts.sync");
            settings.put("value", 1);
            Settings$SettingsTable.updateSettingByName(getContentResolver(), "contacts.sync", settings);
            mToastFactory.makeToastFromText(getString(R.string.import_progress_hux_info), Toast.LENGTH_LONG).show();
            // The rollback runs on its own thread, so finish() below returns immediately.
            rollBack(new SyncManagerClientHelper(getApplicationContext()));
            finish();
        }
    }

    /** Brings the snapshot's contacts back: the rollback prepared and applied, then a sync. */
    private void rollBack(final SyncManagerClientHelper clientHelper) {
        // An unmanaged thread, so the work continues after the activity has finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SyncManager syncManager = clientHelper.getSyncManager();
                    Map<String, Object> params = new HashMap<String, Object>();
                    // Short-circuit order matters: the apply step runs only if prepare returned
                    // non-null, and the sync only if both did. The same params map is passed to
                    // all three calls, so FORCEFULL_SYNC is added just before syncing.
                    if (syncManager.initiatePrepareRollback(params) != null
                            && syncManager.initiateApplyRollback(params) != null) {
                        params.put("FORCEFULL_SYNC", true);
                        syncManager.initiateSyncNow(params, null, null);
                    }
                } catch (NabException e) {
                    // A failure at any step is only logged; the user has already seen the progress
                    // toast.
                    mLog.debug(LOG_TAG, "rollback failed: %d", e.getErrorCode());
                }
            }
        }).start();
    }
}

/*
 * Shows a warning screen with two buttons, upgrade storage and remind me later, on top of the
 * layout and behavior inherited from WarningActivity. Both buttons report to this activity's
 * onClick. The first button makes sure the application is initialized and then opens either quota
 * management or the upgrade screen. Every button ends by finishing the activity. Destroying the
 * activity then records the current time under a preference key.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.UpgradeActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

import javax.inject.Inject;

public class WarningButtonsActivity extends WarningActivity {

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    ActivityLauncher mActivityLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the inherited layout contains a DialogButtons view with id
        // warning_buttons; the lookup runs after super.onCreate so that the content view exists by
        // then.
        DialogButtons db =(DialogButtons) findViewById(R.id.warning_buttons);
        // Both buttons use this activity as the listener, so their clicks arrive in onClick and
        // are told apart only by view id.
        db.showFirstButton(getString(R.string.button_upgrade_storage), this);
        db.showSecondButton(getString(R.string.button_remind_me_later), this);
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whichever button was pressed, including after the upgrade path
        // calls finish. The stored value is the wall-clock time in milliseconds.
        mPreferencesEndPoint.putLong("remind_me_later_time_stamp", System.currentTimeMillis());
    }
    
    @Override
    public void onClick(View v) {
        // Only first_button gets special handling; any other id, such as the second button, just
        // reaches finish below.
        if (v.getId() == com.bridato.syncdrive.android.ui.R.id.first_button) {
            // mApiConfigManager is inherited. When the state is not RUNNING, the application is
            // initialized before either upgrade screen is launched, and then the state is moved to
            // RUNNING through setAppStateIfNotCrashed.
            if (mApiConfigManager.getApplicationState() != ApplicationState.RUNNING) {
                ((SyncDrive) getApplication()).initializeApplication();
                mApiConfigManager.setAppStateIfNotCrashed(ApplicationState.RUNNING);
            }
            // The flag comes from a string resource; Boolean.parseBoolean is true only for "true"
            // in any letter case, so any other value takes the UpgradeActivity path.
            if (Boolean.parseBoolean(getString(R.string.use_quota_management_for_upgrade))) {
                mActivityLauncher.launchQuotaManagementActivity(this);
            } else {
                boolean isDialogTheme = shouldUseDialogTheme();
                Intent i = new Intent(this, UpgradeActivity.class);
                i.putExtra("use_dialog_theme", isDialogTheme);
                if (isDialogTheme) {
                    // Single-top is set only for the dialog-themed launch; otherwise the intent
                    // carries no flags.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                startActivity(i);
            }
        }
        // Closes the dialog after either choice, after the new activity has been started.
        finish();
    }

}

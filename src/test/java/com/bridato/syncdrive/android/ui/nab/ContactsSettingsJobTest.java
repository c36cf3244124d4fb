package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;
import com.bridato.syncdrive.android.ui.receiver.ContactsPushSyncJobTest;
import com.torsavio.android.sync.provider.Settings$SettingsTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 21, from home: on the contacts settings screen home's menu opens, each setting's dialog opens
 * and its choice is kept in the settings the sync reads (data classes, interval, network; an e-mail
 * change reaches the gateway, a malformed one is refused with its dialog open); quota management
 * shows the account's plan.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSettingsJobTest {

    private SignedInApp app;

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void eachDialogChangesItsSettingAndQuotaShowsThePlan() throws Exception {
        app = SignedInApp.home();
        // home's menu opens the settings
        NabSettingsActivity settings = ContactsPushSyncJobTest.contactsBackup(app, true);
        ListView rows = settings.getSettingsFragment().getView().findViewById(android.R.id.list);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals(Integer.valueOf(1), Settings$SettingsTable.getIntSetting(resolver, "contacts.sync"));

        Dialog interval = open(rows, "Sync interval…");
        // the row's ellipsis is what the dialog's title drops
        assertEquals("Sync interval", ((TextView) interval.findViewById(R.id.dialog_title)).getText().toString());
        interval.findViewById(R.id.radioInterval_02).performClick();
        ok();
        assertEquals(Integer.valueOf(86400), Settings$SettingsTable.getIntSetting(resolver, "sync.interval.seconds"));

        // a reset of the sync settings leaves no network row: the choice is stored all the same
        // (on a phone the app holds its own signature permission, which its settings provider asks of writers)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.vcast.mediamanager.CLOUD_PERMISSION");
        resolver.delete(Settings$SettingsTable.CONTENT_URI, "name=?", new String[] {"is.wifi.on"});
        open(rows, "Network…").findViewById(R.id.radioNetwork_02).performClick();
        ok();
        assertEquals(Integer.valueOf(0), Settings$SettingsTable.getIntSetting(resolver, "is.wifi.on"));

        // a malformed address is refused and the dialog stays open for another
        Dialog email = open(rows, "Email…");
        ((EditText) email.findViewById(R.id.content_list_item_edittext)).setText("dora.diaz(at)example");
        ok();
        assertTrue(email.isShowing());
        ((EditText) email.findViewById(R.id.content_list_item_edittext)).setText("ann@example.org");
        ok();
        app.until(() -> "ann@example.org".equals(app.nab.wsg.user(NabCloud.USER).email), 20000);

        // as ActivityLauncher.launchQuotaManagementActivity opens it
        app.open(new Intent(settings, QuotaManagement.class));
        app.until(() -> SignedInApp.text(app.top().getWindow().getDecorView()).contains("Current plan: 5 GB (free)"), 20000);
    }

    /** Taps the settings row with this title and gives the dialog it opens. */
    private static Dialog open(ListView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (title.equals(((SettingsRow) rows.getAdapter().getItem(i)).title)) {
                rows.performItemClick(null, i, i);
            }
        }
        return ShadowDialog.getLatestDialog();
    }

    private void ok() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        app.pump(300);
    }
}

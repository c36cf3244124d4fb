package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;
import com.torsavio.android.sync.provider.Settings$SettingsTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 21: on the contacts settings screen each setting's dialog opens, and its choice is kept in the
 * settings the sync reads (an e-mail change reaches the gateway); quota management then shows the
 * account's plan from the account summary the settings screen fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSettingsJobTest {

    private final NabCloud nab = new NabCloud();

    @Before
    public void setUp() throws Exception {
        nab.start();
        nab.signIn();
        nab.provision("ann@example.com", "CLOUD_5GB");
    }

    @After
    public void tearDown() {
        nab.stop();
    }

    @Test
    public void eachDialogChangesItsSettingAndQuotaShowsThePlan() throws Exception {
        NabSettingsActivity settings = Robolectric.buildActivity(NabSettingsActivity.class).setup().get();
        ListView rows = settings.getSettingsFragment().getView().findViewById(android.R.id.list);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        open(rows, "Sync interval").findViewById(R.id.radioInterval_02).performClick();
        ok();
        assertEquals(Integer.valueOf(86400), Settings$SettingsTable.getIntSetting(resolver, "sync.interval.seconds"));

        open(rows, "Network").findViewById(R.id.radioNetwork_02).performClick();
        ok();
        assertEquals(Integer.valueOf(0), Settings$SettingsTable.getIntSetting(resolver, "is.wifi.on"));

        ListView classes = open(rows, "Data classes").findViewById(android.R.id.list);
        shadowOf(classes).populateItems();
        for (int i = 0; i < classes.getChildCount(); i++) {
            DataClass dataClass = (DataClass) classes.getItemAtPosition(i);
            if ("contacts.sync".equals(dataClass.type) && !dataClass.selected) {
                shadowOf(classes).performItemClick(i);
            }
        }
        ok();
        assertEquals(Integer.valueOf(1), Settings$SettingsTable.getIntSetting(resolver, "contacts.sync"));

        ((EditText) open(rows, "Email").findViewById(R.id.content_list_item_edittext)).setText("ann@example.org");
        ok();
        NabCloud.await(() -> "ann@example.org".equals(nab.wsg.user(NabCloud.USER).email), 20000);

        NabCloud.await(() -> settings.getSharedPreferences("ch_prefs", 0).contains("sign_up_object_13_5"), 20000);
        // as ActivityLauncher.launchQuotaManagementActivity opens it
        QuotaManagement quota = Robolectric.buildActivity(QuotaManagement.class,
                new Intent(settings, QuotaManagement.class)).setup().get();
        assertTrue(texts(quota.getWindow().getDecorView()), texts(quota.getWindow().getDecorView())
                .contains("Current plan: 5 GB (free)"));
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

    private static void ok() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        NabCloud.await(() -> true, 0);
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}

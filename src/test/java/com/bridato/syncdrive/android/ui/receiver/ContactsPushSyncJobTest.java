package com.bridato.syncdrive.android.ui.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 18, pushed sync: with contacts backup turned on in the settings, the push SMS the cloud sends
 * reaches the engine, whose sync request goes through the app's receiver to SyncManagerService; the
 * sync reaches the SyncML server and the contact added in the cloud lands on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPushSyncJobTest {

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
    public void aPushedSyncBringsTheCloudsNewContactToThePhone() throws Exception {
        turnContactsBackupOn();
        nab.syncMl.add(NabCloud.USER, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Cloud;Carl\r\nTEL;CELL:5557777\r\nEND:VCARD\r\n");
        int before = nab.syncMl.received().size();

        Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(new Intent("sncr.intent.action.DIRECTED_SMS_RECEIVED")
                .putExtra("parameters", "//F1 sync contacts"), null);
        NabCloud.await(() -> {
            nab.runStartedServices();
            return phoneHas("Carl");
        }, 60000);
        assertTrue(nab.syncMl.received().size() > before);
    }

    private void turnContactsBackupOn() throws Exception {
        NabSettingsActivity settings = Robolectric.buildActivity(NabSettingsActivity.class).setup().get();
        ListView rows = settings.getSettingsFragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Data classes".equals(((SettingsRow) rows.getAdapter().getItem(i)).title)) {
                rows.performItemClick(null, i, i);
            }
        }
        ListView classes = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        shadowOf(classes).populateItems();
        for (int i = 0; i < classes.getChildCount(); i++) {
            DataClass dataClass = (DataClass) classes.getItemAtPosition(i);
            if ("contacts.sync".equals(dataClass.type) && !dataClass.selected) {
                shadowOf(classes).performItemClick(i);
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        NabCloud.await(() -> true, 0);
    }

    private static boolean phoneHas(String givenName) {
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.DATA2 }, Data.MIMETYPE + "=?", new String[] { StructuredName.CONTENT_ITEM_TYPE },
                null);
        try {
            while (rows.moveToNext()) {
                if (givenName.equals(rows.getString(0))) {
                    return true;
                }
            }
            return false;
        } finally {
            rows.close();
        }
    }
}

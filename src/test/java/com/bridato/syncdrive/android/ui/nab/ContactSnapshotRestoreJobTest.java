package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.receiver.ContactsPushSyncJobTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 22, from home: two phone contacts backed up by the scheduled sync; contacts backup turned off
 * and the phone's contacts emptied; the snapshot screen's "Restore" turns contacts backup on, rolls
 * back to the last sync's snapshot and brings both contacts back without deleting them in the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSnapshotRestoreJobTest {

    private SignedInApp app;

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void theSnapshotScreenRestoresTheEmptiedPhonesContacts() throws Exception {
        app = SignedInApp.home();
        ContentResolver phone = RuntimeEnvironment.getApplication().getContentResolver();
        ContactsPushSyncJobTest.addPhoneContact("Ann", "Archer");
        ContactsPushSyncJobTest.addPhoneContact("Bob", "Baker");
        ContactsPushSyncJobTest.contactsBackup(app, true);
        ContactsPushSyncJobTest.backupAlarm().operation.send();
        app.until(() -> {
            app.nab.runStartedServices();
            return app.nab.syncMl.contacts(NabCloud.USER).size() == 2;
        }, 60000);
        app.pump(3000);

        ContactsPushSyncJobTest.contactsBackup(app, false);
        phone.delete(Data.CONTENT_URI, null, null);
        phone.delete(RawContacts.CONTENT_URI, null, null);
        // the snapshot's screen, as its notice (17900) opens it; the installed app is signed
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signatures = new Signature[] { new Signature("30820101") };
        app.open(new Intent(RuntimeEnvironment.getApplication(), ContactSnapshotFoundActivity.class).putExtra(
                "cert_bytes", new PackageSignatureHelper(RuntimeEnvironment.getApplication()).getSignature()));
        app.click(R.id.ok_import_button);
        app.until(() -> {
            app.nab.runStartedServices();
            return ContactsPushSyncJobTest.phoneHas("Ann") && ContactsPushSyncJobTest.phoneHas("Bob");
        }, 60000);
        assertEquals(2, app.nab.syncMl.contacts(NabCloud.USER).size());
    }
}

/*
 * Resolves the upload and download status actions inside the app's package through the package
 * manager and expects each to name UploadDownloadStatusActivity, so the intents transfer
 * notifications carry open that screen.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 5: the actions the upload and download notifications send resolve to the transfer status screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferStatusJobTest {

    @Test
    public void statusActionsOpenTheTransferStatusScreen() {
        for (String action : new String[] {"com.vcast.mediamanager.UPLOAD_STATUS", "com.vcast.mediamanager.DOWNLOAD_STATUS"}) {
            // setPackage limits resolution to this app; another package's match cannot pass.
            Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertEquals(UploadDownloadStatusActivity.class.getName(), info.activityInfo.name);
        }
    }
}

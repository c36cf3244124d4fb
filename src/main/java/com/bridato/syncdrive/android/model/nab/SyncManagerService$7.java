/*
 * Reads the last sync status in the background and, if it reports at least one contact, posts
 * notification 17900 on the main thread. A caught NabException, a non-zero code, or a missing or
 * zero contact count yields false, and nothing is posted.
 */
package com.bridato.syncdrive.android.model.nab;

import android.app.NotificationManager;
import android.os.AsyncTask;

import com.torsavio.android.sync.rpc.OperationResult;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.util.NotificationUtils;

import java.util.HashMap;

class SyncManagerService$7 extends AsyncTask<Object, Void, Boolean> {
    final SyncManagerService service;

    SyncManagerService$7(SyncManagerService service) {
        this.service = service;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        return fetchContactsStatus();
    }

    @Override
    protected void onPostExecute(Boolean contactsStatus) {
        if (contactsStatus != null && contactsStatus.booleanValue()) {
            // The notification is built and posted under the same 17900 id.
            NotificationUtils.notifyWithVisibility((NotificationManager) this.service.getSystemService("notification"), 17900, this.service.mNotificationCreator.createNotification(17900));
        }
    }

    private Boolean fetchContactsStatus() {
        Boolean flag = Boolean.valueOf(false);
        try {
            OperationResult contactsResult = this.service.doGetLastSyncStatus(new HashMap(), null);
            if (contactsResult.getCode() == 0) {
                Integer contactCount = (Integer) ((HashMap) contactsResult.getExtras()).get("contacts");
                // A count of 3 returns true, while null, zero or a negative count falls through to
                // false.
                if (contactCount != null && contactCount.intValue() > 0) {
                    return Boolean.valueOf(true);
                }
            }
        } catch (NabException e) {
            e.printStackTrace();
        }
        return flag;
    }
}

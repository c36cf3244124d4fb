/*
 * Runs an update check off the main thread before provisioning. Back on the main thread, it calls
 * huxPostUpdateCheck only when the check returned true. The check returns false only for a
 * NabException with code 14, so any other failure still lets provisioning continue.
 */
package com.bridato.syncdrive.android.model.nab;

import android.os.AsyncTask;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

import java.util.HashMap;

class SyncManagerService$3 extends AsyncTask<Object, Void, Boolean> {
    final SyncManagerService service;

    SyncManagerService$3(SyncManagerService service) {
        this.service = service;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        return performUpdateCheck();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result.booleanValue()) {
            this.service.huxPostUpdateCheck();
        }
        super.onPostExecute(result);
    }

    private Boolean performUpdateCheck() {
        Boolean canProvision = Boolean.valueOf(true);
        try {
            this.service.mLog.error("HYBRID_HUX", "Update check before provisioning", new Object[0]);
            HashMap<String, Object> params = new HashMap();
            params.put("huxCheckUpdate", Boolean.valueOf(true));
            this.service.doUpdatesCheck(params, null);
        } catch (NabException e) {
            e.printStackTrace();
            // Other NabException codes fall through to the default true, so only code 14 blocks
            // huxPostUpdateCheck.
            if (e.getErrorCode() == 14) {
                this.service.mLog.error("HYBRID_HUX", "MANDATORY_UPDATE_REQUIRED", new Object[0]);
                return Boolean.valueOf(false);
            }
        } catch (Exception e) {
            // Unexpected exceptions are printed, and the result stays true.
            e.printStackTrace();
        }
        return canProvision;
    }
}

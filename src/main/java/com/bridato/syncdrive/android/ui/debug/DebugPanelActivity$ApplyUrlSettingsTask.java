/*
 * Pushes the settings provider location to the sync manager: doInBackground delegates to
 * applyUrlSettings, which builds a one-entry map with the settings table content URI under
 * PROVIDER_URI and calls applySettings through the activity's SyncManagerClientHelper.
 */
package com.bridato.syncdrive.android.ui.debug;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;
import java.util.Map;

class DebugPanelActivity$ApplyUrlSettingsTask extends AsyncTask {

    final DebugPanelActivity activity;

    public DebugPanelActivity$ApplyUrlSettingsTask(DebugPanelActivity activity, Log log) {
        super(log);
        this.activity = activity;
    }

    @Override
    protected NabException doInBackground(Object... params) {
        return applyUrlSettings();
    }

    /**
     * Returns null when applySettings completes and the caught NabException otherwise; other
     * exception types are not caught here.
     */
    private NabException applyUrlSettings() {
        NabException exception = null;
        Map<String, Object> settings = new HashMap();
        settings.put("PROVIDER_URI", Settings$SettingsTable.CONTENT_URI);
        try {
            activity.syncManagerClientHelper.getSyncManager().applySettings(settings, null);
        } catch (NabException e) {
            exception = e;
        }
        return exception;
    }
}

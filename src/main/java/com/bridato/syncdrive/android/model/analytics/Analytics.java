/*
 * Sends analytics through the Omniture library: lifecycle, account, screen-state and event calls,
 * each wrapped so any Exception is logged instead of reaching the caller. Backup and restore are
 * tracked as flows with one open flag each. A start event is sent only when no flow of that kind
 * is open, and completion or cancellation only while one is, which closes it. All flow events go
 * through trackAction.
 */
package com.bridato.syncdrive.android.model.analytics;

import android.content.Context;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.util.Log;
import com.vzp.pdi.Omniture.Omniture;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Analytics implements Constants {

    @Inject
    protected Log mLog;

    /**
     * These flags suppress a duplicate start event and an end event sent without a start.
     */
    private boolean backupStarted = false;
    private boolean restoreStarted = false;

    @Inject
    public Analytics() {
    }

    /**
     * env is handed to Omniture.initialize and is not closed here; a failure is logged, not
     * rethrown.
     */
    public final void configure(Context context, InputStream env) {
        String clientAnalyticsStr = "ClientAnalytics";
        try {
            Omniture.initialize(context, env);
        } catch (Exception e) {
            mLog.errorWithThrowable(clientAnalyticsStr, "configureAnalytics: Exception",
                    e);
        }
    }

    public final void pause() {
        try {
            Omniture.pause();
        } catch (Exception e) {
            mLog.errorWithThrowable("ClientAnalytics", "appPause: Exception", e);
        }
    }

    public final void resume() {
        try {
            Omniture.resume();
        } catch (Exception e) {
            mLog.errorWithThrowable("ClientAnalytics", "appResume: Exception", e);
        }
    }

    /**
     * Reports the signed-in account (the user's MDN) with later events.
     */
    public final void setUserId(String userId) {
        try {
            Omniture.trackAccount(userId);
        } catch (Exception e) {
            mLog.errorWithThrowable("ClientAnalytics", "Exception", e);
        }
    }

    public final void trackState(String pageName) {
        try {
            Omniture.trackState(pageName);
            mLog.debug("ClientAnalytics", "trackState : pageName = %s", pageName);
        } catch (Exception e) {
            // If mLog is null, the debug call above throws inside the try, and this check keeps
            // the catch from throwing again; the Omniture call has already run by then.
            if (mLog != null) {
                mLog.errorWithThrowable("ClientAnalytics", "trackState: Exception", e);
            }
        }
    }

    public final void trackAction(String eventName, Map<String, String> varMad) {
        try {
            HashMap<String, String> varMadMap = null;
            if (varMad != null) {
                // A HashMap argument is passed through as is; any other Map is copied into a new
                // HashMap, and null stays null.
                varMadMap = varMad instanceof HashMap ? (HashMap<String, String>) varMad
                        : new HashMap<String, String>(varMad);
            }
            Omniture.trackEvent(eventName, varMadMap);
            mLog.debug("ClientAnalytics", "trackAction : eventName = %s", eventName);
        } catch (Exception e) {
            if (mLog != null) {
                mLog.errorWithThrowable("ClientAnalytics", "trackAction: Exception", e);
            }

        }
    }

    /**
     * Closes the backup flow without sending any event, so the next startBackup reports again.
     */
    public final void resetBackupState() {
        backupStarted = false;
    }

    public final void startBackup(boolean isAutomatic) {
        if (backupStarted) {
            return;
        }

        // Only the first start of an open flow is reported, so its automatic or manual kind is the
        // one kept.
        if (isAutomatic) {
            trackAction("AutomaticBackupInit", null);
        } else {
            trackAction("ManualBackupInit", null);
        }

        backupStarted = true;
    }

    public final void completeBackup() {
        if (backupStarted) {
            trackAction("BackupCompleted", null);
            backupStarted = false;
        }
    }

    public final void cancelBackup() {
        if (backupStarted) {
            trackAction("BackupCancelled", null);
            backupStarted = false;
        }
    }

    public final void startRestore() {
        if (restoreStarted) {
            return;
        }

        trackAction("RestoreButtonSelected", null);
        restoreStarted = true;
    }

    /**
     * Only completion carries extra variables; the map is ignored when no restore is open.
     */
    public final void completeRestore(Map<String, String> varMap) {
        if (restoreStarted) {
            trackAction("RestoreCompleted", varMap);
            restoreStarted = false;
        }
    }

    public final void cancelRestore() {
        if (restoreStarted) {
            trackAction("RestoreCancelled", null);
            restoreStarted = false;
        }
    }

}

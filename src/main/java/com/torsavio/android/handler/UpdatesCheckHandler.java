/*
 * Runs the updates-check operation in two cases. The first is at once, when the event is a sync
 * whose reply has priority 3 and resultCode 13. The second is when more than 30 minutes have
 * passed since the last recorded check. A non-zero status in the result stores the update URL and
 * may replace the event's parent with a priority 3 failure reply carrying code 14 (status 2) or 13
 * (status 1). Every check then reads client_status_code from ch_prefs and, for 0, 101 or 102,
 * sends a getAccountProperties event.
 */
package com.torsavio.android.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class UpdatesCheckHandler extends AbstractAMHandler {
    private static final String tag = UpdatesCheckHandler.class.getSimpleName();
    private Context context;

    public UpdatesCheckHandler() {
        super("sp/action/updatesCheck/complete");
    }

    @Override
    public void handleEventInternal(Event event, ServiceReference serviceref) {
        // The name test runs first, so parent lookups happen only for sync events. The cast needs
        // an Integer resultCode; an absent one throws NullPointerException.
        boolean invalidSyncK = "sp/action/sync".equals(event.getName())
                && 3 == event.getParent().getPriority()
                && 13 == ((Integer) event.getParent().getProperty("resultCode")).intValue();
        if (invalidSyncK) {
            checkForUpdates(event);
        } else if (fPreferences.getLong("UpdatesCheckHandler/updatesLastCheck",0L) < System.currentTimeMillis() - 1800000L)
            checkForUpdates(event);
    }

    private void checkForUpdates(Event event) {
        log.info(tag, "UpdatesCheckHandler: performCheckForUpdates event topic is %s ", event.getName());
        // Run operation
        Hashtable updatesResult = runAmOperationForResult(event, 1);

        // The result is acted on only when the operation's reply has priority 0 and returned a
        // table.
        if (event.getParent().getPriority() == 0 && updatesResult!=null) {
            boolean updateRequired = false;
            if ((updatesResult.containsKey("status") && ((Integer)updatesResult.get("status")).intValue() != 0))
            {
                log.info(tag, "UpdatesCheckHandler: UPDATE REQUIRED");
                // set updUrlProperty
                if (updatesResult.containsKey("updUrl")){
                    fPreferences.putString("updateUrl",(String)updatesResult.get("updUrl"));
                    log.info(tag, "UpdatesCheckHandler: UPDATE URL: " + updatesResult.get("updUrl"));
                }

                // Status 2 sets updateRequired, so the last-check time is not updated and the next
                // event checks again. Status 1 reports failure but still records the time. Any
                // other non-zero status only stores the URL.
                if (((Integer)updatesResult.get("status")).intValue() == 2){
                    sendFailureResult(event, 14, ((Integer)updatesResult.get("status")).intValue(), (String)updatesResult.get("updUrl"));
                    updateRequired = true;
                }else if (((Integer)updatesResult.get("status")).intValue()==1){
                    sendFailureResult(event, 13, ((Integer)updatesResult.get("status")).intValue(), (String)updatesResult.get("updUrl"));
                }
            }
            if (!updateRequired){
                fPreferences.putLong("UpdatesCheckHandler/updatesLastCheck",System.currentTimeMillis());
            }
        }

        // Runs whatever the check outcome was; an absent client_status_code reads as 0 and
        // therefore triggers the request.
        context = (Context) fContext.getService(Context.class.getName());
        SharedPreferences ch_prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        int clientStatusCode = ch_prefs.getInt("client_status_code", 0);
        log.info(tag, "callAccountPropertiesForAlerts clientStatusCode: " + clientStatusCode);
        if (clientStatusCode == 101 || clientStatusCode == 102 || clientStatusCode == 0) {
            Event getAccountPropertiesEvent = new Event("sp/action/getAccountProperties", null, event.getProperties(), event.getAttachment());
            fContext.sendEvent(getAccountPropertiesEvent);
        }
    }

    /**
     * Replaces the event's parent with a new priority 3 completion event, so callers reading
     * event.getParent() see the failure code, the status and the URL instead of the operation's
     * reply.
     */
    private static Hashtable sendFailureResult(Event events, int resultCode, int updStatus, String updUrl)
    {
        Hashtable<String, Object> failureProps = new Hashtable<String, Object>();
        failureProps.put("resultCode", Integer.valueOf(resultCode));
        failureProps.put("failure.status", Integer.valueOf(updStatus));
        failureProps.put("failure.updUrl", updUrl);
        Event parentEvent = new Event("sp/action/updatesCheck/complete", null, failureProps, 3, events.getAttachment());
        events.setParent(parentEvent);
        return failureProps;
    }
}

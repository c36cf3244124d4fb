/*
 * Handles two events: a sync request and a cancel request. For a sync, it checks the stored
 * preferences and the event's properties, and it resolves the account name against the list
 * returned by a getAccounts event. It then forwards the request to the sync manager through
 * sendSyncEvent and records the outcome in global and per-account preferences. Finally it sends a
 * session-store event. Results always come back through the parent of a sent event. sendSyncEvent
 * renames the manager's reply and attaches it as the incoming event's parent, and every later
 * event.getParent() read in the sync branch depends on that. A cancel is forwarded as the sync
 * manager's cancel action.
 */
package com.torsavio.android.handler;

import com.torsavio.android.Scheduler.SchedulerUtils;
import com.torsavio.android.contactSync.SyncManager;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;
import java.util.Vector;

public class SyncHandler extends AbstractHandler implements Params {
    private static final String tag = SyncHandler.class.getSimpleName();

    public SyncHandler() {
        super("sp/action/sync/complete");
    }

    @Override
    public void handleEventInternal(Event event, ServiceReference serviceref) throws SyncplatformServiceException {
        // Only the sync and cancel names are acted on; any other event name falls through and the
        // method returns with no effect.
        if ("sp/action/sync".equals(event.getName())) {
            log.debug(tag, "SyncHandler|SYNC: synchronization started.");
            // A zero supported-classes mask, including an absent preference, stops the sync with
            // code 2 before anything is sent.
            int supportedDataClasses = fPreferences.getInt("smSupportedDataClasses", 0);
            if (supportedDataClasses == 0) {
                throw new SyncplatformServiceException(2, "Missing parameter: smSupportedDataClasses");
            }
            // Unless the device is flagged as a tablet, the event must carry either FORCEFULL_SYNC
            // set to true or an OP_TRIGGER property (otherwise code 28), and the device must be
            // provisioned (otherwise code 1).
            if (!fPreferences.getBoolean("device_tablet_type", false)) {
                boolean forcefullSyncValue = false;
                if (event.getProperties().containsKey("FORCEFULL_SYNC")) {
                    // The cast requires a Boolean value; a null value here throws
                    // NullPointerException and any other type throws ClassCastException.
                    forcefullSyncValue = ((Boolean)event.getProperties().get("FORCEFULL_SYNC")).booleanValue();
                }
                if (!forcefullSyncValue && !event.getProperties().containsKey("OP_TRIGGER")) {
                    throw new SyncplatformServiceException(28);
                }
                if (!fPreferences.getBoolean("phProvisionState", false)) {
                    throw new SyncplatformServiceException(1);
                }
            }
            // A zero requested mask keeps the full supported mask. A non-zero request must pass
            // hasAllFlags against the supported mask (otherwise code 4), and then it replaces the
            // mask stored as smDataClasses below.
            int dataclasses = SchedulerUtils.toSyncFlags((String[])event.getProperty("SYNC_DATACLASSES"));
            if (dataclasses == 0) {
                log.debug(tag, "SyncHandler|SYNC: Sync dataclasses not specified. Using all supported dataclasses");
            } else if (!SchedulerUtils.hasAllFlags(dataclasses, supportedDataClasses)) {
                throw new SyncplatformServiceException(4);
            } else {
                supportedDataClasses = dataclasses;
            }

            // If a name is supplied but is not in the getAccounts result, or that result is null,
            // the stored phoneNumber is used instead. The event's accountName property is then
            // rewritten so the sync manager receives the fallback name. If the event has no
            // property table, the fallback is used only locally.
            String accountName= (String) event.getProperty("accountName");
            if (accountName != null) {
                boolean accountFound=false;
                // get account list
                Event getaccountsEvent = new Event("sp/action/getAccounts", null, null, event.getAttachment());
                fContext.sendEvent(getaccountsEvent);
                // The account list is read from the parent that the getAccounts handling set on
                // the sent event; each element is compared with equals against the requested name.
                Vector accounts = (Vector)getaccountsEvent.getParent().getProperty("getAccountResult");
                if (accounts!=null){
                    int size = accounts.size();
                    for (int accountCount=0; accountCount< size; accountCount++){
                        if (accounts.elementAt(accountCount).equals(accountName)){
                            accountFound=true;
                            break;
                        }
                    }
                }
                if (!accountFound){
                    // provide legacy account name
                    accountName = fPreferences.getString("phoneNumber",(String) null);
                    if (accountName==null){
                        throw new SyncplatformServiceException(1);
                    }
                    Hashtable<String, Object> properties = event.getProperties();
                    if (properties != null){
                        if (properties.containsKey("accountName")){
                            properties.remove("accountName");
                        }
                        properties.put("accountName", accountName);
                        event.setProperties(properties);
                    }

                }
            }

            putPreference("smDataClasses", supportedDataClasses);
            putPreference("smSyncInitiatorID", event.getProperty("syncInitiator"));
            String sm_url = fPreferences.getString("smSyncBoxUrl","");
            if (sm_url.indexOf('?')>0){
                sm_url = sm_url.substring(0, sm_url.indexOf('?'));
            }
            int sync_status= fPreferences.getInt("SyncHandler/lastSyncStatus",0);
            boolean reset_sync = false;
            // A connection-URL override is used only when all of these hold: the last status was 2
            // or 3, the last sync was under 600000 ms (ten minutes) ago, and the stripped URL is
            // non-empty and differs from the stored sm_connection_url. For example, status 3 four
            // minutes ago with a new URL enables it.
            if ((sync_status == 3 || sync_status== 2) && (System.currentTimeMillis()-10 * 60 * 1000 < fPreferences.getLong("SyncHandler/lastSyncTime", 0L))){
                if (sm_url.equals("")==false && !sm_url.equals(fPreferences.getString("sm_connection_url",""))){
                    reset_sync= true;
                }
            }
            Event sm_event;
            if (reset_sync){
                Hashtable<String, Object> sync_properties = event.getProperties();
                if (sync_properties == null){
                    sync_properties = new Hashtable<String, Object> ();
                    event.setProperties(sync_properties);
                }
                sync_properties.put("sm_connection_url", sm_url);
                sm_event= sendSyncEvent(event);
                // If the reply has priority 3 and echoes the same URL, the override is removed and
                // the request is sent once more without it. Properties are non-null here because
                // they were ensured just above.
                if (sm_event.getPriority()==3 && sm_url.equals(sm_event.getProperty("smSyncBoxUrl"))){
                    event.getProperties().remove("sm_connection_url");
                    sm_event= sendSyncEvent(event);
                }
            } else{
                sm_event= sendSyncEvent(event);
            }

            // event.getParent() is the renamed reply set by sendSyncEvent. Null values are skipped
            // for the put calls, while the last sync time is always written for the account.
            putAccountPreference("smLastSyncError", sm_event.getProperty("smLastSyncError"),accountName);
            putAccountPreference("smSyncMode", sm_event.getProperty("smSyncMode"),accountName);
            putAccountPreference("SyncHandler/lastSyncStatus", event.getParent().getPriority(),accountName);
            writeIntoAccountsPrefs("SyncHandler/lastSyncTime", System.currentTimeMillis(), 4,accountName);

            putPreference("smSyncMode", sm_event.getProperty("smSyncMode"));
            log.debug(tag, "SyncHandler|SYNC-MODE::"+sm_event.getProperty("smSyncMode"));
            // Priority 0 is logged as finished and clears the stored box URL. On failure, a reply
            // URL that contains "unstick" after position 0 clears it. Any other non-null reply URL
            // is kept, which feeds the override check on the next sync.
            if (event.getParent().getPriority() == 0) {
                log.debug(tag, "SyncHandler|SYNC: Synchronization finished");
                fPreferences.remove("smSyncBoxUrl");
            } else {
                String sm_sync_url = (String) sm_event.getProperty("smSyncBoxUrl");
                if (sm_sync_url != null){
                    if (sm_sync_url.indexOf("unstick")>0){
                        fPreferences.remove("smSyncBoxUrl");
                    }else{
                        fPreferences.putString("smSyncBoxUrl", sm_sync_url);
                    }
                }
                log.error(tag,"SyncHandler|SYNC: Synchronization failed. Error code is %s ", sm_event.getProperty("resultCode"));
            }
            // The store event is sent after every sync that reaches this point and carries the
            // resolved account name, which may be null when none was given.
            Hashtable<String, Object> store_event_properties = new Hashtable<String, Object>();
            store_event_properties.put("accountName", accountName);
            Event syncCompleteEvent = new Event("sp/action/sessionManagement/store", null, store_event_properties, event.getAttachment());
            fContext.sendEvent(syncCompleteEvent);
            return;
        }
        if ("sp/action/cancel".equals(event.getName())) {
            fContext.sendEvent(new Event(SyncManager.cancelAction, null, null, event.getAttachment()));
            return;
        }
    }

    /**
     * Builds the request from the sync event's properties and attachment and dispatches it. It
     * relies on the dispatch having set a parent reply; a missing parent would throw
     * NullPointerException at setName.
     */
    private Event sendSyncEvent(Event syncEvent) {
        Event sm_event = new Event(SyncManager.requestAction, null, syncEvent.getProperties(), syncEvent.getAttachment());
        fContext.sendEvent(sm_event);

        Event childEvent = sm_event.getParent();
        childEvent.setName("sp/action/sync/complete");
        syncEvent.setParent(childEvent);
        return childEvent;
    }

    /**
     * Null values are skipped so an absent reply property leaves the existing preference
     * untouched.
     */
    private void putPreference(String property, Object value) {
        if (value != null) {
            fPreferences.put(property, value, 3);
        }
    }

    private void putAccountPreference(String property, Object value, String accountName) {
        if (value != null) {
            writeIntoAccountsPrefs(property, value, 3, accountName);
        }
    }
}

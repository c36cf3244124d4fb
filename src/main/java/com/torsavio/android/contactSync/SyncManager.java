/*
 * Runs one SyncML sync per request event and reports the outcome as a response event attached to
 * that request. handleEventInternal records the request id and may refresh the contact-picture
 * flag through an endpoints event, then calls performSync; a cancel event flips the current
 * progress interrupter instead. performSync builds SyncSettings from event properties and stored
 * preferences, runs the client up to twice, and maps the result code to a priority and a result
 * table, sometimes scheduling a retry alarm first. Instance fields carry the request id and the
 * sync state from the build step into those result tables.
 */
package com.torsavio.android.contactSync;

import com.torsavio.android.alarm.AlarmEvent;
import com.torsavio.android.alarm.AlarmManager;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.glue.dao2x.MappingProcessor2;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.core.ClientCore;
import com.torsavio.syncml.sdk.core.ClientCoreImpl;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.core.SyncResult;
import com.torsavio.syncml.sdk.core.SyncSettings;
import com.torsavio.syncml.sdk.http.HttpException;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class SyncManager extends AbstractHandler implements Params {
    private static final String logTag = SyncManager.class.getSimpleName();
    /**
     * Event names: a request event starts a sync, a cancel event stops the running one, and every
     * result event carries the response name.
     */
    public static final String requestAction = SyncManager.class.getName() + "/req";
    public static final String cancelAction = SyncManager.class.getName() + "/cancel";
    public static final String responseAction = SyncManager.class.getName() + "/resp";
    /**
     * Copied into each result table as "id" so the caller can match the response to its request.
     */
    private Object requestId;
    private String syncBoxUrl;
    /**
     * Replaced on every attempt, so a cancel event only reaches the client of the latest attempt.
     */
    private SyncManager$ProgressListnerInterrupter progressInterrupter;
    /**
     * Counts client runs inside one performSync call and drives the retry loop.
     */
    private int attemptCount;
    private int initiatorId;
    private int conflictResolution;
    private int dataClasses;
    private int lastSyncError;
    private int syncMode;
    /**
     * Minutes until a scheduled retry; it is consumed and reset by buildErrorParams.
     */
    private int retryAfterMinutes;
    private boolean filteringOn;

    public SyncManager() {
        super(responseAction);
    }

    private void performSync(Event event) {
        String contactsAccount = (String)event.getProperties().get("accountName");
        String calendarAccount = (String)event.getProperties().get("googleAccountName");
        if(calendarAccount == null)
            calendarAccount = contactsAccount;

        // When sync is disabled, no client is built and the else branch reports a failure instead.
        if(fPreferences.getBoolean("isSyncEnabled", true)) {
            this.attemptCount = 0;

            SyncResult result;
            // A result code of 11 gets exactly one more attempt: attemptCount becomes 1 after the
            // first run, so 1 <= 1 repeats, and it becomes 2 after the second run, which ends the
            // loop.
            do {
                if(this.attemptCount != 0) {
                    // Before the second attempt an endpoints update is requested. Settings and
                    // client are rebuilt each time, so every value is read again.
                    Event endpoints = new Event("sp/action/wsg/updateEndpoints", null, event.getProperties(), null);
                    this.fContext.sendEvent(endpoints);
                }

                Configuration config = (Configuration)this.fContext.getService(Configuration.class.getName());
                SyncSettings settings = new SyncSettings();

                String accountName = (String)event.getProperties().get("accountName");
                String googleAccountName = (String)event.getProperties().get("googleAccountName");

                // Tablet devices use a different query on the same base URL, which comes from the
                // event or else from preferences.
                if(fPreferences.getBoolean("device_tablet_type", false)){
                    settings.setServerUrl(getStringParam(event, "sm_connection_url") + "/syncml?e=cloud.tablet&d=sncr.token");
                }else{
                   settings.setServerUrl(getStringParam(event, "sm_connection_url") + "/syncml?e=cloud&d=sncr.token");
                }

                settings.setUserName(accountName);
                settings.setAuthToken(this.readFromAccountsPrefs("nabToken", this.fPreferences.getString("phoneNumber", "")));
                settings.setDeviceId(this.fPreferences.getString("phoneNumber", ""));

                // An explicit FULL_SYNC flag decides the mode (201 full, 200 slow) and is stored; otherwise the stored mode is used.
                if(event.getProperties().containsKey("FULL_SYNC")) {
                    this.syncMode = ((Boolean)event.getProperties().get("FULL_SYNC")).booleanValue()? 201: 200;
                    this.fPreferences.putInt("smSyncMode", this.syncMode);
                } else {
                    this.syncMode = this.fPreferences.getInt("smSyncMode", 201);
                }
                log.debug(logTag, "SyncManager|SYNC: MODE::" + this.syncMode );
                // The stored flag is removed so a forced device-info send happens only once. Full
                // mode (201) sends device info anyway.
                if(fPreferences.getBoolean("smForceSendDevinfo", false) || this.syncMode == 201) {
                    this.fPreferences.remove("smForceSendDevinfo");
                    settings.sendDevInfo();
                }

                // Each network setting is applied only when its preference exists; otherwise
                // SyncSettings keeps its own value.
                if(fPreferences.contains("network_retries_count_int")) {
                    settings.setRetryCount(fPreferences.getInt("network_retries_count_int", 0));
                }
                if(fPreferences.contains("network_retry_delay_int")) {
                    settings.setRetryDelay(this.fPreferences.getInt("network_retry_delay_int", 0));
                }
                if(fPreferences.contains("network_timeout_int")) {
                    settings.setTimeout(fPreferences.getInt("network_timeout_int", 0));
                }
                this.initiatorId = fPreferences.getInt("smSyncInitiatorID", 1);
                SyncSettings.InfoSIRP infoSIRP = new SyncSettings.InfoSIRP(initiatorId);
                settings.setInfoSIRP(infoSIRP);
                this.conflictResolution = fPreferences.getInt("smConflictRes", 1);
                settings.setConflictResolution(this.conflictResolution);
                this.lastSyncError = fPreferences.getInt("smLastSyncError", 0);
                this.dataClasses = fPreferences.getInt("smDataClasses", 1);
                this.filteringOn = fPreferences.getBoolean("smFilteringOn", false);
                // Report the error of the previous sync to the server.
                if (lastSyncError != 0) {
                    int errorAnchor;
                    // Maps the stored error to an anchor sent along with it, for example stored
                    // error 4 gives InfoERP(407, 4), 102 gives 402, and an unlisted value such as
                    // 9 falls to 403.
                    switch (lastSyncError) {
                    case 1:
                        errorAnchor = 401;
                        break;
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 17:
                    case 18:
                        errorAnchor = 407;
                        break;
                    case 3:
                        errorAnchor = 404;
                        break;
                    case 102:
                    	errorAnchor = 402;
                    	break;
                    default:
                        errorAnchor = 403;
                        break;
                    }
                SyncSettings.InfoERP errorPreference = new SyncSettings.InfoERP(errorAnchor,lastSyncError);
                settings.setInfoERP(errorPreference);
                }

                // Bit 1 of smDataClasses selects contacts, bit 2 calendar and bit 4 tasks, so 7
                // adds all three dataclasses.
                if((this.dataClasses & 1) != 0) {
                    String contactUrl;
                    // An account name containing "@gmail" syncs contacts to "CONT/" followed by
                    // that name, whatever the filtering setting.
                    if(googleAccountName != null && googleAccountName.contains("@gmail")) {
                        contactUrl = "CONT/" + googleAccountName;
                        SyncSettings.SyncDataclass gmailContactSD = new SyncSettings.SyncDataclass(this.syncMode, "contacts", contactUrl);
                        settings.addDataclass(gmailContactSD);
                    } else {
                        contactUrl = !this.filteringOn?"CONTACTS":"CON";
                        SyncSettings.SyncDataclass contactSD = new SyncSettings.SyncDataclass(this.syncMode, "contacts", contactUrl);
                        settings.addDataclass(contactSD);
                    }
                }

                if((this.dataClasses & 2) != 0) {
                    // Filtering wins and gives "CAL"; otherwise the URL depends on the tasks bit,
                    // e.g. dataClasses 3 gives "CALENDAR_ONLY" and 7 gives "CALENDAR".
                    String calendarUrl = this.filteringOn?"CAL":((this.dataClasses & 4) == 0?"CALENDAR_ONLY":"CALENDAR");
                    SyncSettings.SyncDataclass calSD = new SyncSettings.SyncDataclass(this.syncMode, "calendar", calendarUrl);
                    settings.addDataclass(calSD);
                }

                if((this.dataClasses & 4) != 0) {
                    String tasksUrl = "TASKS";
                    SyncSettings.SyncDataclass tasksSD = new SyncSettings.SyncDataclass(this.syncMode, "tasks", tasksUrl);
                    settings.addDataclass(tasksSD);
                }

                settings.setLogLevel(2);
                settings.setContentType("application/vnd.syncml+wbxml");
                settings.setSessionTimeout(180);
                // prepare() runs after every setting and dataclass has been added to the settings.
                settings.prepare();
                ClientCore client = new ClientCoreImpl(config, settings, calendarAccount);

                // The caller's listener comes from the "syncProgressListener" property and is
                // wrapped so a cancel event can stop this attempt.
                ProgressListener progressListener = (ProgressListener)event.getProperty("syncProgressListener");
                this.progressInterrupter = new SyncManager$ProgressListnerInterrupter(this, progressListener);
                client.setProgressListener(this.progressInterrupter);
                // Marks the sync as in progress with 102 before it starts; the assignment after the loop always
                // overwrites it with the real result code.
                if(this.lastSyncError == 0) {
                    this.lastSyncError = 102;
                }

                result = client.startSync(calendarAccount);
                ++this.attemptCount;
            } while(result.getResultCode() == 11 && this.attemptCount <= 1);

            // Only the final attempt's code is kept; it goes into the reported sync state and into
            // smSyncBoxUrl via the result message.
            this.lastSyncError = result.getResultCode();
            this.syncBoxUrl = result.getMessage();
            log.debug(logTag, "SyncManager|SYNC: execute result code %d", new Object[]{Integer.valueOf(result.getResultCode())});
            // Codes 0 and 20 fall out of the switch into the success report below; every other
            // code returns after sending a failure or cancellation response.
            switch(result.getResultCode()) {
            case 0:
                break;
            case 1:
                log.debug(logTag, "SyncManager|SYNC: sync cancelled");
                // Cancellation is reported with priority 2 and the full sync state rather than an
                // error table.
                sendEventResult(event, 2, this.buildSyncState());
                return;
            case 2:
            case 17:
                // Codes 2 and 17 are reported as an account failure carrying the calendar account
                // name.
                sendAccountFailure(event, 25, result.getException().getMessage(), calendarAccount);
                return;
            case 3:
                F1Exception syncException = result.getException();
                String errMsg = syncException.getMessage();
                int errCode = syncException.getExceptionDetail();
                // Keeps the client exception's detail code inside the service exception, which
                // plain failure results do not.
                Exception ex = new SyncplatformServiceException(5, errMsg, errCode, syncException);
                sendEventResult(event, 3, this.buildErrorParams(5, ex));
                return;
            case 5:
                this.setFailEventResult(event, 7, result.getException().getMessage());
                return;
            case 7:
                this.setFailEventResult(event, 10, result.getException().getMessage());
                return;
            case 8:
            case 16:
                this.setFailEventResult(event, 8, result.getException().getMessage());
                return;
            case 11:
                sendAccountFailure(event, 25, result.getException().getMessage(), calendarAccount);
                return;
            case 12:
                this.setFailEventResult(event, 13, result.getException().getMessage());
                return;
            case 18:
                this.setFailEventResult(event, 31, result.getException().getMessage());
                return;
            case 19:
            	log.info(logTag, "SyncManager.setRetryInterval");
                // A manual full sync only skips the alarm; it still gets the failure response
                // below.
                if (event.getProperties().containsKey("FORCEFULL_SYNC")
                		&& ((Boolean)event.getProperties().get("FORCEFULL_SYNC")).booleanValue())
                {
               		log.info(logTag, "Manual Sync Not going to retry");                		
                }
                else
                {
               		Object oRetryAfter = ((HttpException)result.getException()).getHeader(
               				"Retry-After".toLowerCase());
               		
               		log.info(logTag, "SyncManager.setRetryInterval, value=" + oRetryAfter + "," + oRetryAfter.getClass());
               		if (oRetryAfter instanceof Date) 
               		{
               			Date theDate = (Date)oRetryAfter;
               			// Retry-After as a date is turned into a delay from now; a date in the
               			// past schedules nothing.
               			long delay = theDate.getTime() - System.currentTimeMillis();
               			if (delay > 0)
               			{
               				log.info(logTag, "SyncManager.setRetryInterval, setting Alarm, 1=" + delay);
               				long theRetryTime = System.currentTimeMillis() + delay;
               				AlarmEvent alarmEvent = new AlarmEvent(theRetryTime, 0, calendarAccount);
               				scheduleRetryAlarm(alarmEvent, calendarAccount);
               				// Rounded up to whole minutes, e.g. a delay of 90000 ms gives 1.5 and
               				// then 2.
               				retryAfterMinutes = (int)Math.ceil((float)delay/1000/60);
               			}
               		} 
               		else 
               		{
               			// Retry-After given in seconds
               			String strRetryAfter = (String)oRetryAfter;
               			try
               			{
               				int delay = Integer.parseInt(strRetryAfter);
               				if (delay > 0) 
               				{
               					log.info(logTag, "SyncManager.setRetryInterval, setting Alarm, 2:" + delay);
               					// A header of "90" schedules the alarm 90 seconds ahead and
               					// records ceil(90 / 60) = 2 minutes.
               					long theRetryTime = System.currentTimeMillis() + (delay * 1000);
               					AlarmEvent alarmEvent = new AlarmEvent(theRetryTime, 0, calendarAccount);
               					scheduleRetryAlarm(alarmEvent, calendarAccount);
               					retryAfterMinutes = (int)Math.ceil((float)delay/60);
               				}
               			}
               			catch (NumberFormatException e)
               			{
               				// A non-numeric value leaves retryAfterMinutes unchanged, so no retry
               				// is marked.
               				e.printStackTrace();
               			}
               		}
                }	
                // buildErrorParams resets retryAfterMinutes, so remember it first
                boolean retryScheduled = retryAfterMinutes > 0;
                this.setFailEventResult(event, 29, result.getException().getMessage());
                if (retryScheduled) {
					// setFailEventResult has just attached the response as the parent, so the flag
					// lands on that response.
					event.getParent().getProperties().put("failure.retry", Boolean.TRUE);
				}
                return;
            case 20:
                String location = null;
                ProgressListener progressListener = (ProgressListener)event.getAttachment();
                Hashtable<String, Object> events = new Hashtable<>();
                HttpException httpEx = (HttpException)result.getException();
                Object oRedirectTo = httpEx.getHeader("Location".toLowerCase());
                location = oRedirectTo.toString();
                if(location != null){
                    // A Location such as "X?e=tablet&d=y" is cut to "X" before it is stored as the
                    // new connection URL.
                    int tabletQueryIndex = location.indexOf("?e=tablet");
                    if(tabletQueryIndex != -1){
                        location = location.substring(0, tabletQueryIndex);
                    }
                }
                events.put("sm_connection_url", location);
                // The new URL is applied through an applySettings event that carries the request's
                // attachment as its progress listener.
                Event applySettings = new Event("sp/action/applySettings", null, events, progressListener);
                this.fContext.sendEvent(applySettings);
                applySettings.getParent();
            	break;
            case 21:
                this.setFailEventResult(event, 426, result.getException().getMessage());
                return;
            case 22:
                this.setFailEventResult(event, 430, result.getException().getMessage());
                return;
            case 23: {
                // The revoke time header is passed on unchanged under GOOGLE_RETRY_AFTER_TIME in a
                // code 45 result, with no exception entry.
                Object revokeTime = ((HttpException)result.getException()).getHeader("F1Message.SyncRevokeTime");
                F1Exception revokeException = result.getException();
                String strErrorMessage = revokeException.getMessage();
                int iExceptionDetail = revokeException.getExceptionDetail();
                Exception serviceException = new SyncplatformServiceException(45, strErrorMessage, iExceptionDetail, revokeException);
                Hashtable<String, Object> errorParams = this.buildResultParams(45);
                errorParams.put("GOOGLE_RETRY_AFTER_TIME", revokeTime);
                sendEventResult(event, 3, errorParams);
                
                return;
            }
            case 433:
            	this.setFailEventResult(event, 433, result.getException().getMessage());
            	return;
            case 434:
            	this.setFailEventResult(event, 434, result.getException().getMessage());
            	return;
            default:
            	String msg;
                // Unlisted codes are reported as 11, using the exception's message or else a
                // message that names the result code.
                if(result.getException() != null)
                {
                    msg = result.getException().getMessage();
                } else
                {
                    msg = "Sync process failed, error code: " + result.getResultCode();
                }
                this.setFailEventResult(event, 11, msg);
                return;
            }
            log.debug(logTag, "SyncManager|SYNC: sync success");
            // The reported state shows mode 200 after a success, whatever mode this run used.
            this.syncMode = 200;
            sendEventResult(event, 0, this.buildSyncState());
            return;
        } else {
            // sync is disabled: schedule a retry unless this is a forced full sync
			boolean isManualSync = false;

            // A missing FORCEFULL_SYNC key counts as a scheduled sync.
            if (event.getProperties().containsKey("FORCEFULL_SYNC")) {
				isManualSync = ((Boolean) event.getProperties().get("FORCEFULL_SYNC")).booleanValue();
			}

			if (!isManualSync) {
				// 10 minutes from now
				long theRetryTime = System.currentTimeMillis() + 600000L;
				AlarmEvent alarmEvent = new AlarmEvent(theRetryTime, 0, calendarAccount);
				scheduleRetryAlarm(alarmEvent, calendarAccount);
			}

			// The empty message becomes "no error message" in setFailEventResult. The retry mark
			// is set even when no alarm was scheduled.
			this.setFailEventResult(event, 32, "");
            event.getParent().getProperties().put("failure.retry", Boolean.TRUE);
        }

    }

    /**
     * Does nothing when the alarm service is not registered. Otherwise it removes any equal alarm
     * for the account before adding the new one and stores its time under
     * RetryHandler/registeredAlarmTime with NeedRetry set.
     */
    private void scheduleRetryAlarm(AlarmEvent alarmEvent, String accountName)
	{
		AlarmManager alarmManager = (AlarmManager)fContext.getService(AlarmManager.class.getName());
		if(alarmManager != null && alarmEvent != null) {
		    fPreferences.putBoolean("NeedRetry", true);
            alarmManager.removeAlarm(accountName, alarmEvent);

			fPreferences.putLong("RetryHandler/registeredAlarmTime",
					alarmEvent.getDate().getTime());
			alarmManager.addAlarm(accountName, alarmEvent);
		}
	}


    /**
     * Blank or whitespace-only messages such as "   " are replaced before the failure is sent with
     * priority 3 and an error table built for errorCode.
     */
    private void setFailEventResult(Event parent, int errorCode, String errorMessage) {
        if(errorMessage == null || errorMessage.trim().length() == 0) {
            errorMessage = "no error message";
        }

        log.info(logTag, "SyncManager|SYNC: setFailEventResult errorMessage= %s, ErrorCodes code:%d", new Object[]{errorMessage, Integer.valueOf(errorCode)});
        sendEventResult(parent, 3, this.buildErrorParams(errorCode, new SyncplatformServiceException(errorCode, errorMessage)));
    }

    /**
     * Always reports result code 25 together with the account name. Unlike buildResultParams it
     * never adds smSyncBoxUrl, and only a null message is replaced.
     */
    private void sendAccountFailure(Event parent, int errorCode, String errorMessage, String accountName) {
        String em = errorMessage;
        if(errorMessage == null) {
            em = "no error message";
        }

        Exception ex = new SyncplatformServiceException(25, em);
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("id", this.requestId);
        result.put("resultCode", 25);
        result.put("accountName", accountName);
        result.put("exception", ex);
        sendEventResult(parent, 3, result);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference reference) {
        String accountName;
		// Without an accountName property the stored phone number is used as the account for
		// reading the last sync time.
		if (event.getProperties() != null
				&& event.getProperties().containsKey(
						"accountName")) {
			accountName = (String) event.getProperties().get("accountName");
		} else {
			accountName = this.fPreferences.getString("phoneNumber", "");
		}

        boolean contactPicFlagEnabled;
        // the id marks the result of this request
        Object id = event.getProperty("id");
        // A request without an id still gets a unique object, so its response carries a non-null
        // "id".
        this.requestId = id != null? id: new Object();
        if(SyncManager.requestAction.equals(event.getName())) {
        	long lastSyncTime;
			// The context property must be present here, since equals is called on it directly.
			contactPicFlagEnabled = fContext.getProperty("is_contact_picture_enabled").equals("true");
			boolean isSyncIntervalElapsed;
			// A stored time of 0 means no sync was recorded and counts as elapsed.
			lastSyncTime = readLongFromAccountsPrefs("SyncHandler/lastSyncTime", 0L, accountName);
			if(lastSyncTime == 0L)
			{
				isSyncIntervalElapsed = true;
			}
			else
			{
				Calendar currentCal = Calendar.getInstance();
				// Whole hours by integer division, so 23 h 59 min gives 23 and the check fails
				// until 24 full hours pass.
				long diffHrs = (currentCal.getTimeInMillis() - lastSyncTime)/1000/60/60;
				log.debug(logTag, "syn time diffHrs " + diffHrs);
				isSyncIntervalElapsed = diffHrs >= 24 ? true : false;
			}
			log.debug(logTag, " isPicFlagEnabled " + contactPicFlagEnabled + " isSyncIntervalElapsed " + isSyncIntervalElapsed );
			if(contactPicFlagEnabled && isSyncIntervalElapsed) // AND with 24 hrs condition
			{
									
				boolean contactPicSyncDisabled;
				boolean existingFlag;				
				
				String theAccountName = (String)event.getProperties().get("accountName");
				Event ewsg = new Event("sp/action/wsg/getEndpoints", null, event.getProperties(), null);
				this.fContext.sendEvent(ewsg);
			// Priority 0 on the endpoints response marks success; only then is the flag read from
			// it and stored.
			if(ewsg.getParent() != null && ewsg.getParent().getPriority() == 0){
				log.debug(logTag, "checkWsgPictureFlag WSGCall success");				
				existingFlag = this.fPreferences.getBoolean("contactpicturesyncdisabled", false);
				contactPicSyncDisabled = ((Boolean)ewsg.getParent().getProperty("contactpicturesyncdisabled")).booleanValue();
				this.fPreferences.putBoolean("contactpicturesyncdisabled", contactPicSyncDisabled);
				log.debug(logTag, " contactPicSyncDisabled " + contactPicSyncDisabled + " existingFlag " + existingFlag );
				
				// a changed flag forces a full sync with device info
				if(existingFlag != contactPicSyncDisabled)
				{
					this.fPreferences.putBoolean("contactpicturesyncdisabled", contactPicSyncDisabled);
					this.fPreferences.putInt("smSyncMode", 201);
					this.fPreferences.putBoolean("smForceSendDevinfo", true);
					this.writeIntoAccountsPrefs("smSyncMode", 201, theAccountName);
					((MappingProcessor2)fContext.getService(MappingProcessor2.class.getName())).forceInit(this.fContext);
				}
				
			}else if(ewsg.getParent() != null){
				ewsg.getParent().getPriority();
			}				
		}
            // Runs for every request event, whether or not the picture check happened.
            this.performSync(event);
        } else if(SyncManager.cancelAction.equals(event.getName()) && this.progressInterrupter != null) {
            this.progressInterrupter.cancel();
        }
    }

    /**
     * The event property takes precedence over the stored preference of the same name, and the
     * result is null when neither exists.
     */
    private String getStringParam(Event event, String name) {
        String value = (String)event.getProperty(name);
        if(value == null) {
            value = this.fPreferences.getString(name, (String)null);
        }

        return value;
    }

    /**
     * The response is delivered by setting it as the request's parent, with the request's
     * attachment carried over, so callers read it through getParent().
     */
    private static void sendEventResult(Event parent, int priority, Hashtable<String, Object> result) {
        Event event = new Event(responseAction, null, result, priority, parent.getAttachment());
        parent.setParent(event);
    }

    /**
     * Reports the settings used by the last run together with the final result code and sync box
     * URL.
     */
    private Hashtable<String, Object> buildSyncState() {
        Hashtable<String, Object> ht = new Hashtable<>();
        ht.put("id", this.requestId);
        ht.put("smSyncInitiatorID", Integer.valueOf(this.initiatorId));
        ht.put("smConflictRes", Integer.valueOf(this.conflictResolution));
        ht.put("smDataClasses", Integer.valueOf(this.dataClasses));
        ht.put("smLastSyncError", Integer.valueOf(this.lastSyncError));
        ht.put("smSyncMode", Integer.valueOf(this.syncMode));
        ht.put("smSyncBoxUrl", this.syncBoxUrl);
        return ht;
    }

    private Hashtable<String, Object> buildResultParams(int resultCode) {
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("id", this.requestId);
        result.put("resultCode", Integer.valueOf(resultCode));
        // The sync box URL is only added when the last result carried one.
        if(this.syncBoxUrl != null) {
            result.put("smSyncBoxUrl", this.syncBoxUrl);
        }

        return result;
    }

    private Hashtable<String, Object> buildErrorParams(int errorCode, Exception ex) {
        Hashtable<String, Object> result = this.buildResultParams(errorCode);
        result.put("exception", ex);
        // Attaches the retry delay once and clears it, so a later error on this instance does not
        // report a stale delay.
        if (retryAfterMinutes > 0) {
			result.put("RETRY_AFTER_TIME", retryAfterMinutes);
			retryAfterMinutes = 0;
		}
        return result;
    }
}

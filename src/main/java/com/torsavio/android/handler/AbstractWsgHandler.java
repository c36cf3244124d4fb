/*
 * A handler base for work done by the WSG service. Cancel events are forwarded as
 * WsgService.ACTION_CANCEL, and all other events go through AbstractHandler. The operation helpers
 * send a request, pass its result event on to the request event, and return that event's
 * "results_0" property. Small helpers check strings and results, read device flags and save tokens
 * per account.
 */
package com.torsavio.android.handler;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.wsgModel.Tokens;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.HashMap;
import java.util.Hashtable;

public abstract class AbstractWsgHandler extends AbstractHandler implements Params
{
    private static final String STRING_TRUE = "true";

    public AbstractWsgHandler(String responseTopic)
    {
        super(responseTopic);
    }

    @Override
    public void handleEvent(final Event event, final ServiceReference ref)
    {
        // Cancel requests skip the base error handling and result attachment.
        if ("sp/action/cancel".equals(event.getName()))
        {
            fContext.sendEvent(new Event(WsgService.ACTION_CANCEL, null, null, event.getAttachment()));
        }
        else
        {
            super.handleEvent(event, ref);
        }
    }

    protected final Object runWsgOperationForResult(final Event aRequestEvent, final int aOperationType)
    {
        // Uses the request's own properties as the operation payload.
        return runWsgOperationForResult(aRequestEvent, aOperationType, aRequestEvent.getProperties());
    }

    protected final Object runWsgOperationForResult(final Event aRequestEvent, final int aOperationType, final Hashtable<String, Object> aProperties)
    {
        Event wsgEvent = new Event(WsgService.ACTION_REQUEST, aOperationType, aProperties, aRequestEvent.getAttachment());
        fContext.sendEvent(wsgEvent);
        // Passes the WSG result event on, so the base finally block renames it instead of creating
        // a new one.
        aRequestEvent.setParent(wsgEvent.getParent());
        return wsgEvent.getParent().getProperty("results_0");
    }

    // util methods
    public boolean checkForNullandLength(String aStrValue)
    {
        return (aStrValue != null && aStrValue.length() > 0);
    }

    /**
     * True only if every argument is non-null and non-empty: ("a", "") gives false, while an empty
     * argument list gives true.
     */
    public boolean checkForNullandLength(String... aStrValue)
    {
        boolean isNotNullAndLength = false;
        for(String iterateStrValue : aStrValue) {
            if(!checkForNullandLength(iterateStrValue)) {
                return isNotNullAndLength;
            }
        }
        return isNotNullAndLength = true;
    }

    protected void checkWsgResultNotNull(final Object result) throws SyncplatformServiceException {
        if (result == null) {
            // handleEvent turns this into resultCode 2 on the failure result.
            throw new SyncplatformServiceException(2, "WSG result Hashtable is missing");
        }
    }

    public boolean isDeviceTabletType()
    {
        return fPreferences.getBoolean("device_tablet_type", false);
    }

    public boolean shouldTheGoogleEndPointBeCreated()
    {
        // Throws NullPointerException if the property is unset; only the exact string "true"
        // counts as enabled.
        return fContext.getProperty("is_google_contact_enabled").equals(STRING_TRUE);
    }

    public boolean isTheEventSuccessFull(Event aEvent) {
        // Priority 0 means success; handleException sets 3 on failure.
        return aEvent.getPriority() == 0;
    }

    public boolean isTheSubEventSuccessFull(Event aEvent) {
        // Checks the result event attached as the parent, which must be non-null.
        return aEvent.getParent().getPriority() == 0;
    }

    /**
     * Only non-null tokens are written, so absent ones keep their stored values; all are saved in
     * one batch.
     */
    public void updateSessionPreferencesWithTokens(Tokens tokens, String accountName) {
        HashMap<String, String> prefs = new HashMap<String, String>();
        if(tokens.getNabToken() != null) {
            prefs.put("nabToken", tokens.getNabToken());
        }
        if(tokens.getDvToken() != null) {
            prefs.put("dvToken", tokens.getDvToken());
        }
        if(tokens.getRefreshToken() != null) {
            prefs.put("refreshToken", tokens.getRefreshToken());
        }
        writeIntoAccountPrefs(prefs, accountName);
    }
}

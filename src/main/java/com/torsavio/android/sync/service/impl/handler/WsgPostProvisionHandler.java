/*
 * Finishes provisioning for an account and stores the resulting device settings. When the event
 * carries an account name, it copies lcid and the phone number into the ch_prefs preferences. For
 * a provisioning event that lacks a stored dvToken or refreshToken, it sends a synchronous
 * sp/action/getTokens event, and the outcome is read back from that event's parent. For
 * provisioning and update-endpoints events, it then writes the phone number, the contacts
 * dataclass settings, app.state and the account mapping through ContentProviderUtils.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class WsgPostProvisionHandler
extends AbstractHandler
implements Params
{
    public WsgPostProvisionHandler()
    {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceref)
        throws SyncplatformServiceException
    {
        // Preference copying and token fetching run only when the event carries an account name;
        // the settings block below still runs without one, using an empty account name.
        if(event.getProperties().containsKey("accountName"))
        {
            String accountName = (String)event.getProperty("accountName");
            SharedPreferences.Editor editor = ((Context)fContext.getService(Context.class.getName())).getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
            String lcid = readFromAccountsPrefs("lcid", accountName);
            // An empty stored lcid leaves any earlier lcid in ch_prefs untouched, while
            // phoneNumber is overwritten with the account name on every pass through this branch.
            if(lcid.length() > 0)
                editor.putString("lcid", readFromAccountsPrefs("lcid", accountName));
            editor.putString("phoneNumber", accountName);
            editor.commit();
            // Tokens are requested only for a provisioning event where either stored token is
            // empty; an update-endpoints event never reaches this branch.
            if("sp/action/wsgProvision".equals(event.getName()) && (readFromAccountsPrefs("dvToken", accountName).equals("") || readFromAccountsPrefs("refreshToken", accountName).equals("")))
            {
                // Credentials are set on the event only when both are non-empty, and they reach
                // the token request through the properties passed to its constructor below.
                if(readFromAccountsPrefs("loginUsername", accountName).length() > 0 && readFromAccountsPrefs("loginPassword", accountName).length() > 0)
                {
                    event.setProperty("loginUsername", readFromAccountsPrefs("loginUsername", accountName));
                    event.setProperty("loginPassword", readFromAccountsPrefs("loginPassword", accountName));
                }
                Event tokensEvent = new Event("sp/action/getTokens", null, event.getProperties(), event.getAttachment());
                fContext.sendEvent(tokensEvent);
                // The token request's outcome sits on its parent: priority 0 counts as success,
                // and only then is dvAccountStatusCode copied up to this event's parent.
                if(tokensEvent.getParent().getPriority() == 0)
                {
                    if(tokensEvent.getParent().getProperty("dvAccountStatusCode") != null)
                        event.getParent().getProperties().put("dvAccountStatusCode", tokensEvent.getParent().getProperty("dvAccountStatusCode"));
                }
                else
                {
                    // Any other priority aborts the handler with the reported resultCode; if the
                    // parent has no properties, execution falls through to the settings block.
                    Hashtable hashtable = tokensEvent.getParent().getProperties();
                    if(hashtable != null)
                    {
                        int resultCode = ((Integer)hashtable.get("resultCode")).intValue();
                        throw new SyncplatformServiceException(resultCode);
                    }
                }
            }
        }
        if("sp/action/wsgProvision".equals(event.getName()) || "sp/action/wsg/updateEndpoints".equals(event.getName()))
        {
            ContentResolver contentresolver = ((Context)fContext.getService(Context.class.getName())).getContentResolver();
            // The phone number is read from fPreferences rather than through the editor above; a
            // null value makes createOrUpdateSetting write nothing.
            updateSettings(contentresolver, "device.phone.number", fPreferences.getString("phoneNumber", (String)null));
            String syncUrl = fPreferences.getString("wsg_connection_url", (String)null);
            String accountName = getAccountName(event);
            String scheduleRule = getSyncScheduleRule(accountName);
            updateDataClassSettings(contentresolver, scheduleRule, syncUrl, accountName);
            // A value of 1 is what ContentProviderUtils.isCloudAppProvisioned reads as
            // provisioned.
            updateSettings(contentresolver, "app.state", Integer.valueOf(1));
            updateMappingTableWithDeviceDetails(accountName, contentresolver);
        }
    }

    private void updateMappingTableWithDeviceDetails(String accountName, ContentResolver contentresolver)
    {
        String phoneNumber = fContext.getProperty("phoneNumber");
        // isNative is true only when the context's phoneNumber property equals the account name
        // ignoring case; a null property gives false.
        ContentProviderUtils.createOrUpdateMappings(contentresolver, accountName, readFromAccountsPrefs("userName", accountName), readFromAccountsPrefs("deviceUserName", accountName), phoneNumber != null && phoneNumber.equalsIgnoreCase(accountName));
    }

    private String getAccountName(Event event)
    {
        return event.getProperty("accountName") != null ? (String)event.getProperty("accountName") : "";
    }

    private String getSyncScheduleRule(String accountName)
    {
        String scheduleRule = readFromAccountsPrefs("scheduleRule", accountName);
        String rule;
        // An empty stored rule falls back to the fixed default D1 0000.
        if(scheduleRule.equals(""))
            rule = "D1 0000";
        else
            rule = scheduleRule;
        return rule;
    }

    private void updateDataClassSettings(ContentResolver contentresolver, String scheduleRule, String syncUrl, String accountName)
    {
        // Contacts is the only dataclass configured here, always enabled and with automatic sync
        // on.
        ContentProviderUtils.createOrUpdateDataclassSettings(contentresolver, "contacts", true, true, scheduleRule, syncUrl, accountName);
    }

    private void updateSettings(ContentResolver contentresolver, String name, Object value)
    {
        ContentProviderUtils.createOrUpdateSetting(contentresolver, name, value);
    }
}

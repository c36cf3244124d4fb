/*
 * Checks and completes the apply-dataclass-settings action in two stages, picked by comparing the
 * service reference name with the two stage constants. In the pre-apply stage it sends an
 * "sp/action/getAccounts" event and reads the account list from that event's parent straight after
 * sending it. If the event's account name is not in the list, it is replaced by the value stored
 * under it in the preferences, both locally and in the event's properties. The stage then requires
 * contacts dataclass settings with a sync schedule rule. In the post-apply stage the contacts
 * dirty flag is reset.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.provider.Dataclasses$DataclassSettings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;
import java.util.Vector;

public class AndroidApplySettingsHandler extends AbstractHandler implements Params {
    /**
     * A stage name is the full class name followed by a suffix such as "/pre_apply"; any other
     * reference name makes handleEventInternal do nothing.
     */
    public static final String STAGE_PRE_APPLY = AndroidApplySettingsHandler.class.getName() + "/pre_apply";
    public static final String STAGE_POST_APPLY = AndroidApplySettingsHandler.class.getName() + "/post_apply";
    public AndroidApplySettingsHandler() {
        super("sp/action/dataclassSettings/complete");
    }
    @Override
    public void handleEventInternal(Event event,  ServiceReference ref) throws SyncplatformServiceException {
        if (STAGE_PRE_APPLY.equals(ref.getName())) {
            if ("sp/action/applyDataclassSettings".equals(event.getName())) {
                ContentResolver contentResolver = getAndroidContext().getContentResolver();
                String accountName = (String) event.getProperty("accountName");
                Event getAccountsEvent = new Event("sp/action/getAccounts", null,
                        null, event.getAttachment());
                // The reply is read from the parent right after sendEvent, so the getAccounts
                // handler has to set that parent during the send.
                fContext.sendEvent(getAccountsEvent);
                Vector vRetrievedAccounts = (Vector) getAccountsEvent.getParent()
                        .getProperty("getAccountResult");
                boolean validaccountName = false;
                if (vRetrievedAccounts != null) {
                    for (int i = 0; i < vRetrievedAccounts.size(); i++) {
                        // Matching uses equals, so it is exact and case-sensitive; a null
                        // accountName never matches and goes on to the preferences lookup.
                        if (vRetrievedAccounts.elementAt(i).equals(accountName)) {
                            validaccountName = true;
                            break;
                        }
                    }
                }
                if (validaccountName == false) {
                    // The account name is not a known account; look up the account name stored for it in the preferences
                    String MSISDN = fPreferences.getString(accountName, null);
                    if (MSISDN == null) {
                        // Error code 1 stops the apply when the name is neither a known account
                        // nor has a stored mapping.
                        throw new SyncplatformServiceException(1);
                    } else {
                        Hashtable<String, Object> properties = event.getProperties();
                        // Without a property table only the local name changes, and the event
                        // keeps its original accountName.
                        if (properties != null) {
                            if (properties.containsKey("accountName")) {
                                properties.remove("accountName");
                            }
                            properties.put("accountName", MSISDN);
                            event.setProperties(properties);
                        }
                        accountName = MSISDN;
                    }
                }
                // The lookup uses the resolved name, which is the mapped value when the name was
                // replaced above.
                Dataclasses$DataclassSettings contactsDataclass = Dataclasses$DataclassSettings.getByDataclassName(accountName, contentResolver, "contacts");
    
                // Error code 11 is raised both when no contacts row exists and when that row has
                // no schedule rule.
                if ((contactsDataclass == null) || (contactsDataclass.getSyncScheduleRule() == null)) {
                    throw new SyncplatformServiceException(11, "dataclass contacts settings missing ");
                }
            }
        }
        else if (STAGE_POST_APPLY.equals(ref.getName())) {
            if ("sp/action/applyDataclassSettings".equals(event.getName())) {
                ContentResolver contentResolver = getAndroidContext().getContentResolver();
                // Reset dataclass dirty flag
                ContentProviderUtils.resetDataclassDirtyFlag(contentResolver, "contacts");
            }
        }
    }

    /**
     * The Context is fetched from the bundle context on each call instead of being kept in a
     * field.
     */
    private Context getAndroidContext() {
        return (Context) fContext.getService(Context.class.getName());
    }
}

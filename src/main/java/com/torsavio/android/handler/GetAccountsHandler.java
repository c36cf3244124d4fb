/*
 * Collects distinct, non-empty account names from the account_name column of the dataclass
 * settings provider, then appends the session phone number. The list is returned in a result event
 * set as the event's parent.
 */
package com.torsavio.android.handler;

import android.content.Context;
import android.database.Cursor;

import com.torsavio.android.sync.provider.Dataclasses$DataclassSettings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Answers "sp/action/getAccounts" with the accounts the engine syncs: those that have dataclass
 * settings, and the session's phone number. The list goes in the result property
 * "getAccountResult".
 */
public class GetAccountsHandler extends AbstractHandler {

    public GetAccountsHandler() {
        super("sp/action/getAccounts/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference reference) {
        if ("sp/action/getAccounts".equals(event.getName())) {
            Vector<String> accounts = new Vector<String>();
            Context context = (Context) fContext.getService(Context.class.getName());
            Cursor cursor = context.getContentResolver().query(Dataclasses$DataclassSettings.CONTENT_URI,
                    new String[] { "account_name" }, null, null, null);
            // A null cursor only leaves the list empty; the phone number may still be added.
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String accountName = cursor.getString(0);
                        // The Vector keeps first-seen order: rows "a", "a", "" and a phone number
                        // "b" give [a, b].
                        if (accountName != null && accountName.length() > 0 && !accounts.contains(accountName)) {
                            accounts.addElement(accountName);
                        }
                    }
                } finally {
                    // Closed in finally, so a failing row read still releases the cursor.
                    cursor.close();
                }
            }
            String phoneNumber = fPreferences.getString("phoneNumber", null);
            if (phoneNumber != null && phoneNumber.length() > 0 && !accounts.contains(phoneNumber)) {
                accounts.addElement(phoneNumber);
            }
            Hashtable<String, Object> properties = new Hashtable<String, Object>();
            properties.put("getAccountResult", accounts);
            // Only events named getAccounts get this result; others are left without a parent set
            // here.
            event.setParent(new Event(null, null, properties, 0, event.getAttachment()));
        }
    }
}

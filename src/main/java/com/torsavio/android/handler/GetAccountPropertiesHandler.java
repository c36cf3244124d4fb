/*
 * Fetches account properties through operation 33 for the sp/action/getAccountProperties event
 * and, when a result comes back, saves it in the Treasure document store under account_properties
 * and puts it on the parent event. It then reads the stored object back to find an alert level;
 * when none is found, the client_status_code in the ch_prefs preferences is set to 103, but only
 * while it is still at its default of 0. Any other event name is ignored.
 */
package com.torsavio.android.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.SimpleDb.Treasure;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class GetAccountPropertiesHandler extends
		AbstractWsgHandler {

    private static final String TAG = UpdatesCheckHandler.class.getSimpleName();

	public GetAccountPropertiesHandler() {
		super(null);
	}
	
	@Override
    protected void handleEventInternal(Event event,
			ServiceReference reference) {
		if (event.getName().equals("sp/action/getAccountProperties")) {
            AccountProperties accountProperties = (AccountProperties) runWsgOperationForResult(event, 33);
            if (accountProperties != null){
                Treasure
                        .getDocumentStore(androidContext, null)
                        .putObject(
                        "account_properties",
                        accountProperties);
                event.getParent().getProperties().put("account_properties", accountProperties);

                // Set up the alert merge status
                log.info(TAG, "calling setupAlertMergeStatus: ");
                // -1 means no alert level was found. It stays -1 when the stored object or its
                // alert is null, and an alert level that is itself -1 is handled the same way.
                int alertMergeStatus = -1;
                AccountProperties storedProperties = Treasure
                        .getDocumentStore(
                                androidContext, null)
                        .getObject(
                                "account_properties",
                                AccountProperties.class);
                // Reads back the object just written instead of using accountProperties directly,
                // so the alert level comes from whatever the store returns.
                if (storedProperties != null
                        && storedProperties
                        .getAlert() != null) {
                    alertMergeStatus = storedProperties
                            .getAlert()
                            .getAlertLevel();
                }
                if (alertMergeStatus == -1) {
                    SharedPreferences preferences = androidContext
                            .getSharedPreferences(
                                    "ch_prefs",
                                    Context.MODE_PRIVATE);
                    final int clienStatusCode = preferences
                            .getInt("client_status_code",
                                    0);
                    log.info(TAG,
                            "Inside  setupAlertMergeStatus clientStatusCode : "
                                    + clienStatusCode);

                    // A code already set to anything but 0 is left unchanged. commit writes the
                    // new value synchronously before the method returns.
                    if (clienStatusCode == 0) {
                        // this means that it is yet to be updated
                        SharedPreferences.Editor editor = preferences
                                .edit();
                        editor.putInt(
                                "client_status_code",
                                103);
                        editor.commit();
                    }
                    }
            }
        }
	}
	
}

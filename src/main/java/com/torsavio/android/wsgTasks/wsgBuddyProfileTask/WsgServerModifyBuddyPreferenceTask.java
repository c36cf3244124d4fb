/*
 * Sends a PUT to the account's prefs path whose XML body sets the enable.buddy.sync attribute to
 * "1" or "0". The value is taken from the "buddystatus" param.
 */
package com.torsavio.android.wsgTasks.wsgBuddyProfileTask;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;

import java.util.Hashtable;

public class WsgServerModifyBuddyPreferenceTask extends WsgServerAbstractTask {
    private String logTag = "WsgServerModifyBuddyPreferenceTask";

    public WsgServerModifyBuddyPreferenceTask(WsgService service, WsgServerManager manager,
                                              Hashtable<String, Object> params) {
        super(service, manager, params);
    }

    @Override
    public final void addHeaders() {
        // The param must hold a String. A null value throws NullPointerException at the
        // equalsIgnoreCase call below.
        final String buddystatus = (String)super.getParam("buddystatus");
        String buddyEnableStatus = "0";

        String status = buddystatus;
        // "on" in any letter case, such as "ON", gives "1". Any other text, including "off" or "",
        // leaves the default "0".
        if (status.equalsIgnoreCase("on")) {
            buddyEnableStatus ="1";
         }
        StringBuilder modifyBuddyPreference = new StringBuilder();
        // The attribute value can only be "0" or "1", so it is inserted without escaping. The
        // finished document is appended to requestBody.
        modifyBuddyPreference.append("<f1:preferences-operations xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 PreferencesOperationsRequest.xsd\" ")
                             .append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> ")
                             .append("<f1:MODIFY>").append("<f1:attribute name=\"enable.buddy.sync\"")
                             .append(" value=\"").append(buddyEnableStatus).append("\"/>")
                             .append("</f1:MODIFY></f1:preferences-operations>");

        super.requestBody.append(modifyBuddyPreference.toString());
    }

    @Override
    public final void buildRequest() {
        prepareRequest("PUT", "/wsg/public/nab/v1/" + accountName + "/prefs");
    }
}

/*
 * Sends a PUT to the account's buddies path whose XML body lists buddy changes. addHeaders reads
 * the BuddyUsers object stored under the "buddiesmap" param and writes one buddie element per
 * user. It wraps them in a buddies-modify-operations MODIFY element, which is appended to the
 * inherited requestBody.
 */
package com.torsavio.android.wsgTasks.wsgBuddyProfileTask;

import android.text.TextUtils;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.wsgModel.buddyProfile.BuddyUser;
import com.torsavio.android.wsgModel.buddyProfile.BuddyUsers;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;

import java.util.Hashtable;

public class WsgServerModifyBuddiesTask extends WsgServerAbstractTask {

    public WsgServerModifyBuddiesTask(WsgService service,WsgServerManager manager, Hashtable<String, Object> params){
        super(service, manager, params);
    }

    @Override
    public final void addHeaders() {
        // The param must hold a BuddyUsers; any other type makes this cast throw
        // ClassCastException.
        final BuddyUsers buddyUsers = (BuddyUsers)super.getParam("buddiesmap");
        StringBuilder modifyBuddyUsers = new StringBuilder();

        // Buddy id and status are escaped. An empty user list still produces the wrapper with an
        // empty MODIFY element.
        for (BuddyUser buddyUser : buddyUsers.getUsers()){
            // accountUid goes in without escaping.
            modifyBuddyUsers
                .append("<f1:buddie buddyuserid = \"")
                .append(escapeXml(buddyUser.getBuddyUserId()))
                .append("\" status=\"").append(escapeXml(buddyUser.getStatus()))
                .append("\" userid= \"").append(accountUid)
                .append("\" xsi:type=\"f1:BuddyType\"></f1:buddie>");
        }
        // Wraps the collected buddie elements; this text is appended to requestBody, not written
        // over it.
        super.requestBody.append("<f1:buddies-modify-operations  xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 BuddiesOperationsRequest.xsd\" ")
                       .append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> ")
                       .append("<f1:MODIFY >").append(modifyBuddyUsers.toString()).append("</f1:MODIFY></f1:buddies-modify-operations>");
    }

    /**
     * String.valueOf turns null into "null", then htmlEncode escapes <, >, &, ' and ". For
     * example, "A&B" becomes "A&amp;B".
     */
    protected static String escapeXml(final Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public final void buildRequest() {
        prepareRequest("PUT", "/wsg/public/nab/v1/" + accountName + "/buddies");
    }
}

/*
 * Sets up a GET request for a shared group's contacts. The work happens in addHeaders, which
 * writes the URL, method and headers onto the connection object returned by the manager. The
 * Authorization header comes from the overridden encodeAuthorization, which combines the share uid
 * and share token from the params. buildRequest adds nothing.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;

public class WsgServerGetSharedGroupTask extends WsgServerAbstractTask {

    private final String logTag = WsgServerGetSharedGroupTask.class.getSimpleName();


    public WsgServerGetSharedGroupTask(final WsgService service,
                                       final WsgServerManager wsgServerManager,
                                       final Hashtable<String, Object> params) {
        super(service, wsgServerManager, params);
    }

    @Override
    public final void buildRequest() {

    }

    @Override
    public final void addHeaders() {
        // The connection object from the manager is changed in place, and this method returns
        // nothing.
        WsgConnectionInfo wsgConn = manager.waitCycle();
        Object type           = getParam("type");
        // The type param must be present, because a null value throws NullPointerException here.
        // For any value other than "groups", the relative URL is not set by this method. Example:
        // shareUid "s1" and resource_guid "g9" give /wsg/public/nab/v1/extshares/s1/groups/g9.
        if(type.equals("groups")){
            wsgConn.setRelativeUrl("/wsg/public/nab/v1/extshares/" + getParam("shareUid") + "/groups/" + getParam("resource_guid"));
        }
        wsgConn.httpMethod = "GET";
        // Auth Token for Shared Groups Contacts
        String authHeader = "Basic " +
                encodeAuthorization((String) getParam("shareUid"),
                        (String) getParam("shareToken"), null);
        wsgConn.headers.put("Authorization", authHeader);
        wsgConn.headers.put("Authorization-Domain", "sncr.shared.token");
        wsgConn.headers.put("X-F1-Client-Authorization",
                "Basic YVdOekxuQnZjblJoYkRwcFkzTmZZMnhwWlc1MFgybGs6aWNzX2NsaWVudF9wYXNzd29yZA==");
        // Only the header names are logged, the values carry credentials
        log.debug(logTag, "SHARE HEADERS :: " + wsgConn.headers.keySet());
    }

    /**
     * Encode Authorization Header.
     */
    @Override
    public final String encodeAuthorization(final String uid,
                                            final String token,
                                            final String password) {

        // The password argument is not used. Example: uid "u" and token "t" become "LC_ID|u:t",
        // which is then Base64-encoded from the platform default charset bytes.
        String loginId = "LC_ID|"+uid + ":" + token;

        byte[] encoded = Base64.encode(loginId.getBytes());
        return new String(encoded);
    }
}

/*
 * Sends a GET to the account's prefs path under /wsg/public/nab/v1/, with the path built from the
 * inherited accountName and nothing added in addHeaders.
 */
package com.torsavio.android.wsgTasks.wsgBuddyProfileTask;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;

import java.util.Hashtable;

public class WsgServerGetBuddyPreferenceTask extends WsgServerAbstractTask {

    public WsgServerGetBuddyPreferenceTask(WsgService service,WsgServerManager manager, Hashtable<String, Object> params) {
         super(service, manager, params);
    }

    @Override
    public final void addHeaders() {
    }

    @Override
    public final void buildRequest() {
        // For example, an accountName of "acct1" yields "/wsg/public/nab/v1/acct1/prefs"; a null
        // accountName would be concatenated as the text "null".
        prepareRequest("GET", "/wsg/public/nab/v1/" + accountName + "/prefs");
    }
}

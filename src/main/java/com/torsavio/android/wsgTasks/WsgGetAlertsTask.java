/*
 * Requests the account's alerts of type syncauth with a GET. addHeaders adds nothing, so the
 * request carries only the shared headers and account authorization that prepareRequest sets.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgGetAlertsTask extends WsgServerAbstractTask implements Params {
    public WsgGetAlertsTask(WsgService service, WsgServerManager manager, Hashtable<String, Object> params) {
        super(service, manager, params);
    }

    @Override
    public final void addHeaders() {
    }

    @Override
    public final void buildRequest() {
        prepareRequest("GET", "/wsg/public/nab/v1/" + accountName + "/alerts?type=syncauth");
    }

}

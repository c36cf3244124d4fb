/*
 * Deletes this device's endpoint with a DELETE whose path ends in the endpoint_id from the account
 * preferences; no body is marked and no headers beyond prepareRequest's are added.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgServerDeleteEndPointTask extends WsgServerAbstractTask implements Params {
	public WsgServerDeleteEndPointTask(WsgService wsgService, WsgServerManager wsgServerManager,
			Hashtable<String, Object> params) {
		super(wsgService, wsgServerManager, params);
	}

	@Override
	public final void addHeaders() {
	}

	@Override
	public final void buildRequest() {
		prepareRequest("DELETE", "/wsg/public/nab/v1/" + accountName + "/endpoints/" + endpointId);
	}

}

/*
 * Fetches one endpoint with a GET whose last path segment is the device_id from global
 * preferences, so it looks up this device; only prepareRequest's shared headers are set.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgServerGetEndPointTask extends WsgServerAbstractTask implements Params {
	public WsgServerGetEndPointTask(WsgService wsgService, WsgServerManager wsgServerManager,
			Hashtable<String, Object> params) {
		super(wsgService, wsgServerManager, params);
	}

	@Override
	public final void addHeaders() {
	}

	@Override
	public final void buildRequest() {
		prepareRequest("GET", "/wsg/public/nab/v1/" + accountName + "/endpoints/" + deviceId);
	}

}

/*
 * Requests the endpoint view named available with a GET on the account's endpoints path; the query
 * string carries that choice, no body is marked, and headers come only from prepareRequest.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgServerGetServerSupportedAttributesTask extends WsgServerAbstractTask implements Params {
	public WsgServerGetServerSupportedAttributesTask(WsgService wsgService, WsgServerManager wsgServerManager,
			Hashtable<String, Object> params) {
		super(wsgService, wsgServerManager, params);

	}

	@Override
	public final void addHeaders() {
	}

	@Override
	public final void buildRequest() {
		prepareRequest("GET", "/wsg/public/nab/v1/" + accountName + "/endpoints?view=available");
	}

}

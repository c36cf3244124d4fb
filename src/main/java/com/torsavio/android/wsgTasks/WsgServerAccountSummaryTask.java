/*
 * Fetches the account summary with a GET to the v2 account path. Flags read from params in the
 * constructor decide the extra headers. vzwselects adds a client-method header. X-SNCR-DVINFO adds
 * a DVINFO header and makes buildRequest replace the Authorization header with one built from the
 * accountName, NAB_TOKEN and AUTHENTICATION_TYPE params.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Hashtable;

public class WsgServerAccountSummaryTask extends WsgServerAbstractTask implements Params {
	boolean vzwSelects = false;
	boolean dvInfo = false;
	boolean dvInfoEnabled = false;
	WsgConnectionInfo connectionInfo;
	String dvInfoAccountName;
	String dvInfoNabToken;
	String dvInfoAuthType;

	public WsgServerAccountSummaryTask(WsgService wsgService, WsgServerManager wsgServerManager,
			Hashtable<String, Object> params) {
		super(wsgService, wsgServerManager, params);
		// Each flag is read only when its key exists, and a present key must hold a Boolean or the
		// cast fails.
		if (params.containsKey("vzwselects")) {
			this.vzwSelects = (Boolean) params.get("vzwselects");
		}
		if (params.containsKey("X-SNCR-DVINFO")) {
			this.dvInfo = (Boolean) params.get("X-SNCR-DVINFO");
		}
		if (params.containsKey("accountName")) {
			this.dvInfoAccountName = (String) params.get("accountName");
		}
		if (params.containsKey("NAB_TOKEN")) {
			this.dvInfoNabToken = (String) params.get("NAB_TOKEN");
		}
		if (params.containsKey("AUTHENTICATION_TYPE")) {
			this.dvInfoAuthType = (String) params.get("AUTHENTICATION_TYPE");
		}
	}

	@Override
	public final void addHeaders() {
		connectionInfo = manager.waitCycle();
		if (vzwSelects)
			connectionInfo.headers.put("X-F1-Client-Method", "vzwselects");
		if (dvInfo) {
			connectionInfo.headers.put("X-SNCR-DVINFO", Boolean.toString(true));
			// buildRequest reads this flag, so the DVINFO authorization only takes effect when
			// addHeaders ran first, as execute ensures.
			dvInfoEnabled = true;
		}
	}

	@Override
	public final void buildRequest() {
		prepareRequest("GET", "/wsg/public/nab/v2/" + accountName + "/account");
		// add authorization headers to DVinfo call
		if (dvInfoEnabled) {
			// Placed after prepareRequest, whose own Authorization put would otherwise replace
			// this one.
			String authorizationCode = encodeAuthorization(dvInfoAccountName, dvInfoNabToken, dvInfoAuthType);
			connectionInfo.headers.put("Authorization", "Basic " + authorizationCode);
		}
	}

}

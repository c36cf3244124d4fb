/*
 * Fetches one contact from an external share with a GET authorized by the share's own uid and
 * token rather than the account's. All setup happens in addHeaders, which fills the connection
 * info directly. buildRequest is empty, so prepareRequest never runs and the body stays the bare
 * XML declaration.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;

public class WsgServerGetSharedContactTask extends WsgServerAbstractTask {

	private final String logTag = WsgServerGetSharedContactTask.class.getSimpleName();

	public WsgServerGetSharedContactTask(WsgService wsgService, WsgServerManager wsgServerManager,
			Hashtable<String, Object> params) {
		super(wsgService, wsgServerManager, params);
	}

	@Override
	public final void buildRequest() {

	}

	@Override
	public final void addHeaders() {
		WsgConnectionInfo connectionInfo = manager.waitCycle();
		// The relative URL is set only for type contacts; other types leave whatever URL the
		// connection info already had. The shareUid and resource_guid params go into the path as
		// given.
		if (getParam("type").equals("contacts")) {
			connectionInfo.setRelativeUrl("/wsg/public/nab/v1/extshares/" + getParam("shareUid") + "/contacts/"
					+ getParam("resource_guid"));
		}
		connectionInfo.httpMethod = "GET";
		connectionInfo.headers.put("Authorization",
				"Basic " + encodeAuthorization((String) getParam("shareUid"), (String) getParam("shareToken"), null));
		connectionInfo.headers.put("Authorization-Domain", "sncr.shared.token");
		connectionInfo.headers.put("X-F1-Client-Authorization",
				"Basic YVdOekxuQnZjblJoYkRwcFkzTmZZMnhwWlc1MFgybGs6aWNzX2NsaWVudF9wYXNzd29yZA==");

		// Only the header names are logged, so the values stay out of the log.
		log.debug(logTag, "SHARE HEADERS :: " + connectionInfo.headers.keySet());

	}

	@Override
	public final String encodeAuthorization(String accountId, String nabToken, String authType) {
		// Ignores authType and always prefixes LC_ID; for example, uid "u1" and token "t1" encode
		// "LC_ID|u1:t1". It also skips the debug logging done by the base version.
		String idToken = "LC_ID|" + accountId + ":" + nabToken;
		byte[] authorizationCodeBytes = Base64.encode(idToken.getBytes());
		return new String(authorizationCodeBytes);
	}

}

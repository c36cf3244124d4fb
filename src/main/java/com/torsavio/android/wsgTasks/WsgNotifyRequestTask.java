/*
 * Registers a push registration id with the server by POSTing a notify-request whose single
 * password element carries the id from the gcm_registration_id param with type register.
 * addHeaders adds the client-method header first. prepareRequest, called at the end of
 * buildRequest, then adds the URL and shared headers without touching that key.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Hashtable;

public class WsgNotifyRequestTask extends WsgServerAbstractTask
{

	String gcmRegistrationId;

	public WsgNotifyRequestTask(WsgService wsgService, WsgServerManager wsgServerManager,
			Hashtable<String, Object> params) {
		super(wsgService, wsgServerManager, params);
		// Read once in the constructor; a missing key leaves it null, which the XML then shows as
		// the text "null".
		this.gcmRegistrationId = (String) params.get("gcm_registration_id");
	};

	@Override
	public final void addHeaders() {
		WsgConnectionInfo connectionInfo = manager.waitCycle();
		connectionInfo.headers.put("X-F1-Client-Method", "vzwselects");

	}

	@Override
	public final void buildRequest() {

		String gcmRegId = this.gcmRegistrationId;
		requestBody
			.append("<f1:notify-request ")
			.append("xmlns:f1=\"http://www.sync-vendor.example/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sync-vendor.example/xmlns/f1 NotificationRequest.xsd\"")
			.append(">");

		requestBody.append("<f1:notifications>");
		requestBody.append("<f1:password id=\"").append(gcmRegId).append("\" type=\"register\" format=\"id\"")
				.append("/>");
		requestBody.append("</f1:notifications>");

		requestBody.append("</f1:notify-request>");

		requestBody = requestBody;
		prepareRequest("POST", "/wsg/public/nab/v1/" + accountName + "/notify");
		
}}

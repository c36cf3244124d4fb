/*
 * Creates an account on the server with a POST of an add-account XML request. The user id element
 * carries accountName, typed CID or MDN according to the auth type, and the modify_hashtable param
 * supplies optional email and featureCode children.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;

import java.util.Enumeration;
import java.util.Hashtable;

public class WsgServerAddAccountTask extends WsgServerAbstractTask implements Params {
	/**
	 * Field initializers run after the super constructor, so params is already set when getParam
	 * reads modify_hashtable.
	 */
	private Hashtable modifyParams = (Hashtable) getParam("modify_hashtable");

	public WsgServerAddAccountTask(WsgService wsgService, WsgServerManager wsgServerManager,
			Hashtable<String, Object> params) {
		super(wsgService, wsgServerManager, params);
	}

	@Override
	public final void addHeaders() {

	}

	@Override
	public final void buildRequest() {
		Hashtable modifiedParams = modifyParams;
		String userKey = accountName;
		String idTag = "<f1:userid type=\"MDN\">";
		// Only an auth type equal to CID, ignoring case, switches the type; any other value,
		// including "", keeps MDN.
		if (authType.equalsIgnoreCase("CID")) {
			idTag = "<f1:userid type=\"CID\">";
		}
		requestBody.append(
				"<f1:add-account-request xsi:schemaLocation=\"http://www.sync-vendor.example/xmlns/f1 AddAccountRequest.xsd\" ")
				.append("xmlns:f1=\"http://www.sync-vendor.example/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:account>")
				.append(idTag).append(userKey).append("</f1:userid>");

		StringBuilder sb = new StringBuilder();
		// Keys other than email and featureCode are skipped, and the two elements appear in the
		// hashtable's enumeration order, which is not fixed. Values pass through escapeXml.
		Enumeration keys = modifiedParams.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.equals("email"))
				sb.append("<f1:email>").append(escapeXml(modifiedParams.get(key))).append("</f1:email>");
			else if (key.equals("featureCode"))
				sb.append("<f1:featurecode>").append(escapeXml(modifiedParams.get(key))).append("</f1:featurecode>");
		}
		requestBody.append(sb);

		requestBody.append("</f1:account>").append("</f1:add-account-request>");

		requestBody = requestBody;
		// The URL has no account segment; the account travels in the body.
		prepareRequest("POST", "/wsg/public/nab/v1/account");

	}
}

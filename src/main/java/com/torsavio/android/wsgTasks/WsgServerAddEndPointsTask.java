/*
 * Registers this device as an endpoint with a POST whose XML holds the endpoint type and device
 * id, an optional name, and attributes for MDN, model, base model, install time and client
 * version. buildRequest picks the MDN value and endpoint type. buildEndPointRequest then appends
 * the XML to requestBody, and prepareRequest sets the URL and headers afterwards.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.dsp.framework.BundleContext;

import java.util.Hashtable;

public class WsgServerAddEndPointsTask extends WsgServerAbstractTask implements Params {
	private final static String logTag = WsgServerAddEndPointsTask.class.getSimpleName();
	/**
	 * Initializers run after the super constructor, so service is already set here.
	 */
	BundleContext bundleContext2 = this.service.getBundleContext();
	Log log2 = LogImpl.getInstance();

	public WsgServerAddEndPointsTask(WsgService wsgService, WsgServerManager wsgServerManager,
			Hashtable<String, Object> params) {
		super(wsgService, wsgServerManager, params);
	}

	@Override
	public final void addHeaders() {

	}

	@Override
	public final void buildRequest() {
		String clientVersion = softwareVersion;
		String mdn = getMdn();

		if (tabletDevice == true)  // For tablet
		{
			// Tablets use endpoint type cloud.tablet and the device MDN when the bundle has one.
			// Without an MDN, the preference phone number gets "1" appended; for example, "123"
			// becomes "1231", and this also changes the phoneNumber field.
			if (null != mdn) {
				phoneNumber = mdn;
			} else {
				if (null != phoneNumber) {
					phoneNumber = phoneNumber + "1";
				}
			}
			requestBody = buildEndPointRequest(clientVersion, phoneNumber, "cloud.tablet", deviceId, deviceName,
					deviceModel, baseModel);

		} else if (null != mdn) {
			requestBody = buildEndPointRequest(clientVersion, mdn, "cloud", deviceId, deviceName, deviceModel, baseModel);
		}

		else {
			requestBody = buildEndPointRequest(clientVersion, accountId, "cloud", deviceId, deviceName, deviceModel,
					baseModel);

		}

		prepareRequest("POST", "/wsg/public/nab/v1/" + accountName + "/endpoints?accountInfo=true");

	}

	/**
	 * Appends to the shared requestBody after the XML declaration and returns that same builder,
	 * so the caller's assignment keeps the same object. Only the name goes through escapeXml, and
	 * the name element and client-version attribute are omitted when their values are null.
	 */
	private StringBuilder buildEndPointRequest(String clientVersion, String mdnOrCid, String endPointType, String id,
			String name, String model, String baseModel) {
		requestBody
				.append("<f1:end-point-add-request xsi:schemaLocation=\"http://www.sync-vendor.example/xmlns/f1 EndPointAddRequest.xsd\" ")
				.append("xmlns:f1=\"http://www.sync-vendor.example/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:endpoint endpointtype=\"")
				.append(endPointType).append("\" \tendpointid=\"").append(id).append("\">");
		if (name != null)
			requestBody.append("<f1:name>").append(escapeXml(name)).append("</f1:name>");
		requestBody.append("<f1:attributes>")
				.append("<f1:attribute name=\"device.mdn\" value=\"").append(mdnOrCid).append("\"/>")
				.append("<f1:attribute name=\"device.model\"  value=\"").append(model).append("\"/>")
				.append("<f1:attribute name=\"device.base.model\"  value=\"").append(baseModel).append("\"/>")
				.append("<f1:attribute name=\"app.install.date\"  value=\"").append(getGmtTimestamp()).append(" GMT")
				.append("\"/>");
		if (clientVersion != null)
			requestBody.append("<f1:attribute name=\"device.client.version\"  value=\"").append(clientVersion)
					.append("\"/>");

		requestBody.append("</f1:attributes></f1:endpoint>").append("</f1:end-point-add-request>");
		return requestBody;
	}
}

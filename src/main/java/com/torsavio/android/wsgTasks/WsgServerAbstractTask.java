/*
 * Base for the WSG request tasks: the constructor copies the account name, device details and the
 * account's user name, token, endpoint id and auth type out of preferences into fields, and
 * execute drives one request. execute calls addHeaders, then buildRequest. In most subclasses
 * buildRequest appends XML to requestBody and calls prepareRequest, which sets the URL, method and
 * shared headers on the connection info from manager.waitCycle(). execute then sends the body
 * through the manager, parses the reply and returns an Event. Exceptions do not leave execute;
 * they become an Event with priority 3 and resultCode, exception and incorrectOperationIndex
 * properties.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.util.encoders.Base64;

public abstract class  WsgServerAbstractTask implements Params {
	final private static String logTag = WsgServerAbstractTask.class.getSimpleName();

	public abstract void buildRequest();

	public abstract void addHeaders();

	/**
	 * Starts with the XML declaration, so subclasses append their root element after it; GET tasks
	 * leave it as is and execute still sends this declaration as the body.
	 */
	public StringBuilder requestBody = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

	public WsgService service = null;
	public WsgServerManager manager = null;
	public Hashtable<String, Object> params = null;
	Preferences accountPreferences = null;

	public String userName;
	public String nabToken;
	public String appId;
	public String endpointId;
	public String authType;
	public String deviceName;
	public String platformVersion;
	public String accountId;
	public String accountUid;
	public String deviceModel;
	public String platform;
	public String softwareVersion;
	public String deviceId;
	public String phoneNumber;
	public boolean tabletDevice;
	public String accountName;
	public String baseModel;
	BundleContext bundleContext;
	public Log log;

	/**
	 * Global preferences supply the device fields with "" defaults and a null default for appId.
	 * When getPreferences() returns null those fields keep null or false, and accountId and
	 * accountUid are set to accountName only inside that branch. Account preferences are looked up
	 * by the accountName taken from params.
	 */
	public WsgServerAbstractTask(WsgService wsgService, WsgServerManager wsgServerManager, Hashtable<String, Object> params) {


		this.service = wsgService;
		this.manager = wsgServerManager;
		this.params = params;
		this.accountName = (String) getParam("accountName");
		Preferences globalPreferences = this.service.getPreferences();
		if (globalPreferences != null) {
			this.platform = globalPreferences.getString("platform", "");
			this.deviceModel = globalPreferences.getString("syncplatform_device_model", "");
			this.deviceName = globalPreferences.getString("device_name", "");
			this.softwareVersion = globalPreferences.getString("syncplatform_device_software_version", "");
			this.baseModel = globalPreferences.getString("syncplatform_device_base_model", "");
			this.deviceId = globalPreferences.getString("device_id", "");
			this.appId = globalPreferences.getString("X-SNCR-APP-ID", (String) null);
			this.platformVersion = globalPreferences.getString("platfrom_version", "");
			this.tabletDevice = globalPreferences.getBoolean("device_tablet_type", false);
			this.phoneNumber = globalPreferences.getString("phoneNumber", "");
			accountId = this.accountName;
			accountUid = this.accountName;
		}

		accountPreferences = this.service.getAccountPreferences(this.accountName);

		if (accountPreferences != null) {
			this.userName = accountPreferences.getString("userName", "");
			this.nabToken = accountPreferences.getString("nabToken", "");
			this.endpointId = accountPreferences.getString("endpoint_id", "");
			this.authType = accountPreferences.getString("authType", "");

		}
		this.bundleContext = this.service.getBundleContext();
		this.log = LogImpl.getInstance();

	};

	/**
	 * addHeaders runs before buildRequest because buildRequest, through prepareRequest, finishes
	 * the shared headers and some subclasses read flags that addHeaders sets. A non-null parsed
	 * reply is stored under "results_0" in the event's map. A null parse leaves the map empty with
	 * no error filled in.
	 */
	public final Event execute(final ProgressListener progressListener, int operation) {
		final Hashtable<String, Object> map = new Hashtable<String, Object>();
		final Event result = new Event(WsgService.ACTION_RESPONSE, null, map, 0, progressListener);
		try {
			addHeaders();
			buildRequest();
			log.debug(logTag, "The request for action " + operation + "is");
			log.debug(logTag, requestBody.toString());
			String serverResponse = manager.sendRequest(progressListener, this.requestBody.toString());
			log.debug(logTag, "The response is %s", serverResponse);
			Object parseServerResponse = manager.getParserHandler().parseResponse(serverResponse, operation);
			if (null != parseServerResponse) {
				map.put("results_" + 0, parseServerResponse);
			}

		} catch (SyncplatformServiceException e) {
			// The service exception's own error code becomes resultCode, unless the map already
			// carries an incorrectOperationIndex entry.
			if (!map.containsKey("incorrectOperationIndex")) {

				fillErrorEvent(result, 0, e.getErrorCode(), e);
			}
		} catch (HttpException e) {
			// HTTP status mapping: 403 gives resultCode 31; 503 gives 29 and copies the
			// Retry-After header into RETRY_AFTER_TIME when present; 401 gives 6; every other
			// status gives 11.
			int statusCode = e.getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_FORBIDDEN){
				fillErrorEvent(result, 0, 31, e);
			
			}else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE){
				Object retryAfter = e.getHeader("Retry-After".toLowerCase());

				fillErrorEvent(result, 0, 29, e);
				if (null != retryAfter)
					result.getProperties().put("RETRY_AFTER_TIME", retryAfter);

			}else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
				
				fillErrorEvent(result, 0, 6, e);

			}else{
				fillErrorEvent(result, 0, 11, e);
			}

		} catch (TransportException e) {// network error

			// Detail 0 or 1 maps to resultCode 5, and detail 401 maps to 6 as in the HTTP 401
			// case. Any other detail number is passed through as the resultCode itself; for
			// example, detail 12 gives resultCode 12. Except for 401, the account name is added to
			// the event.
			int errorDetail = e.getExceptionDetail();
			if (errorDetail == 1 || errorDetail == 0) 
			{
			
				fillErrorEventWithAccount(result, 0, 5, e, accountName);
				
			} else if (e.getExceptionDetail() == 401) {
				
				fillErrorEvent(result, 0, 6, e);
				
			}
			else
			{	
				fillErrorEventWithAccount(result, 0, e.getExceptionDetail(), e, accountName);
			}

		} catch (OperationCancelledException e) {
			// Cancellation is not treated as an error: the event gets priority 2 and no resultCode
			// or exception properties.
			result.setPriority(2);
		} catch (Exception e) {
			fillErrorEvent(result, 0, 11, e);
		} finally {
			// The manager reference is dropped on every exit, so calling execute, addHeaders or
			// prepareRequest again on the same task would find manager null.
			manager = null;

		}
		return result;
	}

	/**
	 * Sets the URL and method and marks a body only for POST and PUT, so GET and DELETE send none.
	 * It then writes the shared headers. Because put replaces existing keys, a subclass that needs
	 * a different Authorization must set it after this call, while headers under other names added
	 * in addHeaders survive.
	 */
	public final void prepareRequest(String requestType, String relativeUrl) {

		WsgConnectionInfo connectionInfo = manager.waitCycle();

		connectionInfo.setRelativeUrl(relativeUrl);
		if ((requestType.equals("POST")) || (requestType.equals("PUT")))
			connectionInfo.hasBody = true;
		else {
			connectionInfo.hasBody = false;
		}

		connectionInfo.httpMethod = requestType;
		String authenticationCode = encodeAuthorization(accountName, nabToken, authType);
		connectionInfo.headers.put("Authorization", "Basic " + authenticationCode);
		connectionInfo.headers.put("Content-type", "application/xml");
		connectionInfo.headers.put("Authorization-Domain", "sncr.token");
		// The tablet flag from preferences chooses which fixed client authorization value is sent.
		if(tabletDevice){
			connectionInfo.headers.put("X-F1-Client-Authorization",
			"Basic YzJoaGNtVmtMblJoWW14bGRDNWpiMjUwWlc1MGFIVmlPbU52Ym5SbGJuUm9kV0pmZEdGaWJHVjBYMk5zYVdWdWRBPT06SE5DbmliOXI0QlRCc0ZWUlVEbGpCeU5JTjBndlRZbldBcWNIZGVK");

		}else{
			connectionInfo.headers.put("X-F1-Client-Authorization",
			"Basic YVdOekxuQnZjblJoYkRwcFkzTmZZMnhwWlc1MFgybGs6aWNzX2NsaWVudF9wYXNzd29yZA==");
		}
		connectionInfo.headers.put("X-SNCR-Client-Model-Mapping", deviceModel);
	
		connectionInfo.headers.put("X-SNCR-Client-Version", softwareVersion);
		connectionInfo.headers.put("X-SNCR-Client-Platform", "HANDSET");
		// The two preference strings are joined with no separator; for example, platform "os" and
		// version "12" give "os12".
		connectionInfo.headers.put("X-SNCR-CLIENT-OSVERSION", this.platform + this.platformVersion);
		// With no X-SNCR-APP-ID preference the default is null, and the header is left out
		// entirely.
		if (appId != null)
			connectionInfo.headers.put("X-SNCR-APP-ID", appId);
		logHeaders(connectionInfo.headers);
		

	}

	private void logHeaders(Map<String, String> headers){
	// Any key ending in "Authorization", such as Authorization and X-F1-Client-Authorization, has
	// its value masked; Authorization-Domain does not end that way and is logged in full. Nothing
	// is iterated when logging is disabled.
	if(log.isEnabled()){
		for(String key : headers.keySet()){
			// credentials are not written to the log
			String value = key.endsWith("Authorization") ? "****" : headers.get(key);
			log.debug(logTag, key+"--->"+value);
			
		}
	}
	}
	
	/**
	 * Priority 3 marks the event as failed; every call from execute passes operation index 0.
	 */
	final private static void fillErrorEvent(Event event, int operationIndex, int errorCode, Exception e) {
		event.setPriority(3);
		event.getProperties().put("incorrectOperationIndex", operationIndex);
		event.getProperties().put("exception", e);
		event.getProperties().put("resultCode", errorCode);

	}

	/**
	 * Same as fillErrorEvent plus the accountName property, used for the transport error cases.
	 */
	final private static void fillErrorEventWithAccount(Event event, int operationIndex, int errorCode, Exception e,
			String accountName) {

		event.setPriority(3);

		event.getProperties().put("incorrectOperationIndex", operationIndex);
		event.getProperties().put("exception", e);
		event.getProperties().put("accountName", accountName);
		event.getProperties().put("resultCode", errorCode);

	}

	/**
	 * Builds "id:token", prefixes "authType|" only when authType is non-null and non-empty, then
	 * Base64-encodes the platform-default bytes. For example, id "acct", token "t1" and authType
	 * "CID" encode "CID|acct:t1", while a null or empty authType encodes "acct:t1". A null id or
	 * token becomes the text "null" through concatenation. prepareRequest calls whichever override
	 * a subclass supplies.
	 */
	public String encodeAuthorization(String accountId, String nabToken, String authType) {
		String idToken = accountId + ":" + nabToken;
		log.debug(logTag, "getAuthorizationCode authType..." + authType);
		if ((authType != null) && (authType.length() > 0)) {
			idToken = authType + "|" + idToken;
		}
		log.debug(logTag, "getAuthorizationCode encode...");
		byte[] authorizationCodeBytes = Base64.encode(idToken.getBytes());
		return new String(authorizationCodeBytes);
	}

	/**
	 * Returns null both when params is null and when the key is absent, so callers cannot tell the
	 * two apart.
	 */
	public final Object getParam(String key) {

		Object value = null;

		if ((params != null) && params.containsKey(key)) {
			value = params.get(key);
		}

		return value;

	}

	protected static String getGmtTimestamp() {
		// Uses the current time in GMT and builds a new formatter on each call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd, HH:mm:ss zzz");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}

	// Escapes text placed into the XML request bodies
	protected static String escapeXml(Object value) {
		// Null input returns null, which StringBuilder.append writes as "null". The ampersand is
		// replaced first so the & in entities added afterwards is not escaped again; for example,
		// a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		if (value == null) {
			return null;
		}
		return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public final String getMdn() {
		// A null or empty device_mdn is only logged and then returned unchanged, so callers get ""
		// rather than null for an empty property.
		String mdn = bundleContext.getProperty("device_mdn");
		if (null == mdn || mdn.equals("")) {
			log.info(logTag, "Cloud MDN is null");
		}

		return mdn;
	}

}

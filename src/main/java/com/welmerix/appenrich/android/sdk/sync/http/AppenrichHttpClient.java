/*
 * Static client for the Appenrich REST API, built on the Apache HttpClient. Each public method
 * builds a Request for a path under the endpoint base, adds the platform, identifier, token and
 * LCID headers, and sends it through execute. execute turns it into an Apache request with a form
 * or string body, timeouts and a user agent, runs it on a fresh client, and copies the status,
 * body and headers into a Response. A 401 from any call sets Appenrich's re-auth flag. Failures
 * inside execute leave as an HttpException that is thrown without being declared.
 */
package com.welmerix.appenrich.android.sdk.sync.http;

import android.net.Uri;

import com.google.gson.Gson;
import com.welmerix.appenrich.android.sdk.Appenrich;
import com.welmerix.appenrich.android.sdk.Constants;
import com.welmerix.appenrich.android.sdk.GlobalInfo;
import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AppenrichHttpClient {

	/**
	 * Path templates filled with String.format: the first %s is the app id and the second, where
	 * present, the installation id, so app abc and installation i1 give app/abc/i1/status.
	 */
	private static final String GET_CONFIG_URL = "app/%s/config";

	private static final String POST_FEEDBACK_URL = "app/%s/feedback";

	private static final String POST_DEVICE_INFO_URL = "app/%s/device";

	private static final String POST_FEEDBACK_STATUS = "app/%s/%s/status";

	private static final String POST_EVENTS = "app/%s/%s/events";

	/**
	 * Sent as the X-API-Version header on every request by execute.
	 */
	private static final String API_VERSION = "1";

	private static final String USER_AGENT_STRING = "Appenrich/1 (Android)";

	private static final String HEADER_API_TOKEN = "X-API-TOKEN";

	private static final String HEADER_API_LCID = "X-API-LCID";

	private static final String HEADER_CLIENT_PLATFORM = "X-Client-Platform";

	private static final String HEADER_CLIENT_IDENTIFIER = "X-Client-Identifier";

	/**
	 * HTTP status 401; any call that receives it marks re-authentication as required.
	 */
	private static final int AUTHORIZATION_FAILED = 401;

	/**
	 * Both timeouts are in milliseconds: 30 seconds to connect and 30 seconds of waiting for data
	 * on the socket.
	 */
	private static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 30000;

	private static final int DEFAULT_HTTP_SOCKET_TIMEOUT = 30000;

	/**
	 * Prefers the server URL set at run time and falls back to the default one. If both are null
	 * it throws IllegalStateException, so every API call fails before a request is built.
	 */
	private static String getEndpointBase() {
		String base;
		if (GlobalInfo.getInstance().getSeverUrl() == null) {
			base = GlobalInfo.getInstance().getDefaultServerUrl();
			if (base == null) {
				throw new IllegalStateException("No server url: call Appenrich.setServerEndpointBase or set "
						+ Constants.APPENRICH_SERVER_DEFAULT_ENDPOINT_BASE_KEY + " in the app's "
						+ Constants.SYSTEM_PROPERTIES_ASSET);
			}
		} else {
			base = GlobalInfo.getInstance().getSeverUrl();
		}
		Log.debug("getEndpointBase: base = " + base);
		return base;
	}

	/**
	 * Adds the four identity headers that every call sends; execute copies them onto the Apache
	 * request and masks only the token in the log.
	 */
	private static void setDefaultClientHeader(Request request) {
		request.addHeader(HEADER_CLIENT_PLATFORM, GlobalInfo.getInstance().getDEVICE_TYPE());
		request.addHeader(HEADER_CLIENT_IDENTIFIER, GlobalInfo.getInstance()
				.getCLIENT_IDENTIFIER());
		request.addHeader(HEADER_API_TOKEN, GlobalInfo.getInstance().getAuthToken());
		request.addHeader(HEADER_API_LCID, GlobalInfo.getInstance().getAuthLCID());
	}

	/**
	 * Fetches the app's config as a map. A successful response with a body is parsed from JSON by
	 * Gson; any other response gives an empty map, so the result is never null unless execute
	 * throws.
	 */
	public static Map<String, String> getConfig(String appId) {
		// appendEncodedPath adds the formatted path without re-encoding it, so app id abc adds the
		// segments app/abc/config to the base.
		final String url = Uri.parse(getEndpointBase()).buildUpon()
				.appendEncodedPath(String.format(GET_CONFIG_URL, appId)).build().toString();
		Request request = new Request();
		request.setMethod(Request.Method.GET).setUri(url);
		setDefaultClientHeader(request);
		Response response = AppenrichHttpClient.execute(request);
		if (response.getCode() == AUTHORIZATION_FAILED) {
			Appenrich.setReAuthRequired(true);
		}
		Map<String, String> map;
		if (response.isSuccessful() && response.getData() != null) {
			Gson gson = new Gson();
			map = gson.fromJson(response.getData(), Map.class);
		} else {
			map = new HashMap<String, String>();
		}
		return map;
	}

	/**
	 * Sends feedback as a form body and returns true only when the server answers successfully
	 * with the text OK, in any letter case. On a 401 the result stays false and re-auth is
	 * flagged.
	 */
	public static boolean postFeedback(String appId, String installationId, String comment,
			long createdAt) {
		boolean result = false;
		final String url = Uri.parse(getEndpointBase()).buildUpon()
				.appendEncodedPath(String.format(POST_FEEDBACK_URL, appId)).build().toString();
		Request request = new Request();
		// Concatenating with an empty string turns createdAt into decimal text, so 1500 is sent as
		// "1500".
		request.setMethod(Request.Method.POST).setUri(url)
				.addParam("feedback[installationId]", installationId)
				.addParam("feedback[comment]", comment)
				.addParam("feedback[createdAt]", "" + createdAt);
		setDefaultClientHeader(request);
		Response response = AppenrichHttpClient.execute(request);
		if (response.getCode() == AUTHORIZATION_FAILED) {
			Appenrich.setReAuthRequired(true);
		} else if (response.isSuccessful() && "OK".equalsIgnoreCase(response.getData())) {
			result = true;
		}
		return result;
	}

	/**
	 * Posts the device map as a JSON body, for example a one-entry map k to v becomes {"k":"v"}.
	 * The rule for the result is the same as in postFeedback.
	 */
	public static boolean updateDeviceInfo(String appId, Map<String, String> deviceInfo) {
		boolean result = false;
		final String url = Uri.parse(getEndpointBase()).buildUpon()
				.appendEncodedPath(String.format(POST_DEVICE_INFO_URL, appId)).build().toString();
		Request request = new Request();
		Gson gson = new Gson();
		String data = gson.toJson(deviceInfo);
		request.setMethod(Request.Method.POST).setUri(url).setData(data)
				.addHeader("Content-Type", "application/json");
		setDefaultClientHeader(request);
		Response response = AppenrichHttpClient.execute(request);
		if (response.getCode() == AUTHORIZATION_FAILED) {
			Appenrich.setReAuthRequired(true);
		} else if (response.isSuccessful() && "OK".equalsIgnoreCase(response.getData())) {
			result = true;
		}
		return result;
	}

	public static boolean updateFeedbackStatus(String appId, String installationId, String status) {
		boolean result = false;
		final String url = Uri.parse(getEndpointBase()).buildUpon()
				.appendEncodedPath(String.format(POST_FEEDBACK_STATUS, appId, installationId)).build()
				.toString();
		Request request = new Request();
		// A single form field carries the status; the installation id travels in the path instead.
		request.setMethod(Request.Method.POST).setUri(url).addParam("feedback[status]", status);
		setDefaultClientHeader(request);
		Log.info("AppEnrich: updateFeedbackStatus() request ==> installationID = " + installationId
				+ " | status = " + status);
		Response response = AppenrichHttpClient.execute(request);
		if (response.getCode() == AUTHORIZATION_FAILED) {
			Appenrich.setReAuthRequired(true);
		} else if (response.isSuccessful() && "OK".equalsIgnoreCase(response.getData())) {
			result = true;
		}
		return result;
	}

	/**
	 * Sends the caller's data string unchanged as a JSON body with PUT. No params are added, so
	 * execute uses data as the body.
	 */
	public static boolean updateEventsHistory(String appId, String installationId, String data) {
		boolean result = false;
		final String url = Uri.parse(getEndpointBase()).buildUpon()
				.appendEncodedPath(String.format(POST_EVENTS, appId, installationId)).build().toString();
		Request request = new Request();
		request.setMethod(Request.Method.PUT).setUri(url).setData(data)
				.addHeader("Content-Type", "application/json");
		setDefaultClientHeader(request);
		Log.info("AppEnrich: updateEventsHistory() request ==> installationID = " + installationId
				+ " | data = " + data);
		Response response = AppenrichHttpClient.execute(request);
		if (response.getCode() == AUTHORIZATION_FAILED) {
			Appenrich.setReAuthRequired(true);
		} else if (response.isSuccessful() && "OK".equalsIgnoreCase(response.getData())) {
			result = true;
		}
		return result;
	}

	/**
	 * Builds a new client for each call with its own scheme registry: plain sockets on port 80 for
	 * http and the SSL socket factory on 443 for https. The single-connection manager and the
	 * client both take the request's params, so the timeouts and user agent that execute sets must
	 * already be in place when this is called.
	 */
	private static HttpClient getHttpClient(HttpRequestBase requestBase) {
		// Standard host name validation.
		org.apache.http.conn.ssl.X509HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		final Scheme httpScheme = new Scheme("http",
				org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory(), 80);
		supportedSchemes.register(httpScheme);

		org.apache.http.conn.ssl.SSLSocketFactory socketFactory = org.apache.http.conn.ssl.SSLSocketFactory
				.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		final Scheme httpsScheme = new Scheme("https", socketFactory, 443);
		supportedSchemes.register(httpsScheme);

		SingleClientConnManager sm = new SingleClientConnManager(requestBase.getParams(),
				supportedSchemes);

		return new DefaultHttpClient(sm, requestBase.getParams());
	}

	/**
	 * Converts a Request into an Apache request, sends it and fills a new Response from the reply.
	 */
	private static Response execute(Request request) {
		Log.debug("Http request to uri: " + request.getMethod() + " " + request.getUri());
		final Response response = new Response();
		try {
			HttpEntity httpEntity = null;

			// Params take precedence over data: when any param is set, the body is UTF-8
			// URL-encoded form data and data is ignored; otherwise non-null data is sent as UTF-8
			// text.
			if (!request.getParams().isEmpty()) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
				httpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			} else if (request.getData() != null) {
				httpEntity = new StringEntity(request.getData(), "UTF-8");
			}

			HttpRequestBase requestBase = null;
			switch (request.getMethod()) {
			// GET never carries a body, so an entity built from params or data is only logged.
			case GET: {
				requestBase = new HttpGet(request.getUri());
				break;
			}
			case POST: {
				requestBase = new HttpPost(request.getUri());
				if (httpEntity != null) {
					((HttpPost) requestBase).setEntity(httpEntity);
				}
				break;
			}
			case PUT: {
				requestBase = new HttpPut(request.getUri());
				if (httpEntity != null) {
					((HttpPut) requestBase).setEntity(httpEntity);
				}
				break;
			}
			// An unsupported method returns the empty Response without sending anything.
			default: {
				Log.error("Unknown method = " + request.getMethod());
				return response;
			}
			}

			// Logging reads the entity; both entity types used here keep their content in memory,
			// so the body can still be sent afterwards.
			if (httpEntity != null) {
				Log.debug("Appenrich: http request name:value = " + EntityUtils.toString(httpEntity));
			}

			HttpParams httpParams = requestBase.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_HTTP_CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_HTTP_SOCKET_TIMEOUT);

			// Set our own user agent string
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT_STRING);
			requestBase.setHeader("X-API-Version", API_VERSION);

			// setHeader replaces headers of the same name, so a caller header named X-API-Version
			// would override the one set above.
			for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
				// Keep the API token out of the log
				String loggedValue = HEADER_API_TOKEN.equalsIgnoreCase(header.getKey()) ? "****"
						: header.getValue();
				Log.debug("Appenrich: http header name:value = " + header.getKey() + ":"
						+ loggedValue);
				requestBase.setHeader(header.getKey(), header.getValue());
			}

			HttpClient httpClient = getHttpClient(requestBase);

			// Any failure while connecting, sending or reading, such as a timeout, goes to the
			// catch below.
			HttpResponse httpResponse = httpClient.execute(requestBase);
			response.setCode(httpResponse.getStatusLine().getStatusCode());
			response.setStatus(httpResponse.getStatusLine().getReasonPhrase());

			Log.debug("Response status: " + httpResponse.getStatusLine().toString());

			HttpEntity resEntity = httpResponse.getEntity();
			// The body is read fully into a string; when there is no entity, data is not set.
			if (resEntity != null) {
				response.setData(EntityUtils.toString(resEntity));
				Log.debug("Response data: " + response.getData());
			}

			// Copies every response header in order, so a name that repeats is passed to addHeader
			// once per occurrence.
			HeaderIterator headerIterator = httpResponse.headerIterator();
			if (headerIterator != null) {
				for (; headerIterator.hasNext();) {
					Header header = headerIterator.nextHeader();
					response.addHeader(header.getName(), header.getValue());
				}
			}

			return response;

		} catch (final Exception exception) {
			Log.error("Error in performHttoPostRequest", exception);
			// sneakyThrow never returns; the throw keyword only satisfies the compiler. The
			// checked HttpException leaves this method without a throws clause and reaches the
			// public methods' callers as if it were unchecked.
			throw AppenrichHttpClient.<RuntimeException> sneakyThrow(new HttpException(exception));
		}
	}

	/**
	 * Throws the given exception without the compiler requiring it to be
	 * declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the Throwable is thrown whatever its type, and
		// choosing RuntimeException for T spares callers a throws clause.
		throw (T) thrown;
	}

}

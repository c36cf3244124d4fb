/*
 * Sends sync and web-service requests through Apache HttpClient. On the sync path it may first
 * secure a mobile HIPRI route to the server. prepare builds a POST and returns a byte buffer for
 * the body; exchange then sends it and returns the response stream, or throws a TransportException
 * whose code comes from a response header or the parsed body. The web-service path is either
 * prepareAndConnect alone, or prepareWsgPost followed by exchange, which reads the stored response
 * instead of sending again. Instance fields carry the client, request, parameters and response
 * between these calls. The Android context, connectivity manager, route timestamp, library flag
 * and channel monitor are static and shared by every instance, so start must run before any
 * request.
 */
package com.torsavio.android.sync.glue.transport;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.sync.glue.utils.IOStreamCallbackInterface;
import com.torsavio.android.sync.glue.utils.InputStreamWrapper;
import com.torsavio.android.sync.glue.utils.OutputStreamWrapper;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.wsg.WsgConstants;
import com.torsavio.android.xml.handler.ResponseParserHandlerImpl;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.SyncConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AndroidHttpTransport implements IOStreamCallbackInterface, WsgConstants,
		BundleActivator, ServiceFactory, Transport {
	public static final String LOG_TAG = AndroidHttpTransport.class.getSimpleName();
	// Network type passed to getNetworkInfo and requestRouteToHost for the HIPRI connection
	private static final int TYPE_MOBILE_HIPRI = 5;
	/**
	 * Caps the polling loops of both HIPRI route methods; each pass between checks waits 5
	 * seconds.
	 */
	private static final int MAX_ATTEMPTS = 5;
	public static final String NETWORK_FEATURE = "enableHIPRI";
	/**
	 * Minimum gap of 15000 ms between feature starts; a call within 15 s of the last recorded
	 * start skips starting and only polls for the connection.
	 */
	private static final long HIPRI_RETRY_TIME = 15*1000;
	private static final String KEY_X_F1_MDN = "X-F1-MDN";
	/**
	 * Settings.System key read by enableMobileNetwork; when its value equals "wifi" no mobile
	 * route is requested.
	 */
	private static final String KEY_NETWORK_TYPE = "f1.network.type";
	private static final String KEY_NETWORK_TYPE_WIFI = "wifi";
	/**
	 * When present, this header's integer value overrides the HTTP status as the reported error
	 * code; a non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	private static final String KEY_AUTH_STATUS = "X-F1-Auth-Status";
	/**
	 * Set only by start and shared by every instance, including those from getService;
	 * enableMobileNetwork and the route methods dereference it, so start must have run first.
	 */
	private static Context fAndroidContext;
	private static ConnectivityManager fConnMgr;
	/**
	 * Full request URL built by the prepare methods; the route methods resolve its host, so it
	 * must be set before enableMobileNetwork runs.
	 */
	private String fUrl;
	private OutputStreamWrapper fOutputStream;
	private InputStreamWrapper fInputStream;
	/**
	 * Request body buffer returned by prepare and sent by exchange; getErrorCode replaces it with
	 * a new buffer holding the error response body.
	 */
	private ByteArrayOutputStream fByteOutputStream;
	/**
	 * close sets this flag under the instance lock and obtainLteHipriConnection stops polling when
	 * it sees it; prepare, exchange and enableMobileNetwork reset it to false.
	 */
	private boolean fCancelled;
	/**
	 * Time in ms of the last feature start, or 0 after a failed attempt so that the next attempt
	 * starts the feature again.
	 */
	private static long lastSuccessHipriconnectionTime;
	
	/**
	 * States of the cached APN library check in apnlibAvail: unknown until testAPNLib records a
	 * result, then not available or available.
	 */
	private static final int APNLIB_UNKNOWN = -1;
	private static final int APNLIB_NOTAVAILABLE = 0;
	private static final int APNLIB_AVAILABLE = 1;
	/**
	 * Static, so at most one monitor exists per process; enableMobileNetwork cancels the previous
	 * one before starting a new one, and close on any instance cancels it.
	 */
	private static ChannelMonitor fChannelMonitor = null;
	
	
	/**
	 * Response of the last executed request; exchange reads a non-null one instead of sending, and
	 * clears it in its finally block.
	 */
	private HttpResponse httpResponse;
	/**
	 * exchange casts this to HttpPost when no response is stored, which holds after prepare
	 * because addHeadersToRequest always builds a POST.
	 */
	private HttpRequest httpRequestType;
	/**
	 * Parameters of whichever client the prepare method finally chose; the timeout and redirect
	 * settings are written here and pushed back with setParams.
	 */
	private HttpParams httpParameters;
	/**
	 * Null before any prepare method and after close, which exchange reports as a
	 * TransportException.
	 */
	private DefaultHttpClient httpClient;
	/**
	 * Shared across instances, so the library probe runs once per process unless testAPNLib throws
	 * before recording a result.
	 */
	static int apnlibAvail = APNLIB_UNKNOWN;
	/**
	 * Connection timeout in milliseconds (130000 = 130 s), applied through setConnectionTimeout
	 * before each request is sent.
	 */
	int timeoutConnection=130000;//130 seconds
	Log mLog = LogImpl.getInstance();

	public AndroidHttpTransport() {
	}

	/**
	 * Sets the cancel flag first, under the lock, so a route poll running on another thread can
	 * stop. It then closes the streams (errors are only printed), shuts down the client's
	 * connection manager and cancels the shared channel monitor. Each reference is nulled after
	 * release, so a second call finds nothing to do.
	 */
	public void close() {
		mLog.debug(LOG_TAG, "Closing Cloud Connection");
		synchronized (this) {
			fCancelled = true;
		}
		if (fInputStream != null) {
			try {
				fInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fInputStream = null;
		}
		if (fOutputStream != null) {
			try {
				fOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fOutputStream = null;
		}
		
		if(httpClient!=null){
			// Dropping the client makes a later exchange fail with "connection not prepared" until
			// a prepare method runs again.
			httpClient.getConnectionManager().shutdown();
			httpClient=null;
		}
		if (null != fChannelMonitor) {
			try {
				fChannelMonitor.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			fChannelMonitor = null;
		}
	}
	
	/**
	 * Returns the response stream for status 200 or 201. For any other status the error code is
	 * taken from the X-F1-Auth-Status header, else from the parsed body. checkStatusCode then
	 * throws HttpException for 301, 302, 403 and 503; any other status ends in a
	 * TransportException carrying that code. Example: a 500 with no header, whose body the parser
	 * rejects with code 4602 and message "503:busy", is reported as 503.
	 */
	public InputStream exchange() throws TransportException {
		fCancelled=false;
		// prepare, prepareAndConnect or prepareWsgPost must have run, with no close since.
		if(this.httpClient == null) {
			throw new TransportException("connection not prepared");
		}
		InputStream inputStream=null;
		try {
			// A response stored by prepareWsgPost is read as is; only when none exists is the
			// buffered body attached to the POST and sent.
			if(httpResponse==null){
				((HttpPost)httpRequestType).setEntity(new ByteArrayEntity((fByteOutputStream.toByteArray())));
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				httpClient.setParams(httpParameters);
				httpResponse = httpClient.execute((HttpUriRequest) httpRequestType);
			}
			int authStatusCode=httpResponse.getStatusLine().getStatusCode();
			// The body stream is taken before the status check so the error path can parse it.
			inputStream = httpResponse.getEntity().getContent();
			if (authStatusCode == HttpURLConnection.HTTP_OK
					|| authStatusCode == HttpURLConnection.HTTP_CREATED) {
				return inputStream;
			} else {
				int errorCode=getErrorCodes(authStatusCode, inputStream);
				// Runs after getErrorCodes has consumed the body, and receives the raw status, so
				// HttpException carries the HTTP status rather than errorCode.
				checkStatusCode(authStatusCode);
				throw new TransportException("HTTP response code is not OK ("
						+ errorCode + ")", new IOException(), errorCode);
			}
		} catch (MalformedURLException e) {
			throw new TransportException(e.getClass().getName(), e);
		} catch (IOException e) {
			// The catch runs before the finally block, so handleIOException still sees the
			// response if one was received.
			return handleIOException();
		}finally{
			// Cleared on every exit, so the next exchange sends a new request rather than
			// re-reading this response.
			httpResponse=null;
		}
	}

	/**
	 * Always throws. Example: with no response, or a response without X-F1-Auth-Status, the code
	 * is 1; a header value of 401 gives 401.
	 */
	private InputStream handleIOException() throws TransportException {
		int authStatusCode=1;
		if(httpResponse!=null&&httpResponse.getFirstHeader(KEY_AUTH_STATUS)!=null)
		authStatusCode= Integer.parseInt(httpResponse.getFirstHeader(KEY_AUTH_STATUS).getValue());
		throw new TransportException("HTTP response code is not OK ("
				+ authStatusCode + ")", new IOException(), authStatusCode);
	}

	/**
	 * Picks the error code in priority order: the X-F1-Auth-Status header, then a code parsed from
	 * the body by getErrorCode, and only when there is no body does a status of 0 become 1.
	 * Example: status 404, no header and a null stream give 404.
	 */
	private int getErrorCodes(int authStatusCode,InputStream inputStream) {
		
		if(httpResponse.getFirstHeader(KEY_AUTH_STATUS)!=null){
			authStatusCode= Integer.parseInt(httpResponse.getFirstHeader(KEY_AUTH_STATUS).getValue());
		}else if(inputStream!=null){
			authStatusCode= getErrorCode(inputStream,authStatusCode);
		} else if(authStatusCode==0){
			authStatusCode=APNLIB_AVAILABLE;
		}
		
		return authStatusCode;
	
	}

	/**
	 * Reads the whole body in 32-byte chunks into a new fByteOutputStream, decodes it with the
	 * platform default charset and hands it to the response parser. A SyncplatformServiceException
	 * with a non-zero code replaces the status. For code 4602, a message like "503:busy" yields
	 * 503, while a "422:" prefix keeps 4602. Any other exception from reading or parsing leaves
	 * the given status unchanged.
	 */
	private int getErrorCode(InputStream inputStream, int authStatusCode) {
		byte[] buf = new byte[32];
		int count = 0;
		try {
			fByteOutputStream = new ByteArrayOutputStream();
			while ((count = inputStream.read(buf)) != -1) {
				synchronized (this) {
					fByteOutputStream.write(buf, 0, count);
				}
			}
			ResponseParserHandlerImpl responseParserHandler = new ResponseParserHandlerImpl();
			responseParserHandler.parseResponse(fByteOutputStream.toString(), 28);
	
		} catch (SyncplatformServiceException e) {
			
			if(e.getErrorCode()!=0){
				authStatusCode= e.getErrorCode();
				if(authStatusCode==4602&&e.getMessage()!=null){
					String errrString=e.getMessage();
					if(errrString.contains(":")){
					String[] errorCodes=	errrString.split(":");
					if(errorCodes[0].equals("422"))
						;
					else
						authStatusCode=Integer.parseInt(errorCodes[0]);
					}
				}
				
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return authStatusCode;
	}

	/**
	 * Handles ServerBusy and Moved Permanently errors.
	 * @param authStatusCode
	 */
	private void checkStatusCode(int authStatusCode) throws TransportException {
		if (authStatusCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| authStatusCode == HttpURLConnection.HTTP_MOVED_PERM
				|| authStatusCode == HttpURLConnection.HTTP_FORBIDDEN
				|| authStatusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
			// Header names become lower-cased keys; with repeated names the later value wins. A
			// Retry-After value is stored as a Date when Utils.parseHttpDate accepts it, otherwise
			// as the raw string.
			Hashtable headerMap = new Hashtable();
			try {
				for (Header header : httpResponse.getAllHeaders()) {
					String headerKey = header.getName();
					if(headerKey!= null){
						if(headerKey.equalsIgnoreCase("Retry-After")){
							String value = header.getValue();
							try{
								Date retryDate = Utils.parseHttpDate(value);
								headerMap.put(headerKey.toLowerCase(), retryDate);
							} catch (Exception e){
								e.printStackTrace();
								headerMap.put(headerKey.toLowerCase(), value);
							}
						} else 
							headerMap.put(headerKey.toLowerCase(), header.getValue());
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (authStatusCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| authStatusCode == HttpURLConnection.HTTP_MOVED_PERM) {
				if (headerMap.get("Location".toLowerCase()) == null
						|| ((String)headerMap.get("Location".toLowerCase())).trim().length() == 0) {
					throw new TransportException("HTTP response code is not OK ("
							+ authStatusCode + ")", new IOException());
				}
				String redUrl = (String)headerMap.get("Location".toLowerCase());
				if ((redUrl.startsWith("http") && redUrl.length() < 8)
						|| (redUrl.startsWith("https") && redUrl.length() < 9))
					throw new TransportException("HTTP response code is not OK ("
							+ authStatusCode + ")", new IOException());
			}
			// Reached for all four statuses unless a redirect was rejected above; the caller gets
			// the status and the lower-cased header map.
			throw new HttpException(authStatusCode, headerMap);
		}
	}
	/**
	 * Builds the client used for https URLs. An empty key store, loaded with a null stream,
	 * satisfies the SSLSocketFactory constructor; HTTP/1.1 and UTF-8 are set, and http on port 80
	 * and https on 443 share a thread-safe connection manager. Any exception falls back to a
	 * default client, so the callers' cast to DefaultHttpClient holds in both branches.
	 */
	private HttpClient getSocketFactory(){
		try{
		KeyStore trustStore = KeyStore
		.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		SSLSocketFactory mySFactory = new MySSLSocketFactory(trustStore);
		mySFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		
		
		// sets up parameters
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
		.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", mySFactory, 443));
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(ccm, params);
		}catch(Exception e){
			e.printStackTrace();
			return new DefaultHttpClient();
		}
	}
	/**
	 * Both createSocket overrides take their sockets from a TLS SSLContext rather than from the
	 * key store given to the superclass. SSLContext.getInstance in the field initializer can throw
	 * NoSuchAlgorithmException, which is why the constructor declares it.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		public MySSLSocketFactory(KeyStore truststore)
				throws KeyManagementException, KeyStoreException,
				NoSuchAlgorithmException, UnrecoverableKeyException {
			super(truststore);
			try {
				// Default trust managers validate the server certificate chain.
				sslContext.init(null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		       return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		    }
		 
		    public Socket createSocket() throws IOException {
		        return sslContext.getSocketFactory().createSocket();
		    }
	}
	@SuppressWarnings("deprecation")
	public OutputStream prepare(ConnectionInfo connectionInfo) throws TransportException {
		fCancelled=false;
		boolean port80 = false;
		if (connectionInfo instanceof SyncConnectionInfo){
			String url = ((SyncConnectionInfo) connectionInfo).urlPath;
			if (url == null) {
				url = "";
			}
			fUrl = connectionInfo.getUrl() + url;
		}  
		 else { 

			fUrl = connectionInfo.getUrl(); 
			// account URLs do not enable the mobile network
			if(fUrl.contains("account")) 
			  port80 = true; 
			 }
		// Runs after fUrl is set because the route methods resolve its host; on failure it throws
		// before any client is built.
		if (!port80)
			enableMobileNetwork();

		try {
			
			String hostAndPort = appendPortToTheURL(fUrl);
			mLog.debug(LOG_TAG, "The URL is %s", hostAndPort);
			
			// The https client must be chosen before addHeadersToRequest, which reads that
			// client's params into httpParameters.
			httpClient = new DefaultHttpClient();
			URL connectionUrl=new URL(fUrl);
			if(connectionUrl.getProtocol().equals("https")){
			mLog.debug(LOG_TAG,"Using https as a protocol: ");	
			httpClient=(DefaultHttpClient)getSocketFactory();
			}
			addHeadersToRequest(connectionInfo, hostAndPort);
			HttpClientParams.setRedirecting(httpParameters, false);
			fByteOutputStream = new ByteArrayOutputStream();
			return fByteOutputStream;
		} catch (MalformedURLException e) {
			throw new TransportException(e.getClass().getName(), e);
		} catch (URISyntaxException e) {
			throw new TransportException(e.getClass().getName(), e);
		}
	}

	private void addHeadersToRequest(ConnectionInfo connectionInfo, String url) throws URISyntaxException {
		URI uri;
		uri = new URI(fUrl);
		httpRequestType=new HttpPost(uri);
		httpParameters=httpClient.getParams();
		httpRequestType.addHeader("accept", connectionInfo.getContentType());
		httpRequestType.addHeader("pragma", "no-cache");
		httpRequestType.addHeader("content-type", connectionInfo.getContentType());
		httpRequestType.addHeader("f1-client", "Android SyncML Client");
		httpRequestType.addHeader("Connection", "Keep-alive");
		httpRequestType.addHeader("X-F1-Caps", "gd;http;https");
		httpRequestType.addHeader("Host", url.substring(url.indexOf("//") + 2));
		httpRequestType.addHeader("X-F1-Loc", url);

		if (connectionInfo.hasMdn())
			httpRequestType.addHeader(KEY_X_F1_MDN, connectionInfo.getMdn());
	}

	/**
	 * Web-service path that builds, sends and checks in one call, returning the body stream only
	 * for 200; unlike exchange, 201 is treated as an error here. The caller's headers are added
	 * after the fixed ones. connectionInfo must be a WsgConnectionInfo, or the casts throw
	 * ClassCastException.
	 */
	public InputStream prepareAndConnect(ConnectionInfo connectionInfo) throws TransportException {

		try {
			fUrl = connectionInfo.getUrl() + ((WsgConnectionInfo) connectionInfo).servicePath;
			mLog.debug(LOG_TAG, "Preparing and Conneting and the Connection Url for the webserivce is %s", fUrl);
			String hostAndPort = appendPortToTheURL(fUrl);
			httpClient = new DefaultHttpClient();
			URL connectionUrl=new URL(fUrl);
			if(connectionUrl.getProtocol().equals("https")){
			httpClient=(DefaultHttpClient)getSocketFactory();
			}
			// java.net.URI rejects a raw '^', so it is percent-encoded before the URI is built;
			// hostAndPort was taken from the unencoded URL.
			fUrl=fUrl.replaceAll("\\^", "%5E");
			URI uri = new URI(fUrl);
			// An httpMethod other than POST, GET, PUT or DELETE leaves httpRequestType from an
			// earlier call, or null on a fresh instance.
			getHttpRequestType((WsgConnectionInfo) connectionInfo, uri);
			httpParameters=httpClient.getParams();
			httpRequestType.addHeader("X-F1-Caps", "gd;http;https");
			httpRequestType.addHeader("Host", hostAndPort.substring(hostAndPort.indexOf("//") + 2));
			httpRequestType.addHeader("X-F1-Loc", hostAndPort);
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpClientParams.setRedirecting(httpParameters, false);
			// addHeader appends, so a "connection" key among the caller's headers adds a second
			// value rather than replacing this one.
			httpRequestType.addHeader("connection", "close");
			
			for (String fromKey : ((WsgConnectionInfo) connectionInfo).headers.keySet()) {
				httpRequestType.addHeader(fromKey, ((WsgConnectionInfo) connectionInfo).headers.get(fromKey));
			}
			httpClient.setParams(httpParameters);
			httpResponse = httpClient.execute((HttpUriRequest) httpRequestType);
			int authStatusCode=httpResponse.getStatusLine().getStatusCode();
			InputStream inputStream = httpResponse.getEntity().getContent();
			if (authStatusCode == HttpURLConnection.HTTP_OK ) {
				return inputStream;
			} else {
				int errorCode = authStatusCode;
				if(httpResponse.getFirstHeader(KEY_AUTH_STATUS)!=null )
				errorCode= Integer.parseInt(httpResponse.getFirstHeader(KEY_AUTH_STATUS).getValue());
				else if(inputStream!=null){
					// The body is parsed only when X-F1-Auth-Status is absent, and is unzipped
					// first when the request's content type is "gzip".
					if(connectionHasGzip(connectionInfo)){
						inputStream=new GZIPInputStream(inputStream);
					}
					errorCode= getErrorCode(inputStream, authStatusCode);
				} 
					
				// Receives the raw status, so for 301, 302, 403 and 503 the code from the header
				// or body is not used.
				checkStatusCode(authStatusCode);
				throw new TransportException("HTTP response code is not OK ("	
						+ errorCode + ")", new IOException(),	errorCode);
			}
		} catch (MalformedURLException e) {
			throw new TransportException(e.getClass().getName(), e);
		} catch (IOException e) {
			
			// Code 0 means no response had been stored; 1 means a response without
			// X-F1-Auth-Status; otherwise the header's value is used.
			int authStatusCode=0;
			if(httpResponse!=null){
				if(httpResponse.getFirstHeader(KEY_AUTH_STATUS)!=null)
				authStatusCode= Integer.parseInt(httpResponse.getFirstHeader(KEY_AUTH_STATUS).getValue());
				else
					authStatusCode=1;
				
			}
			throw new TransportException(e.getClass().getName(), e,authStatusCode);
		} catch (URISyntaxException e) {

			throw new TransportException(e.getClass().getName(), e);
		}

	}
	private String appendPortToTheURL(String urlString) {
		String hostnameAndPort = urlString.substring(0, urlString.indexOf("/",urlString.indexOf("//") + 3));
		int port;
		if (hostnameAndPort.indexOf(":", hostnameAndPort.indexOf("//")) == -1) {
			if (hostnameAndPort.startsWith("https")) {
				port = 443;
				hostnameAndPort += ":" + port;
			} else {
				port = 80;
				hostnameAndPort += ":" + port;
			}
		}
		return hostnameAndPort;
	}

	/**
	 * Matches the method name exactly and case-sensitively; a name that matches none of the four
	 * assigns nothing.
	 */
	private void getHttpRequestType(WsgConnectionInfo connectionInfo, URI uri) {
		if(connectionInfo.httpMethod.equals("POST")){
			httpRequestType=new HttpPost(uri);
		} else if(connectionInfo.httpMethod.equals("GET")){
			httpRequestType=new HttpGet(uri);
		} else if(connectionInfo.httpMethod.equals("PUT")){
			httpRequestType=new HttpPut(uri);
		}else if(connectionInfo.httpMethod.equals("DELETE")){
			httpRequestType=new HttpDelete(uri);
		}
		
	}
	
	/**
	 * True only for a content type of exactly "gzip"; the cast requires a WsgConnectionInfo.
	 */
	private boolean connectionHasGzip(ConnectionInfo connectionInfo){
		WsgConnectionInfo wsgConnectionInfo = (WsgConnectionInfo) connectionInfo;
		if(wsgConnectionInfo.getContentType()!=null&&wsgConnectionInfo.getContentType().equals("gzip")){
			return true;
		}else 
			return false;	
	
	}

	/**
	 * Builds and sends a web-service request without checking its status. The response is kept in
	 * httpResponse, so the following exchange checks it and returns its stream instead of sending
	 * again. A body is attached only for POST and PUT, and any IOException, including a failed
	 * connection, is reported with code 1.
	 */
	public void prepareWsgPost(ConnectionInfo cinfo, byte[] content) throws TransportException {
		fUrl = cinfo.getUrl() + ((WsgConnectionInfo) cinfo).servicePath;
		// String concatenation turns a null servicePath into "null" in the line above, so fUrl is
		// rebuilt here from the base URL alone.
		if (((WsgConnectionInfo) cinfo).servicePath != null) {
			fUrl = cinfo.getUrl() + ((WsgConnectionInfo) cinfo).servicePath;
		} else {
			fUrl = cinfo.getUrl();
		}
		try {
			String hostAndPort = appendPortToTheURL(fUrl);
			mLog.verbose(LOG_TAG, "prepareWsgPost fUrl :: %s ",fUrl );
			httpClient = new DefaultHttpClient();
			URL connectionUrl=new URL(fUrl);
			if(connectionUrl.getProtocol().equals("https")){
			httpClient=(DefaultHttpClient)getSocketFactory();
			}
			fUrl=fUrl.replaceAll("\\^", "%5E");
			URI uri = new URI(fUrl);
			// Any method other than POST, GET, PUT and DELETE leaves httpRequestType as it was from
			// an earlier call.
			if(((WsgConnectionInfo) cinfo).httpMethod.equals("POST")) {
				httpRequestType=new HttpPost(uri);
			}
			else if(((WsgConnectionInfo) cinfo).httpMethod.equals("GET")){
				httpRequestType=new HttpGet(uri);
			}
			else if(((WsgConnectionInfo) cinfo).httpMethod.equals("PUT")){
				httpRequestType=new HttpPut(uri);
			}
			else if(((WsgConnectionInfo) cinfo).httpMethod.equals("DELETE")){
				httpRequestType=new HttpDelete(uri);
			}
			
			httpParameters=httpClient.getParams();
			
			httpRequestType.addHeader("X-F1-Caps", "gd;http;https");
			httpRequestType.addHeader("Host", hostAndPort.substring(hostAndPort.indexOf("//") + 2));
			httpRequestType.addHeader("X-F1-Loc", hostAndPort);
			
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpClientParams.setRedirecting(httpParameters, false);
			httpClient.setParams(httpParameters);
			
			httpRequestType.addHeader("connection", "close");
            for (String fromKey : ((WsgConnectionInfo)cinfo).headers.keySet()) {
            	httpRequestType.addHeader(fromKey, ((WsgConnectionInfo) cinfo).headers.get(fromKey));
            }
            
            if(((WsgConnectionInfo) cinfo).httpMethod.equals("POST")) {
            	((HttpPost)httpRequestType).setEntity(new ByteArrayEntity(content));
			}
			else if(((WsgConnectionInfo) cinfo).httpMethod.equals("PUT")){
				((HttpPut)httpRequestType).setEntity(new ByteArrayEntity(content));
			}
			
            httpResponse = httpClient.execute((HttpUriRequest) httpRequestType);

		} catch (MalformedURLException e) {
			throw new TransportException(e.getClass().getName(), e);
		} catch (IOException e) {
			throw new TransportException(e.getClass().getName(), e,1);
		} catch (URISyntaxException e) {
			throw new TransportException(e.getClass().getName(), e);
		}
	}

	/**
	 * Each service request gets its own transport, so per-request fields are not shared between
	 * callers, while the static connectivity state is.
	 */
	public Object getService() {
		return new AndroidHttpTransport();
	}

	public void ungetService(Object service) {
		
	}

	/**
	 * Takes the Android Context from the bundle context and caches it and the ConnectivityManager
	 * in statics used by every instance.
	 */
	public void start(BundleContext context) {
		Object service = context.getService(android.content.Context.class
				.getName());
		fAndroidContext = (Context) service;
		fConnMgr = (ConnectivityManager) fAndroidContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void stop(BundleContext context) {
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private void testAPNLib() {
		try {
			PackageManager packageManager = fAndroidContext
					.getPackageManager();
			String[] sysLibs = new String[] {};
	
			if(packageManager!=null){
				sysLibs = packageManager.getSystemSharedLibraryNames();
			}
	
			apnlibAvail = APNLIB_NOTAVAILABLE;

			for (String libName : sysLibs) {
				if (libName.equals("com.vzw.apnlib")) {
					apnlibAvail = APNLIB_AVAILABLE;
					break;
				}
			}
		} catch (Exception e) {
			mLog.verbose(LOG_TAG, "Cloud testAPNLib excp is %s" +
					e.toString());
		}
		mLog.verbose(LOG_TAG, "Cloud testAPNLib = %d", apnlibAvail);
	}

	/**
	 * Does the same steps as obtainLteHipriConnection through the APN library loaded by
	 * reflection. It starts the feature unless it was started within 15 s, polls isConnected once
	 * and then up to 5 more times 5 s apart, and asks for a route to fUrl's resolved address. Any
	 * reflection, sleep or lookup exception ends in false, and every false path resets the start
	 * time to 0. It does not check fCancelled.
	 */
	final boolean obtainLteHipriConnectionWithVZWLib()  {
		boolean couldObtainHipriConnection = false;
		int attempts = 0;
		try{
		Class<?> cls = Class.forName("com.vzw.apnlib.VZWAPNLib");
		Method getinstance = cls.getMethod("getInstance", Context.class);
		Object cl = getinstance.invoke(null, fAndroidContext);
		
		long hipriconnectiontime = System.currentTimeMillis() - lastSuccessHipriconnectionTime;
		if (hipriconnectiontime > HIPRI_RETRY_TIME) {

			mLog.verbose(LOG_TAG, "-----Cloud obtainLteHipriConnectionWithVZWLib--------startUsingNF (hipri)");

			Method NF = cls.getMethod("startUsingNetworkFeature");
			NF.invoke(cl, null);

			lastSuccessHipriconnectionTime = System.currentTimeMillis();
		}
			Method method = cls.getMethod("isConnected");
			Object resp = method.invoke(cl);
			couldObtainHipriConnection = (Boolean) resp;

			// attempts counts retries after the first check, so at most 25 s are spent sleeping
			// here.
			while (couldObtainHipriConnection != true) {
				if (attempts == MAX_ATTEMPTS){
					break;
				}

				Thread.sleep(5000);

				resp = method.invoke(cl);
				couldObtainHipriConnection = (Boolean) resp;

				mLog.verbose(LOG_TAG, "-----Cloud VZWLib--------connected="
						+ couldObtainHipriConnection);

				attempts++;
			}
			if (couldObtainHipriConnection == true){
				method = cls.getMethod("requestRouteToHost", InetAddress.class);
				resp = method.invoke(cl, InetAddress.getByName(Uri.parse(fUrl)
						.getHost()));

				mLog.verbose(LOG_TAG, "-----Cloud reqRtToHost response=:" + (Boolean) resp);

				if ((Boolean) resp)
					return true;
			}
			
		} catch (Exception e) {
			mLog.verbose(LOG_TAG, "-----Cloud obtainLteHipriConnectionWithVZWLib:" + e);
		}
		/*
		 * Sets to unsuccessful connection. This is necessary so in the next attempt
		 * it does not think it would not invoke startUsingNF
		 */
		lastSuccessHipriconnectionTime = 0;
		mLog.verbose(LOG_TAG, "-----Cloud obtainLteHipriConnectionWithVZWLib--------returning false");
		return false;
	}

	/**
	 * Starts the enableHIPRI feature on the mobile network unless it was started within the last
	 * 15 s. It then checks up to 5 times whether the HIPRI network is connected and, if so,
	 * requests a route to fUrl's host. It sleeps 5 s between checks but not after the last, so at
	 * most 20 s are spent waiting, and close stops it at the next check. On success it returns
	 * true and keeps the start time; otherwise it resets the time to 0 and returns false.
	 */
	final boolean obtainLteHipriConnection() {
		boolean couldObtainHipriConnection = false;
		int attempts = 0;
		mLog.verbose(LOG_TAG, "Cloud obtainLteHipriConnection  LTE");
		long hipriconnectiontime = System.currentTimeMillis() - lastSuccessHipriconnectionTime;
		if (hipriconnectiontime > HIPRI_RETRY_TIME) {

			mLog.verbose(LOG_TAG, "Cloud obtainLteHipriConnection  startUsingNF (hipri)");

			fConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, NETWORK_FEATURE);
			lastSuccessHipriconnectionTime = System.currentTimeMillis();
		}

		while (couldObtainHipriConnection != true) {
			if (attempts == MAX_ATTEMPTS || fCancelled)
				break;

			mLog.verbose(LOG_TAG, "Cloud obtainLteHipriConnection, checking isConnected, attempt %s", attempts);

				if (fConnMgr.getNetworkInfo(TYPE_MOBILE_HIPRI).isConnected()) {

					mLog.verbose(LOG_TAG, "Cloud obtainLteHipriConnection calling requestRouteToHost");

					// attempt to route to host. If it succeeds, we can
					// move on.
					couldObtainHipriConnection = fConnMgr.requestRouteToHost(TYPE_MOBILE_HIPRI,
							lookupHost(fUrl));

					if (couldObtainHipriConnection == true) {

						mLog.verbose(LOG_TAG, "Cloud obtainLteHipriConnection requestRouteToHost worked returning true");

						return true;
					}
				}

			try {
				if (attempts + 1 < MAX_ATTEMPTS)
					Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			attempts++;
		}
		/*
		 * Sets to unsuccessful connection. This is necessary so in the next attempt
		 * it does not think it would not invoke startUsingNF
		 */
		lastSuccessHipriconnectionTime = 0;
		mLog.debug(LOG_TAG, "Cloud obtainLteHipriConnection ,requestRouteToHost failed returning false");

		return couldObtainHipriConnection;

	}
	/**
	 * True only when the telephony data state is DATA_CONNECTED; connecting or suspended states
	 * give false.
	 */
	public boolean checkMobileNetwork() {
		TelephonyManager tm = (TelephonyManager) fAndroidContext.getSystemService(Context.TELEPHONY_SERVICE);
		return TelephonyManager.DATA_CONNECTED == tm.getDataState();
	}
	/**
	 * Get the integer value for the host.
	 * 
	 * @param hostname
	 * @return -1 if the host doesn't explicitly exist, otherwise its integer
	 *         equivalent.
	 */
	private int lookupHost(String hostname) {
		InetAddress inetAddress;

		try {
			// hostname is a full URL here; Uri.parse extracts its host before the lookup.
			inetAddress = InetAddress.getByName(Uri.parse(hostname).getHost());
		} catch (UnknownHostException e) {
			return -1;
		}

		byte[] addrBytes;
		int addr;

		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);

		return addr;
	}
	
	@TargetApi(Build.VERSION_CODES.DONUT)
	private boolean isSystemApp(Context pContext) {
		return ((pContext.getApplicationInfo().flags &
				(ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
	} 

	/**
	 * Obtains a mobile HIPRI route to the server when running as a system app
	 * that is not set to use Wi-Fi.
	 */

	private void enableMobileNetwork() throws TransportException {

		fCancelled = false;
		boolean isEnabled = false;

		// A non-system app returns without a route and without an error, as does a system app
		// whose network-type setting is "wifi".
		if (!isSystemApp(fAndroidContext)) {
			mLog.debug(LOG_TAG, "The application is not in System Space");
		} else if (!KEY_NETWORK_TYPE_WIFI.equals(Settings.System.getString(
				fAndroidContext.getContentResolver(), KEY_NETWORK_TYPE))) {

			// The probe runs only while the flag is unknown; an available library without the
			// granted permission is treated as not available.
			if (apnlibAvail == APNLIB_UNKNOWN) {
				testAPNLib();
				if ((apnlibAvail == APNLIB_AVAILABLE)
						&& (!hasVZWAPNLIBPermission(fAndroidContext)))
					apnlibAvail = APNLIB_NOTAVAILABLE;
			}

			NetworkInfo ni = fConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A connected or connecting Wi-Fi network counts as success without touching the
			// mobile route or the monitor.
			if ((ni != null) && ni.isConnectedOrConnecting()) {
				isEnabled = true; // already on WIFI ...
			} else {
				mLog.debug(LOG_TAG, "obtain hipri subtype is LTE");
				// stop the previous channel monitor
				stopChannelMonitoring();
				isEnabled = (apnlibAvail == APNLIB_AVAILABLE) ? obtainLteHipriConnectionWithVZWLib() :
					obtainLteHipriConnection();
				// A new monitor starts even when the route was not obtained, so it keeps retrying
				// every 30 s until close or the next call replaces it; the exception below is
				// thrown after it has started.
				synchronized (this) {
					fChannelMonitor = new ChannelMonitor();
					fChannelMonitor.start();

				}
			}
			if (!isEnabled) {
				throw new TransportException(
						"Failed to enable mobile network", new IOException(), 1);
			}

		}
	}
	
	 /**
	  * Checks whether the calling process or this app holds the library's permission;
	  * enableMobileNetwork uses the result to downgrade an available library to not available.
	  */
	 private boolean hasVZWAPNLIBPermission(Context context) {

		// checks whether this application has been granted the permission to use the APN library
		 int permission = context.checkCallingOrSelfPermission("com.vzw.APNPERMISSION");
		 mLog.verbose(LOG_TAG, "---Cloud permissionGranted for VZWAPNLIB=" + permission);
		    return permission == PackageManager.PERMISSION_GRANTED;
		   
		  }
	 /**
	  * Cancels and drops the shared monitor if one exists; errors from cancel are only printed.
	  */
	 private void stopChannelMonitoring() {
		 
		 if (null != fChannelMonitor) {
				
			 try {
					fChannelMonitor.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				fChannelMonitor = null;
		 }
		
	 }
	 
	 
	 /**
	  * Repeats the route request every 30 s with whichever method the library flag selects.
	  * Exceptions, including the InterruptedException that cancel raises during the sleep, are
	  * printed, and the loop then re-checks running.
	  */
	 private class ChannelMonitor extends Thread {
			boolean running = true;

			public void run() {
				while (running) {
					try {

						Thread.sleep(30000);
						// Checked again after the sleep, so a cancel during the wait skips the
						// route request.
						if (running) {
							mLog.verbose(LOG_TAG, "-----calling BuA from----- loop");
							if (apnlibAvail == APNLIB_AVAILABLE) {
								obtainLteHipriConnectionWithVZWLib();
							} else {
								obtainLteHipriConnection();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			/**
			 * Clearing running ends the loop, and the interrupt cuts short a 30 s sleep in
			 * progress.
			 */
			public final void cancel() {
				running = false;
				try {
					interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
}

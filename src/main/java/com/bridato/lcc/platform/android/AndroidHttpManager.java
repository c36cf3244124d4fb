/*
 * Sends HTTP requests for the platform through one Apache-based client, which the constructor
 * configures from configuration keys for cookies, proxy and redirects. The verb overloads pass
 * their arguments to the inherited send along with a method name, and createOperation overrides
 * the base-class hook that builds an operation. An operation's run builds the request, resolves
 * the target host, and executes the request with the shared cookie context. It then hands the
 * wrapped response to the callback and afterwards drains and releases it, while cancel aborts the
 * request only while it is in flight.
 */
package com.bridato.lcc.platform.android;

import android.content.Context;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.common.HttpManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestExpectContinue;

public class AndroidHttpManager extends HttpManagerImpl {
    /**
     * Created and initialized once in the constructor; every operation executes through this
     * client, so parameters set on it apply to all of them.
     */
    final AndroidHttpClient httpClient;

    /**
     * Shared by all operations, so cookies received by one request are sent with later ones; it
     * holds no cookie store when cookies are disabled.
     */
    final HttpContext cookieContext = new BasicHttpContext();
    
	/**
	 * The client is initialized before its parameters are set below; a local cookie store that
	 * fails to open turns into a RuntimeException here.
	 */
	public AndroidHttpManager(Context context, Configuration configuration, Platform platform) {
		super(platform, configuration);
		
		httpClient = new AndroidHttpClient(context, this.configuration, this.platform);

		httpClient.initialize();
		
		// Cookies stay on unless disableCookies is exactly "true"; this check is case-sensitive,
		// while the other flags ignore case.
		if (!"true".equals(configuration.getStringValue("disableCookies"))) {
			CookieStore cookieStore;
			
			if ("true".equalsIgnoreCase(configuration.getStringValue("useCookieContentProvider"))) {
				cookieStore = new AndroidRemoteCookieStore(context, this.platform);
			} else {
				try {
					cookieStore = new AndroidLocalCookieStore(context);
				} catch (IOException e) {
                    throw new RuntimeException(e);
				}
			}
			cookieContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
		
    	// A missing or empty proxyPort gives port 80 and "8080" gives 8080; a non-numeric value
    	// throws NumberFormatException out of the constructor.
    	if ("true".equalsIgnoreCase(configuration.getStringValue("useProxy"))) {
    		String host = configuration.getStringValue("proxyHost");
    		String port = configuration.getStringValue("proxyPort");
    		
    		int portNumber = 80;
    		if ((port != null) && !"".equals(port)) {
    			portNumber = Integer.valueOf(port);
    		}
    		
	        HttpHost proxy = new HttpHost(host, portNumber);
	        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    	}
    	
    	// Redirects are switched off only for an explicit "false"; a missing key keeps the
    	// client's default.
    	if ("false".equalsIgnoreCase(configuration.getStringValue("useAutoRedirect"))) {
    		HttpClientParams.setRedirecting(httpClient.getParams(), false);
    	}
	}

	/**
	 * The returned operation does nothing until run is called, and every failure inside run
	 * reaches the callback's onError rather than the caller.
	 */
	@Override
	protected final HttpOperation createOperation(final String method, final String url, final KeyValuePair[] headers, final InputStream body, final byte[] bodyBytes, final HttpCallback callback) {
		return new HttpOperation() {
            // Held so cancel can abort it; it is set during run and cleared once execute returns.
            HttpRequestBase request;
			
			@Override
			public void run() {
    			org.apache.http.HttpResponse response = null;
    			AndroidHttpResponse responseImpl = null;
				try {
					// Method names match case-insensitively; DELETE uses the entity-enclosing
					// subclass below so it can carry a body, and any other name throws, which the
					// catch hands to onError.
					if ("POST".equalsIgnoreCase(method)) {
						request = new HttpPost(url);
					} else if ("PUT".equalsIgnoreCase(method)) {
						request = new HttpPut(url);
					} else if ("GET".equalsIgnoreCase(method)) {
						request = new HttpGet(url);
					} else if ("HEAD".equalsIgnoreCase(method)) {
						request = new HttpHead(url);
					} else if ("DELETE".equalsIgnoreCase(method)) {
						request = new HttpDeleteWithBody(AndroidHttpManager.this, url);
					} else {
						throw new IllegalArgumentException("Unsupported method: " + method);
					}
					
					// -1 tells InputStreamEntity that the length is unknown.
					int size = -1;
					
					// A Content-Length header is not forwarded; its value becomes the stream
					// entity's length instead, so "512" gives a 512-byte entity. headers must not
					// be null, and a non-numeric length ends in onError.
					for (int i = 0; i < headers.length; i++) {
						if ("Content-Length".equalsIgnoreCase(headers[i].getKey())) {
							size = Integer.parseInt(headers[i].getValue());
						} else {
	    					request.addHeader(headers[i].getKey(), headers[i].getValue());
						}
					}
					
                    // AndroidHttpResponse unwraps both gzip and x-gzip content, so the callback
                    // sees plain bytes.
                    if ("true".equalsIgnoreCase(configuration.getStringValue("useGZIP"))) {
                		request.addHeader("Accept-Encoding", "x-gzip");
                    }

					// Only POST, PUT and DELETE reach this branch; a stream body wins over
					// bodyBytes when both are given, and the client's Expect: 100-continue
					// interceptor is removed before the body is sent.
					if (request instanceof HttpEntityEnclosingRequestBase) {
						if (body != null) {
			                ((HttpEntityEnclosingRequestBase) request).setEntity(new InputStreamEntity(body, size));
						} else if (bodyBytes != null) {
			                ((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(bodyBytes));
						}
		    			httpClient.removeRequestInterceptorByClass(RequestExpectContinue.class);
					}

					// URI.create throws IllegalArgumentException for a malformed url, which ends
					// in onError.
					request.setURI(URI.create(url));
					
	                // Without an explicit port, http keeps HttpHost's default and https gets 443,
	                // and any other scheme is rejected. An explicit port is kept with the URI's
	                // own scheme, e.g. 8443 with https.
	                int port = request.getURI().getPort();
	                HttpHost target;
	                if (-1 == port) {
	                    if ("http".equalsIgnoreCase(request.getURI().getScheme())) {
	                        target = new HttpHost(request.getURI().getHost());
	                    } else if ("https".equalsIgnoreCase(request.getURI().getScheme())) {
	                        target = new HttpHost(request.getURI().getHost(), 443, "https");
	                    } else {
	                    	throw new Exception("Invalid scheme");
	                    }
	                } else {
	                    target = new HttpHost(request.getURI().getHost(), port, request.getURI().getScheme());
	                }
	                
					// Passing the shared context is what attaches the cookie store to this
					// request.
					response = httpClient.execute(target, request, cookieContext);
					// Locks the operation, as cancel does, so a cancel after execute has returned
					// finds no request to abort.
					synchronized (this) {
						request = null;	
					}
					
					responseImpl = new AndroidHttpResponse(response);
					
					// The content is closed in the finally block, so the callback must read it
					// before onResponse returns; an exception thrown by onResponse is also passed
					// to onError.
					callback.onResponse(responseImpl);
				} catch (Throwable t) {
					callback.onError(t);
				} finally {
					// Consuming the entity drains any unread body so the client can reuse the
					// connection; release then closes the stream AndroidHttpResponse may have
					// opened.
					request = null;
					
					if (response != null) {
						final HttpEntity entity = response.getEntity();

						if (entity != null) {
							try {
								entity.consumeContent();
							} catch (IOException ignored) {
							}
						}
					}
					if (responseImpl != null) {
    					responseImpl.release();
					}
				}
			}

			@Override
			public final void cancel() {
				synchronized (this) {
					if (request != null) {
						request.abort();
					}
				}
			}
		};
	}

	
    /**
     * Stream overloads pass bodySize with the stream, byte-array overloads pass the bytes with a
     * null stream and size 0, and bodiless verbs pass nulls; send takes the byte array before the
     * stream.
     */
    @Override
    public final HttpOperation post(boolean change, InputStream body, int bodySize,
    		String contentType, KeyValuePair[] headers, String url, KeyValuePair[] query,
    		String user, String password, Object tag,
    		HttpCallback callback) {
    	return send(change, "POST", null, body, bodySize, contentType, headers, url, query, user, password, tag, callback);
    }
    
    @Override
    public final HttpOperation post(boolean change, byte[] bodyBytes,
    		String contentType, KeyValuePair[] headers, String url, KeyValuePair[] query,
    		String user, String password, Object tag,
    		HttpCallback callback) {
    	return send(change, "POST", bodyBytes, null, 0, contentType, headers, url, query, user, password, tag, callback);
    }

    @Override
    public final HttpOperation put(boolean change, InputStream body, int bodySize,
    		String contentType, KeyValuePair[] headers, String url, KeyValuePair[] query,
    		String user, String password, Object tag,
    		HttpCallback callback) {
    	return send(change, "PUT", null, body, bodySize, contentType, headers, url, query, user, password, tag, callback);
    }
 
    @Override
    public final HttpOperation put(boolean change, byte[] bodyBytes,
    		String contentType, KeyValuePair[] headers, String url, KeyValuePair[] query,
    		String user, String password, Object tag,
    		HttpCallback callback) {
    	return send(change, "PUT", bodyBytes, null, 0, contentType, headers, url, query, user, password, tag, callback);
    }

    @Override
    public final HttpOperation post(boolean change, KeyValuePair[] headers,
    		String url, KeyValuePair[] query, String user, String password, Object tag,
    		HttpCallback callback) {
    	return send(change, "POST", null, null, 0, null, headers, url, query, user, password, tag, callback);
    }

    @Override
    public final HttpOperation put(boolean change, KeyValuePair[] headers,
    		String url, KeyValuePair[] query, String user, String password, Object tag,
    		HttpCallback callback) {
    	return send(change, "PUT", null, null, 0, null, headers, url, query, user, password, tag, callback);
    }
    
    @Override
    public final HttpOperation get(boolean change, KeyValuePair[] headers,
    		String url, KeyValuePair[] query, String user, String password, Object tag,
    		HttpCallback callback) {
    	return send(change, "GET", null, null, 0, null, headers, url, query, user, password, tag, callback);
    }
    
    @Override
    public final HttpOperation head(boolean change, KeyValuePair[] headers,
    		String url, KeyValuePair[] query, String user, String password, Object tag,
    		HttpCallback callback) {
    	return send(change, "HEAD", null, null, 0, null, headers, url, query, user, password, tag, callback);
    }

    @Override
    public final HttpOperation delete(boolean change, KeyValuePair[] headers,
    		String url, KeyValuePair[] query, String user, String password, Object tag,
    		HttpCallback callback) {
    	return send(change, "DELETE", null, null, 0, null, headers, url, query, user, password, tag, callback);
    }
	
    /**
     * Exposes the shared client, so changes made through it affect every later operation.
     */
    public final AndroidHttpClient getHttpClient() {
    	return httpClient;
    }
    
    /**
	 * DELETE request that can carry a body.
	 */
	static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		final AndroidHttpManager manager;
		
		public HttpDeleteWithBody(AndroidHttpManager manager, String url) {
			this.manager = manager;
			setURI(URI.create(url));
		}

		/**
		 * Reports DELETE so the entity-enclosing base sends a DELETE request that may carry a
		 * body.
		 */
		@Override
		public String getMethod() {
			return "DELETE";
		}
	}

}

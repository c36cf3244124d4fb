/*
 * Sends authenticated GET, POST and DELETE requests through a ConnectionClient and wraps each
 * answer in an HttpResponseData. Each execute method turns the HttpRequestData URL into a URI and
 * builds a relative request line from its path and query. It adds default headers (authorization,
 * client identity, optional gzip) before the caller's own headers and header removals, and derives
 * the target host separately. All three send through executeWithRetry, which retries I/O failures
 * with doubling delays and may put the app into offline mode. The caller owns the returned body
 * stream and releases it with closeResponseStream.
 */
package com.bridato.syncdrive.android.model.transport.http;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Shared as a singleton, so every caller sees the same resetPending flag.
 */
@Singleton
public class HttpRequest {

    private static final String TAG = "transport.http.HttpRequest";

    private static final String HEADER_ACCEPT_ENCODING = "Accept-encoding";

    private static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * The token goes between the quotes of the first field, e.g. token abc gives NWB token="abc"
     * authVersion="1.0"; it is used for both stored tokens and share tokens.
     */
    private static final String HEADER_VALUE_AUTH_FORMAT = "NWB token=\"%s\" authVersion=\"1.0\"";

    private static final String HEADER_CLIENT_IDENTIFIER = "X-Client-Identifier";

    private static final String HEADER_CLIENT_PLATFORM = "X-Client-Platform";

    private static final String HEADER_UA = "User-Agent";

    private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

    /**
     * Request header name dropped, compared ignoring case, only when POST headers are built.
     */
    private static final String HEADER_IGNORE = "X-Vault-Response-Transformation";

    /**
     * Value sent as Accept-encoding; responses are only unwrapped when Content-Encoding is exactly
     * gzip.
     */
    private static final String HCCAPI_FOR_GZIP = "gzip, deflate";

    private static final int DEFAULT_SSL_PORT = 443;

    /**
     * Set as SO_TIMEOUT, in milliseconds, on each request's params before it is sent.
     */
    private static final int HTTP_READ_TIMEOUT = 30000;

    private final OfflineModeManager offlineModeManager;

    private final Log log;
    private final DebugProperties debugProperties;
    private final Converter converter;

    private final ConnectionClient connectionClient;
    private final Client client;
    private final AuthenticationStorage authenticationStorage;

    private final WifiStatusProvider wifiStatusProvider;


    /**
     * Set by setResetPending and cleared by each execute method once headers are in place; nothing
     * else in this class depends on it.
     */
    private boolean resetPending = false;

    @Inject
    public HttpRequest(OfflineModeManager offlineModeManager, Log log,
            ConnectionClient connectionClient, Converter converter,
            DebugProperties debugProperties, WifiStatusProvider wifiStatusProvider,
            Client client, AuthenticationStorage authenticationStorage) {
        this.offlineModeManager = offlineModeManager;
        this.log = log;
        this.connectionClient = connectionClient;
        this.converter = converter;
        this.debugProperties = debugProperties;
        this.wifiStatusProvider = wifiStatusProvider;
        this.client = client;
        this.authenticationStorage = authenticationStorage;
    }

    // The argument is ignored; the flag is always set.
    public final void setResetPending(boolean pending) {
        this.resetPending = true;
    }

    //
    // Strips the default https port (443) from the url, if present
    //
    private static String stripDefaultPort(String originalUrl) {
        String modifiedUrl = originalUrl;
        if (modifiedUrl.indexOf("%3A443") != -1) {
            modifiedUrl = modifiedUrl.replaceFirst("%3A443", ":443");
        }
        String defaultUrl = modifiedUrl;
        if (defaultUrl.indexOf(":443") != -1) {
            defaultUrl = defaultUrl.replaceFirst(":443", "");
        }

        // Keeps the port if it was not contained in the url or if the stripped
        // url no longer contains a ':' separator
        if (defaultUrl != modifiedUrl && defaultUrl.indexOf(":") != -1) {
            return defaultUrl;
        } else {
            return modifiedUrl;
        }
    }

    /**
     * An explicit port is kept with the URI's scheme; with no port, http gets a plain host and
     * https gets port 443. Returns null for an empty host, or for no port with a scheme other than
     * http or https; callers then end with err_conn.
     */
    private static HttpHost hostFromUri(URI uri) {
        HttpHost host = null;
        int port = uri.getPort();

        if (!TextUtils.isEmpty(uri.getHost())) {
            if (-1 == port) {
                if (uri.getScheme().equalsIgnoreCase("http")) {
                    host = new HttpHost(uri.getHost());
                } else if (uri.getScheme().equalsIgnoreCase("https")) {
                    host = new HttpHost(uri.getHost(), DEFAULT_SSL_PORT, "https");
                }
            } else {
                host = new HttpHost(uri.getHost(), port, uri.getScheme());
            }
        }
        return host;
    }

    /**
     * Executes a GET request and handles the REST style query parameters.
     */
    @SneakyThrows
    public final HttpResponseData executeGet(HttpRequestData request) throws IOException {
        // @SneakyThrows lets the checked ModelException escape though only IOException is
        // declared. A null or empty URL fails with err_filenotfound before anything is sent.
        ModelException modEx = null;

        if (request.getUrl() == null || request.getUrl().length() == 0) {
            modEx = new ModelException("err_filenotfound");
            throw modEx;
        }

        log.debug(TAG, "> get()");
        HttpResponseData response = null;

        String queryString = request.getUrl();

        if (request.getEncodedQueryString() != null && request.getEncodedQueryString().length() > 0) {
            queryString += "?" + request.getEncodedQueryString();
        }

        // The URI class expects an URI conform string (as per the RFC 2396).

        HttpResponse httpResponse = null;

        queryString = Converter.encodeUrl(queryString);

        queryString = stripDefaultPort(queryString);

        log.debug(TAG, "[get] %s", queryString);

        try {
            // The URI is only split here: the request line gets the path plus raw query with
            // spaces as %20, while scheme, host and port go into the HttpHost.
            URI uri = new URI(queryString);

            log.verbose(TAG, "uri.getPath() = %s", uri.getPath());
            log.verbose(TAG, "uri.getQuery() = %s", uri.getQuery());

            HttpGet get = new HttpGet(encodeSpaces(uri.getPath()
                    + (uri.getRawQuery() != null ? ("?" + uri.getRawQuery()) : "")));

            setGetHeaders(get, request);

            if (resetPending) {
                resetPending = false;
            }

            // A null host skips sending, so httpResponse stays null and err_conn is thrown below.
            HttpHost h = hostFromUri(uri);
            if (h != null) {
                log.debug(TAG, "server: %s\nquery: %s", h.toURI(), get.getURI());
                get.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_READ_TIMEOUT);
                httpResponse = executeWithRetry(connectionClient, h, get, request.isShareRequest());
            }

            // executeWithRetry also returns null when retries ran out without network or a wait
            // was interrupted.
            if (httpResponse == null) {
                modEx = new ModelException("err_conn");
                throw modEx;
            }

            response = new HttpResponseData(converter);
            response.setRequest(get);
            // The status code is stored as the priority and the reason phrase as the label.
            response.setPriority(httpResponse.getStatusLine().getStatusCode());
            response.setLabel(httpResponse.getStatusLine().getReasonPhrase());
            addResponseHeaders(httpResponse, response);
            // The stream stays null when there is no entity or reading it fails. Gzip content is
            // unwrapped while reading, and the caller must close the stream.
            try {
                if (httpResponse.getEntity() == null) {
                    /* no content */
                } else if (hasGzipEncoding(httpResponse)) {
                    response.setStream(new GZIPInputStream(httpResponse.getEntity().getContent()));
                } else {
                    response.setStream(httpResponse.getEntity().getContent());
                }
            } catch (IOException ie) {
                /* no content */
            }

        } catch (URISyntaxException e) {
            // A URL that URI cannot parse surfaces as err_url carrying the parser's message.
            modEx = new ModelException("err_url", e.getMessage(), e);
            throw modEx;
        }
        log.debug(TAG, "< get(): reponseCode= %d", response.getPriority());

        return response;
    }

    /**
     * execute DELETE method with important headers
     */
    @SneakyThrows
    public final HttpResponseData executeDelete(HttpRequestData request) throws IOException {
        // Same flow as executeGet, but the URL is not checked for emptiness, and response headers
        // are copied after the body stream is set.
        log.debug(TAG, ">> delete");
        // Unlike GET, the URL is not run through Converter.encodeUrl; the query comes from
        // getEncodedQueryString.
        String queryString = stripDefaultPort(request.getUrl());
        log.debug(TAG, "[delete] %s", queryString);
        HttpResponseData response = null;

        HttpResponse httpResponse = null;

        try {
            URI uri = new URI(queryString);

            log.verbose(TAG, "uri.getPath() = %s", uri.getPath());
            log.verbose(TAG, "uri.getQuery() = %s", uri.getQuery());

            // The query comes from the request's parameters, not from the URL; any query already
            // in the URL is not sent, and ? is added whenever the encoded query is non-null.
            HttpDelete d = new HttpDelete(encodeSpaces(uri.getPath()
                    + (request.getEncodedQueryString() != null ? ("?" + request.getEncodedQueryString()) : "")));
            setDeleteHeaders(d, request);

            if (resetPending) {
                resetPending = false;
            }

            HttpHost h = hostFromUri(uri);
            if (h != null) {
                d.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_READ_TIMEOUT);
                httpResponse = executeWithRetry(connectionClient, h, d, request.isShareRequest());
            }

            if (httpResponse == null) {
                throw new ModelException("err_conn");
            }

            response = new HttpResponseData(converter);
            response.setRequest(d);
            response.setPriority(httpResponse.getStatusLine().getStatusCode());
            response.setLabel(httpResponse.getStatusLine().getReasonPhrase());
            log.debug(TAG, "ResponseCode: %d", response.getPriority());

            try {
                if (hasGzipEncoding(httpResponse)) {
                    response.setStream(new GZIPInputStream(httpResponse.getEntity().getContent()));
                } else {
                    if (null != httpResponse.getEntity()) {
                        response.setStream(httpResponse.getEntity().getContent());
                    }
                }
            } catch (IOException ie) {
                /* no content */
            }
            addResponseHeaders(httpResponse, response);

        } catch (URISyntaxException e) {
            throw new ModelException("err_url", e.getMessage(), e);
        }
        log.debug(TAG, "[delete] reponseCode= %d", response.getPriority());
        log.debug(TAG, "<< delete");
        return response;
    }

    /**
     * Executes a POST request. Without a body, the parameters are sent as a
     * form entity.
     */
    @SneakyThrows
    public final HttpResponseData executePost(HttpRequestData request) throws IOException {
        // Like GET, but the URL goes only through stripDefaultPort, not Converter.encodeUrl.
        // Parameters travel in the body unless an explicit body is set.
        log.debug(TAG, "> post()");

        String queryString = stripDefaultPort(request.getUrl());
        log.debug(TAG, "[post] %s", queryString);

        HttpResponseData response = null;

        HttpResponse httpResponse = null;

        try {
            URI uri = new URI(queryString);

            log.verbose(TAG, "uri.getPath() = %s", uri.getPath());
            log.verbose(TAG, "uri.getQuery() = %s", uri.getQuery());

            // Uses the raw query, as GET does.
            HttpPost post = new HttpPost(encodeSpaces(uri.getPath()
                    + (uri.getRawQuery() != null ? ("?" + uri.getRawQuery()) : "")));
            setPostHeaders(post, request);

            if (resetPending) {
                resetPending = false;
            }

            // An explicit body wins, and the parameter list is then not sent at all; without one,
            // parameters become a UTF-8 form entity.
            StringEntity stringEntity = request.getBody();
            if (stringEntity == null) {
                setFormEntity(post, request);
            } else {
                post.setEntity(stringEntity);
            }

            /* send the request and wait for the answer */

            HttpHost h = hostFromUri(uri);
            if (h != null) {
                log.debug(TAG, "server: %s", h.toURI());
                log.debug(TAG, "query: %s", post.getURI());

                post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_READ_TIMEOUT);
                httpResponse = executeWithRetry(connectionClient, h, post, request.isShareRequest());
            }

            if (httpResponse == null) {
                throw new ModelException("err_conn");
            }

            response = new HttpResponseData(converter);
            response.setRequest(post);
            response.setPriority(httpResponse.getStatusLine().getStatusCode());
            response.setLabel(httpResponse.getStatusLine().getReasonPhrase());
            log.debug(TAG, "ResponseCode: %d", response.getPriority());

            try {
                if (httpResponse.getEntity() == null) {
                    /* no content */
                } else if (hasGzipEncoding(httpResponse)) {
                    response.setStream(new GZIPInputStream(httpResponse.getEntity().getContent()));
                } else {
                    response.setStream(httpResponse.getEntity().getContent());
                }
            } catch (IOException ie) {
                /* no content */
            }
            addResponseHeaders(httpResponse, response);
        } catch (URISyntaxException e) {
            throw new ModelException("err_url", e.getMessage(), e);
        }

        log.debug(TAG, "< post(): reponseCode= %d", response.getPriority());
        return response;
    }

    /**
     * Creates a form entity and sets it on the request.
     */
    private static void setFormEntity(HttpPost method, HttpRequestData request)
            throws UnsupportedEncodingException {

        // Null entries and entries with a null name or value are skipped; values are sent via
        // toString. Example: a=1 and b=null give the form body a=1.
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        for (HttpElement parameter : request.getParameters()) {
            if (parameter != null && parameter.getName() != null && parameter.getValue() != null) {
                String key = parameter.getName();
                String value = parameter.getValue().toString();
                queryParams.add(new BasicNameValuePair(key, value));
            }
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(queryParams, "UTF-8");
        method.setEntity(entity);
    }

    /**
     * Order matters: defaults first, then each element with a non-null value as an added header,
     * so a name may appear twice. Then every header named in request.getValues() is removed, which
     * also strips defaults such as Authorization or User-Agent.
     */
    private void setDeleteHeaders(HttpDelete method, HttpRequestData request) {
        log.debug(TAG, "setRequestHeaders(HttpDelete)");

        addDefaultRequestHeaders(method, request);

        for (HttpElement element : request.getElements()) {
            String name = element.getName();
            if (element.getValue() != null) {
                method.addHeader(name, element.getValue().toString());
            }
        }

        for (String name : request.getValues()) {
            method.removeHeaders(name);
        }
    }

    /**
     * Same three steps as the DELETE variant: defaults, added elements, then removals.
     */
    private void setGetHeaders(HttpGet method, HttpRequestData request) {
        log.debug(TAG, "setRequestHeaders(HttpGet)");

        addDefaultRequestHeaders(method, request);

        for (HttpElement element : request.getElements()) {
            String name = element.getName();
            if (element.getValue() != null) {
                method.addHeader(name, element.getValue().toString());
            }
        }

        for (String name : request.getValues()) {
            method.removeHeaders(name);
        }
    }

    /**
     * Same steps as the other setters, except that an element named like HEADER_IGNORE is never
     * copied.
     */
    private void setPostHeaders(HttpPost method, HttpRequestData request) {
        log.debug(TAG, "setRequestHeaders(HttpPost)");

        addDefaultRequestHeaders(method, request);

        for (HttpElement element : request.getElements()) {
            String name = element.getName();
            if (name.equalsIgnoreCase(HEADER_IGNORE)) {
                continue;
            }

            if (element.getValue() != null) {
                method.addHeader(name, element.getValue().toString());
            }
        }

        for (String name : request.getValues()) {
            method.removeHeaders(name);
        }

    }

    /**
     * Reads the short-lived token on every call, so the next request uses whatever
     * AuthenticationStorage holds at that moment.
     */
    public final String buildAuthorizationValue() {
        String shortLivedToken = authenticationStorage.getShortLivedToken();
        return String.format(HEADER_VALUE_AUTH_FORMAT, shortLivedToken);
    }

    /**
     * Adds rather than replaces, so calling it twice on one request gives two Authorization
     * headers.
     */
    public final void addAuthorizationHeader(HttpRequestBase httpReq) {

        String headerValue = buildAuthorizationValue();

        httpReq.addHeader(HEADER_AUTHORIZATION, headerValue);
    }

    /**
     * Share requests authenticate with their own share token in the same NWB format instead of the
     * stored token. Gzip is requested unless the debug property disable.gzip or the request's flag
     * turns it off.
     */
    private void addDefaultRequestHeaders(HttpRequestBase httpRequest, HttpRequestData request) {
        log.debug(TAG, "addDefaultRequestHeaders(httpRequest)");

        if (request.isShareRequest()) {
            // add token for Share request!
            String headerValue = String.format(HEADER_VALUE_AUTH_FORMAT, request.getShareToken());
            log.debug(TAG, "getShareAuthorizationHeaderValue: share token set");
            httpRequest.addHeader(HEADER_AUTHORIZATION, headerValue);
        } else {
            addAuthorizationHeader(httpRequest);
        }
        addClientHeaders(httpRequest);

        if (debugProperties.getBoolean("disable.gzip", false)
                || request.getDisableGzip()) {
            // do not use GZIP encoding
            log.verbose(TAG, "Using DISABLE_GZIP or request.getDisableGzip(): no gzip header added");
        } else {
            log.verbose(TAG, "adding GZIP");
            httpRequest.addHeader(HEADER_ACCEPT_ENCODING, HCCAPI_FOR_GZIP);
        }
    }

    /**
     * Platform and identifier headers are added only when non-empty; User-Agent is added on every
     * call with whatever the client returns.
     */
    public final void addClientHeaders(HttpRequestBase httpRequest) {
        String clientPlatform = client.getClientPlatform();
        if (!TextUtils.isEmpty(clientPlatform)) {
            log.verbose(TAG, "adding HEADER_CLIENT_PLATFORM");
            httpRequest.addHeader(HEADER_CLIENT_PLATFORM, clientPlatform);
        }

        String clientIdentifier = client.getClientIdentifier();
        if (!TextUtils.isEmpty(clientIdentifier)) {
            log.verbose(TAG, "adding HEADER_CLIENT_IDENTIFIER");
            httpRequest.addHeader(HEADER_CLIENT_IDENTIFIER, clientIdentifier);
        }

        log.verbose(TAG, "adding HEADER_UA");
        httpRequest.addHeader(HEADER_UA, client.getUserAgent());
    }

    /**
     * Copies every response header, in the order the response lists them, into the response's
     * elements, and returns the object it was given.
     */
    private HttpResponseData addResponseHeaders(HttpResponse httpResponse, HttpResponseData response) {
        log.debug(TAG, "getResponseHeaders(HttpResponse)");
        Header[] respHeaders = httpResponse.getAllHeaders();

        for (Header header : respHeaders) {
            String name = header.getName();
            String value = header.getValue();
            response.addElement(name, value);
        }

        return response;
    }

    /**
     * Only spaces are encoded: "a b/c d" becomes "a%20b/c%20d". replaceAll takes a regex, and a
     * single space matches itself.
     */
    private static String encodeSpaces(String path) {
        String ret = path;
        if (path.indexOf(" ") != -1) {
            ret = ret.replaceAll(" ", "%20");
        }
        return ret;
    }

    /**
     * closeQuietly accepts a null stream and swallows close errors.
     */
    public final void closeResponseStream(HttpResponseData httpResponseData) {
        log.debug(TAG, "closeInputStream(HttpResponseData)");
        if (httpResponseData != null) {
            IOUtils.closeQuietly(httpResponseData.getStream());
        }
    }

    /**
     * Releases the entity of a raw HttpResponse, such as one returned by execute; a null response
     * is ignored.
     */
    public final void closeResponse(HttpResponse httpResponse) {
        log.debug(TAG, "closeInputStream(response: %s)", httpResponse);
        if (httpResponse != null) {
            closeEntity(httpResponse.getEntity());
        }
    }

    /**
     * Only streaming entities are consumed, which reads out and releases their remaining content;
     * IOExceptions are dropped.
     */
    public final void closeEntity(HttpEntity httpEntity) {
        log.debug(TAG, "closeInputStream(entity: %s)", httpEntity);
        try {
            if (httpEntity != null && httpEntity.isStreaming()) {
                InputStream inputStream = httpEntity.getContent();
                if (inputStream != null) {
                    httpEntity.consumeContent();
                }
            }
        } catch (IOException ie) {
            /* cannot handle */
        }
    }

    /**
     * True only when some Content-Encoding header equals gzip ignoring case; a combined value such
     * as "gzip, chunked" does not match.
     */
    private static boolean hasGzipEncoding(HttpResponse response) {
        Header[] h = response.getHeaders(HEADER_CONTENT_ENCODING);
        for (Header header : h) {
            if (header != null && header.getValue() != null
                    && header.getValue().equalsIgnoreCase("gzip")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Execute an HTTP request, retrying on I/O errors.
     *
     * @param connectionClient client used to send the request.
     * @param h HTTP host for the request.
     * @param request The request to be sent.
     * @return The HTTP response or <code>null</code> when no network is
     *         available or the waiting between retries was interrupted.
     */
    public final HttpResponse execute(ConnectionClient connectionClient,
            HttpHost h, HttpRequestBase request) throws ModelException {
        // Always sent as a non-share request.
        return executeWithRetry(connectionClient, h, request, false);
    }

    private HttpResponse executeWithRetry(ConnectionClient connectionClient, HttpHost h,
            HttpRequestBase request, boolean isShare) throws ModelException {
        // Trace with retryNum 7: attempt 1 fails and is retried at once; failures of attempts 2 to
        // 6 wait 1, 2, 4, 8 and 16 s; a failure of attempt 7 ends the loop. Waits are skipped when
        // the failure is an InterruptedIOException.
        int delta = 0;
        boolean connectivityOk = false;
        int retryNum = 7;
        HttpResponse httpResponse = null;

        final int initialDelay = 1000;
        delta = initialDelay;
        retryLoop:
        for (int i = 0; i < retryNum; i++) {
            try {
                log.verbose(TAG, "Attempt #%d...", (i + 1));
                // The third argument is the negation of the share flag. The first response
                // received ends the loop, whatever its status code.
                httpResponse = connectionClient.execute(h, request, !isShare);
                break retryLoop;
            } catch (IOException ioe) {

                log.warning(TAG, "%s caught: %s", ioe.getClass().getSimpleName(), ioe.getMessage());

                // Retries left: the first failure is retried at once, later ones after a delay.
                if (i < (retryNum - 1)) {

                    // Wait
                    if (!connectivityOk) {
                        // connectivityOk only marks that the free immediate retry has been used;
                        // no network check sets it.
                        connectivityOk = true;
                        continue retryLoop;
                    } else {
                        try {
                            if (offlineModeManager.isAppInOfflineMode() && !wifiStatusProvider.isNetworkConnected()) {
                                // Already offline without network: wait unless the
                                // request was interrupted, then make the next
                                // attempt the last one.
                                delta = 2000;
                                if (!(ioe instanceof InterruptedIOException)) {
                                    log.verbose(TAG, "Waiting for %d ms...", delta);
                                    Thread.sleep(delta);
                                }
                                // Shrinking retryNum makes attempt i+1 the last, and continue
                                // skips the doubling. Example: a failure at i=2 sets retryNum to
                                // 4, so i=3 is the final try.
                                retryNum = i + 2;
                                continue retryLoop;
                            }
                            if (!(ioe instanceof InterruptedIOException)) {
                                log.verbose(TAG, "Waiting for %dms", delta);
                                Thread.sleep(delta);
                            }
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                            log.warning(TAG, "Thread.sleep(...) interrupted, abort");
                            // Breaking out returns httpResponse, which is still null here.
                            break retryLoop;
                        }
                    }
                    // Doubles the wait for the next failure: 1000, 2000, 4000 ms and so on.
                    delta = delta * 2;

                } // if not the last error
                else {
                    // no more retries
                    if (wifiStatusProvider.isNetworkConnected()) {
                        // With network still present, the last IOException is rethrown as a
                        // ModelException.
                        log.error(TAG, "no more retries, and has network, throw exception");
                        throw new ModelException(ioe.toString(), ioe.getMessage());

                    }
                    // Without network the offline manager is told of the error and the method
                    // returns null, which the execute methods turn into err_conn.
                    log.debug(TAG, "no network, set app in offline mode!");
                    offlineModeManager.notifyNetworkError(ioe);
                }
            }
        }

        return httpResponse;
    }
}

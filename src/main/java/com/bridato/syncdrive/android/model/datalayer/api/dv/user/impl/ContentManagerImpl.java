/*
 * Uploads a file's content to a server as a multipart HTTP POST, and asks the server whether
 * content with a given checksum is already stored, answering a server challenge with a hash over
 * part of the local file when one is returned. createContent builds each POST and starts a
 * ConnCheckThread to watch it. It then runs the POST through the connection client and tries again
 * after a 401 or 403, and after some IOExceptions, up to maxRetries attempts. The calling thread
 * and the watchdog share httpPost, executing, paused, requestStartTime, retryCount, maxRetries and
 * callback, mostly under the instance lock. cancel detaches the callback and asks the watchdog for
 * a hard abort, while a timeout or a network type change gives a soft abort that raises maxRetries
 * instead. onPaused and onResumed toggle the paused flag, and resuming restarts the timing clock.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Xml;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentChallenge;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentsResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.transport.http.ConnectionClient;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlContentParser;
import com.bridato.syncdrive.android.model.transport.xml.XmlContentParserFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One instance serves one upload flow at a time: createContent keeps per-attempt state in fields,
 * so two concurrent createContent calls on the same instance would overwrite each other's
 * httpPost, retryCount and checkThread.
 */
public class ContentManagerImpl implements ContentManager {
    private final HttpRequest httpRequest;
    private final HttpRequestDataFactory requestDataFactory;
    private final XmlContentParserFactory parserFactory;
    private final ApiConfigManager apiConfig;
    private final AuthenticationManager authManager;
    private final Security security;
    final Log log;
    /**
     * POST of the attempt in progress; the watchdog reads it to measure and abort the request, and
     * createContent clears it once a response or failure is in.
     */
    HttpPost httpPost = null;
    private final Context context;
    final ConnectivityState connectivityState;
    /**
     * True only while connectionClient.execute is running; the watchdog skips its timeout check
     * otherwise.
     */
    boolean executing = false;
    /**
     * Set by onPaused; stops further attempts and turns an IOException during parsing into a null
     * result.
     */
    boolean paused = false;
    /**
     * Volatile because the watchdog and onDisconnected raise it while the createContent loop
     * re-reads it in its loop condition.
     */
    volatile int maxRetries = 2;
    /**
     * Uptime in milliseconds when the current attempt started or was last resumed; drives both the
     * five-minute watchdog timeout and the 30-second retry wait.
     */
    long requestStartTime = 0;
    private ConnCheckThread checkThread = null;
    /**
     * Index of the current attempt, read by resetRetryMechanism to size the new retry budget.
     */
    int retryCount = 0;
    /**
     * Null means the work was cancelled or hard-aborted; nothing in this class sets it back to
     * non-null, so the instance stays detached afterwards.
     */
    TransportCallback callback;
    private final ConnectionClient connectionClient;
    private final ServiceUnavailableHandler unavailableHandler;

    private boolean isCallbackDetached() {
        return callback == null;
    }

    /**
     * Watchdog started for each POST attempt: it polls every three seconds, aborts a request
     * running longer than five minutes, and listens for network changes so that a switch of
     * network type aborts the request for a retry.
     */
    class ConnCheckThread extends Thread implements ConnectivityState.Listener {
        /**
         * Network type seen when the watchdog started; -1 until run() reads the current one.
         */
        private int networkType = -1;

        /**
         * True from the start of run() until its cleanup, the window in which onConnected may
         * trigger an abort.
         */
        private volatile boolean aborting = false;
        /**
         * Request to leave the loop and abort the POST at exit; set by cancel or onConnected
         * before interrupting the thread.
         */
        volatile boolean doAbort = false;
        /**
         * Kind of abort done at exit: soft keeps the callback and extends retries, hard detaches
         * the callback and reports onAbort to it.
         */
        volatile boolean softAbort = true;

        /**
         * Exposed through isListening so ConnectivityState can tell whether this listener is still
         * active.
         */
        private volatile boolean listening = false;

        public ConnCheckThread(String name) {
            super(name);
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run() {
            log.debug("connCheckThread", "> run()");
            // true once the request has already been aborted inside the loop
            boolean aborted = false;

            // Setup runs under the outer instance's lock so the flag reset and listener
            // registration cannot interleave with cancel or onConnected.
            synchronized (ContentManagerImpl.this) {
                aborting = true;
                doAbort = false;
                softAbort = true;

                // Captured before registering so onConnected can compare against it and react only
                // to a real type change.
                networkType = connectivityState.getNetworkType();
                listening = true;
                connectivityState.addListener(this);
            }
            
            for (;;) {
                // Checked before each sleep so an abort requested while the thread was awake ends
                // the loop without waiting another three seconds.
                if (doAbort) {
                    break;
                }

                try {
                    // Timeout is polled at three-second granularity, so a request may run up to
                    // about three seconds past the limit before it is aborted.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // Interruption comes from cancel, onConnected or createContent's finally
                    // block; whether an abort follows is decided after the loop from doAbort.
                    log.verbose("connCheckThread", "InterruptedException");
                    break;
                }

                synchronized (ContentManagerImpl.this) {
                    if (executing &&
                        !paused) {
                        HttpPost post = httpPost;
                        if (post != null &&
                            !post.isAborted()) {
                            // uptimeMillis is unaffected by changes to the wall clock, and
                            // onResumed resets requestStartTime on the same clock.
                            final long now = SystemClock.uptimeMillis();
                            final long dt = now - requestStartTime;

                            //If timed out, try to abort the HTTP request
                            if (dt > 300000) {
                                log.debug("connCheckThread", "Timeout, aborting HTTP request, dt = %dms", dt);
                                if (!paused) {
                                    // Called with the lock held; softAbort is still true from
                                    // setup unless cancel changed it, so a timeout normally
                                    // soft-aborts and raises maxRetries for another attempt.
                                    abortRequest();
                                    aborted = true;
                                    break;
                                }
                                continue;
                            }
                            else {
                                log.debug("connCheckThread", "dt = %dms", dt);
                            }
                        }

                        log.verbose("connCheckThread", "data connection available");
                    }
                    else {
                        log.debug("connCheckThread", "mExecuting=%b, mPaused=%b", executing, paused);
                    }
                }
            }

            // Cleared before removal so ConnectivityState sees the listener as inactive while it
            // is being removed.
            listening = false;
            connectivityState.removeListener(this);

            synchronized (ContentManagerImpl.this) {
                log.debug("connCheckThread", "run() end: mDoAbort=%b, aborted=%b", doAbort, aborted);

                // An interrupt from createContent's finally block leaves doAbort false, so a
                // normal end of an attempt aborts nothing; the aborted flag prevents a second
                // abort after a timeout.
                if (doAbort && ! aborted) {
                    abortRequest();
                }

                // From here on onConnected only records the network type and no longer triggers an
                // abort.
                aborting = false;
            }
            log.debug("connCheckThread", "< run()");
        }

        /**
         * Callers hold the outer instance's lock. A soft abort keeps the callback and extends the
         * retry budget; a hard abort takes the current callback, detaches it so createContent and
         * waitForRetry stop, aborts the POST and then calls onAbort on the callback it took, if
         * that was non-null.
         */
        private void abortRequest() {
            log.debug("connCheckThread", "abortRequest");
            TransportCallback callback = null;
            HttpPost post = httpPost;

            if (post != null &&
                ! post.isAborted()) {
                log.debug("connCheckThread", "abortRequest: aborting request (mSoftAbort=%b)", softAbort);
                if (softAbort) {
                    resetRetryMechanism();
                }
                else {
                    callback = ContentManagerImpl.this.callback;
                    ContentManagerImpl.this.callback = null;
                }
                // An already aborted or cleared POST is skipped by the check above, so this runs
                // at most once per POST.
                post.abort();
                
                if ( !softAbort &&
                     callback != null ) {
                    callback.onAbort();
                }
            }
        }

        /**
         * Ensures at least two more attempts after the current one: with retryCount 0 and
         * maxRetries 2 it becomes 3; with retryCount 2 and maxRetries 3 it becomes 5; a larger
         * budget is never lowered.
         */
        private void resetRetryMechanism() {
            if (maxRetries < retryCount + 2 + 1) {
                maxRetries = retryCount + 2 + 1;
                log.debug("connCheckThread", "resetRetryMechanism: mMaxRetries increased to %d (current: retry #%d)", maxRetries, retryCount);
            }
        }

        @Override
        public final void onDisconnected() {
            log.debug("connCheckThread", "onDisconnected");
            // A lost connection extends the retry budget without aborting, so the failure the
            // outage causes can be retried by createContent's IOException branch.
            resetRetryMechanism();
        }

        @Override
        public final void onConnected(int newNetworkType) {
            log.debug("connCheckThread", "onConnected");
            synchronized (ContentManagerImpl.this) {
                // Reconnecting on the same network type changes nothing; only a different type
                // counts.
                if ( networkType != newNetworkType ) {
                    log.debug("connCheckThread", "Network type change: %d => %d", networkType, newNetworkType);
                    networkType = newNetworkType;
                    // Only while the watchdog's run() is active: it is told to soft-abort and is
                    // woken, so the POST is aborted and can be retried over the new network.
                    if ( aborting ) {
                        log.debug("connCheckThread", "onConnected: mDoAbort and mSoftAbort set to true");
                        softAbort = true;
                        doAbort = true;
                        interrupt();
                    }
                }
            }
        }

        @Override
        public final boolean isListening() {
            return listening;
        }
    }

    /**
     * Dependencies are injected; the callback passed here is the only one this instance ever has,
     * because cancel and hard aborts only clear it.
     */
    @Inject
    public ContentManagerImpl(Context context, Log log, ApiConfigManager apiConfig,
            AuthenticationManager authManager, ConnectionClient connectionClient,
            HttpRequestDataFactory requestDataFactory, XmlContentParserFactory parserFactory,
            HttpRequest httpRequest, Security security, ConnectivityState connectivityState,
            ServiceUnavailableHandler unavailableHandler, TransportCallback callback) {
        super();
        this.context = context;
        this.log = log;
        this.apiConfig = apiConfig;
        this.authManager = authManager;
        this.connectionClient = connectionClient;
        this.requestDataFactory = requestDataFactory;
        this.parserFactory = parserFactory;
        this.httpRequest = httpRequest;
        this.security = security;
        this.connectivityState = connectivityState;
        this.unavailableHandler = unavailableHandler;
        this.callback = callback;
    }

    /**
     * Waits until at least 30 seconds have passed since the request started, then checks if this request was cancelled
     *
     * @return True if request should be retried, false if it should be cancelled
     */
    private boolean waitForRetry(){
        // Example: a request that failed 12000 ms after it started sleeps 18000 ms, and one that
        // failed after 45000 ms does not sleep. An interrupted sleep still goes on to the cancel
        // check.
        boolean retry = true;
        if (!isCallbackDetached()) {
            final long dt = SystemClock.uptimeMillis() - requestStartTime;
            if (dt < 30000) {
                try {
                    log.debug("ContentManagerImpl", "Thread.sleep(%dms)", 30000 - dt);
                    Thread.sleep(30000 - dt);
                } catch (InterruptedException e) {
                    log.debug("ContentManagerImpl", "Thread.sleep() interrupted");
                }
            }

            // Cancelled or hard-aborted meanwhile?
            if (isCallbackDetached()) {
                retry = false;
            }
        }
        else {
            retry = false;
        }

        return retry;
    }

    @Override
    public final ContentResponse createContent(ContentCreateRequest createRequest) throws ModelException {
        log.debug("ContentManagerImpl", "> create()");
        ContentResponse resp = null;

        // Token refresh happens once before the loop; later 401 or 403 responses fetch a new token
        // inside the loop.
        authManager.refreshAuthTokenIfNeeded();

        // Every call starts with a budget of two attempts; only the watchdog's resetRetryMechanism
        // raises it during the call.
        maxRetries = 2;

        // maxRetries is re-read on each pass, so a budget raised by the watchdog during an attempt
        // extends this loop.
        for (int i = 0; i < maxRetries; ++i) {
            //If request has been paused (not cancelled), stop retrying
            if (paused) {
                log.debug("ContentManagerImpl", "create(): retry not necessary, paused already");
                return null;
            }

            // Published so resetRetryMechanism on the watchdog thread can size the budget relative
            // to this attempt.
            retryCount = i;

            String fieldName;
            int size;

            // Content length narrowed to int; it is sent as the size part and passed to onProgress
            // on success.
            size = (int) createRequest.getContentLength();

            String fileExt = ""; // file extension to be used for fieldName
            MultipartEntity ent;
            log.debug("ContentManagerImpl", "create new entity");
            ent = new MultipartEntity();
            // compute fileExt
            int lastIndexOfDot = createRequest.getMimeType().lastIndexOf("."); // position of dot in the mime

            // file extension can be extracted only if dot is present and is in a
            // meaningful position.
            if (lastIndexOfDot > 0 && lastIndexOfDot < createRequest.getMimeType().length() - 2) {
                fileExt = createRequest.getMimeType().substring(lastIndexOfDot + 1);
            }

            log.debug("ContentManagerImpl", "create HttpPost");
            // URL is rebuilt on each attempt, so a user uid that changed after a token refresh is
            // picked up.
            String postUrl = apiConfig.getDvServerUrl() + apiConfig.getUserPath()
                    + authManager.getUserUid()
                    + "/" + apiConfig.getContentParam();
            log.debug("ContentManagerImpl", "post url: %s", postUrl);
            // Published in the field before execution so the watchdog and aborts act on this
            // attempt's POST.
            httpPost = new HttpPost(postUrl);

            log.debug("ContentManagerImpl", "FileBody created");
            // Only the extension "xml" selects the files field name; every other extension,
            // including an empty one, uses the hash field name.
            fieldName = fileExt.contentEquals("xml") ? apiConfig
                    .getFilesName() : apiConfig.getHashValue();

            try {
                ent.addPart(apiConfig.getSizeParam(), new StringBody(String
                        .valueOf(size)));
                ent.addPart("chunk", new StringBody("true"));
            } catch (UnsupportedEncodingException e) {
                throw new ModelException(e.getClass().toString(), e.getMessage());
            }

            log.debug("ContentManagerImpl", "add part to entity");
            // Body part goes after the size and chunk parts on a fresh entity per attempt, since
            // each attempt builds a new POST.
            ent.addPart(fieldName,
                    createRequest.getBody());

            httpPost.setEntity(ent);
            httpPost.addHeader(apiConfig.getAcceptHeader(), apiConfig.getDv111Mime());
            // Authorization header is added per attempt, so a token refreshed after a 401 or 403
            // is used on the retry.
            httpRequest.addAuthorizationHeader(httpPost);
            httpRequest.addClientHeaders(httpPost);

            log.debug("ContentManagerImpl", "prepare http");

            // A new thread is needed per attempt because a Java Thread can be started only once.
            checkThread = createCheckThread();

            HttpHost httpHost = null;
            try {
                // 30-second connect and socket timeouts bound each network wait; the watchdog
                // separately bounds the whole request at five minutes.
                HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setTcpNoDelay(params, true);
                HttpConnectionParams.setConnectionTimeout(params, 30000);
                HttpConnectionParams.setSoTimeout(params, 30000);

                log.verbose("ContentManagerImpl", "http.socket.timeout             = %d", params.getIntParameter("http.socket.timeout", -1));
                log.verbose("ContentManagerImpl", "http.connection.timeout         = %d", params.getIntParameter("http.connection.timeout", -1));
                log.verbose("ContentManagerImpl", "http.connection-manager.timeout = %d", params.getIntParameter("http.connection-manager.timeout", -1));

                httpPost.setParams(params);

                if (postUrl.startsWith("https://")) {
                    Uri uri = Uri.parse(postUrl);
                    // For https the port is fixed at 443; otherwise the URL's port is used, which
                    // Uri reports as -1 when the URL has none.
                    httpHost = new HttpHost(uri.getHost(), 443, "https");
                } else {
                    Uri uri = Uri.parse(postUrl);
                    httpHost = new HttpHost(uri.getHost(), uri.getPort());
                }

                // Watchdog starts before executing is set, but it first sleeps three seconds, so
                // its first check normally sees the request running.
                checkThread.start();

                log.debug("ContentManagerImpl", "execute()...");
                log.debug("ContentManagerImpl", "post before execute: %s", httpPost);
                executing = true;
                // Set right before execute so the five-minute timeout and the 30-second retry wait
                // count from the actual send.
                requestStartTime = SystemClock.uptimeMillis();
                HttpResponse response = connectionClient.execute(httpHost, httpPost);
                log.debug("ContentManagerImpl", "response = %s", (response != null ? response
                        .getStatusLine().getStatusCode() : "null"));

                // A cancel during execute detached the callback, so the result is dropped; the
                // finally block still stops the watchdog.
                if (isCallbackDetached()) {
                    log.debug("ContentManagerImpl", "< create(): aborted");
                    return null;
                }

                 httpPost = null;

                if (response == null) {
                    log.error("ContentManagerImpl",
                            "< create(): response == null, throwing ERR_CONN ModelException");
                    throw new ModelException("err_conn");
                }

                switch (response.getStatusLine().getStatusCode()) {
                // Authorization failures close the response and retry with a newly fetched token;
                // on the last permitted attempt the status code is thrown instead.
                case HttpStatus.SC_UNAUTHORIZED:
                case HttpStatus.SC_FORBIDDEN:
                    httpRequest.closeResponse(response);
                    if (i == maxRetries - 1) {
                        log.error("ContentManagerImpl",
                                "< create(): no more retries");
                        throw new ModelException(response.getStatusLine().getStatusCode());
                    }

                    authManager.getAuthToken();
                    // continue still runs the finally block, which stops this attempt's watchdog
                    // before the next attempt builds its own.
                    continue; // retry with the refreshed token
                // Only 201 yields a parsed result; an empty entity leaves resp null.
                case HttpStatus.SC_CREATED:
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        try {
                            XmlContentParser decoder = parserFactory.createParser(entity
                                    .getContent());
                            log.debug("ContentManagerImpl", "parse response");

                            try {
                                resp = decoder.parseContent();
                            } catch (NullPointerException e) {
                                throw new ModelException("err_io", e.getMessage());
                            }
                            log.debug("ContentManagerImpl", "response parsed");
                            // Same lock as cancel, so the callback cannot be cleared between the
                            // null check and onProgress.
                            synchronized ( this ) {
                                if ( callback != null ) {
                                    callback.onProgress(size);
                                }
                            }
                        } catch (XmlPullParserException e) {
                            log.error("ContentManagerImpl",
                                    "< create(): XmlPullParserException");
                            throw new ModelException("err_xml", e.getMessage());
                        } catch (IOException e) {
                            log.error("ContentManagerImpl",
                                    "< create(): IOException");
                            //If paused, return null so the caller can retry when resumed
                            if (!paused) {
                                throw new ModelException("err_io", e.getMessage());
                            } else {
                                log.error("ContentManagerImpl",
                                        "create(): IOException while paused, returning null so the caller class can retry when resumed");
                                return null;
                            }
                        } finally {
                            // Entity is closed on success and on every parse failure.
                            httpRequest.closeEntity(entity);
                        }
                    }
                    break;
                default:
                    // Other statuses go to the unavailable handler; whatever it does, the response
                    // is closed and the loop ends with a null result.
                    if(!unavailableHandler.handleResponse(context, response)){
                        log.warning("ContentManagerImpl", "unsupported HTTP code");
                    }
                    httpRequest.closeResponse(response);
                }

            } catch (SocketTimeoutException e) {
                log.errorWithThrowable("ContentManagerImpl", "SocketTimeoutException, retry this chunk! %s", e);
                resp = null;
            } catch (ClientProtocolException e) {
                log.error("ContentManagerImpl",
                        "< create(): failed, ClientProtocolException: %s",
                        e.getMessage());
                throw new ModelException("err_clientprotocol", e.getMessage());
            } catch (IOException e) {
                log.error("ContentManagerImpl", "IOException [2]: %s", e.getMessage());

                // A retry needs an unpaused request, an attempt left in the budget and a
                // waitForRetry that was not cancelled; if a soft abort raised maxRetries, this
                // branch can try again.
                if (!paused && i < maxRetries - 1 && waitForRetry() ) {
                    continue; // try next iteration
                } else {
                    log.debug("ContentManagerImpl", "< create(): failed");
                    throw new ModelException("err_io", e.getMessage());
                }
            } finally {
                // Runs on every exit, including return, throw and continue, so the watchdog never
                // outlives its attempt.
                executing = false;
                // Same lock as cancel, so only one of them interrupts and clears the watchdog
                // reference.
                synchronized (this) {
                    if (checkThread != null) {
                        checkThread.interrupt();
                        checkThread = null;
                    }
                }
                httpPost = null;

                log.info("ContentManagerImpl", "forced garbage collection");
                System.gc();
            }
            // Any path that reaches here ends the loop; only the continue statements start another
            // attempt.
            break;
        }
        log.debug("ContentManagerImpl", "< create(): ok");

        // Null when paused, cancelled, timed out or answered with an unsupported status.
        return resp;
    }

    @Override
    public final ContentQueryResponse queryContent(ContentRequest request) throws ModelException {
        log.debug("ContentManagerImpl", "query()");

        ContentQueryResponse queryResponse = new ContentQueryResponse();

        // Rejected before any network call; an empty checksum would give a query with no usable
        // key.
        if (request == null || request.getChecksum() == null || request.getChecksum().length() == 0) {
            log.error("ContentManagerImpl", "request is null, or has null/zero-length checksum");
            throw new ModelException("err_illegalargument");
        }

        // Records whether the match came via a challenge, which decides between the SAL and
        // ACCOUNT locations.
        boolean challengeAnswered = false;
        String sessionId = null;
        String contentUrl = null;

        /* Call the query service */
        authManager.refreshAuthTokenIfNeeded();
        HttpResponseData responseData = null;
        // At most two attempts; the second happens only after a 401 or 403, and if that repeats,
        // the loop ends and queryResponse is returned without this method setting a location.
        for (int i = 0; i < 2; ++i) {
            String url = apiConfig.getDvServerUrl() + apiConfig.getUserPath()
                    + authManager.getUserUid()
                    + "/" + apiConfig.getContentParam() + "/"
                    + apiConfig.getQueryParam();

            // This first request object only encodes the checksum into a query string, which is
            // appended to build the real URL below.
            HttpRequestData req = requestDataFactory.create(url);
            req.addParameter("checksum", request.getChecksum());

            url = url + "?" + req.getQueryString();

            // Rebuilt from the full URL so the executed request carries the checksum query
            // together with the two headers.
            req = requestDataFactory.create(url);
            req.addElement(apiConfig.getAcceptHeader(), apiConfig.getDv111Mime());
            req.addElement(apiConfig.getContentTypeHeader(), "application/vnd.examplecorp.dv-1.0+xml");

            try {
                responseData = httpRequest.executeGet(req);

                if (responseData != null) {
                    // Value from getPriority is compared against HTTP status codes, so it is
                    // treated here as the response status.
                    int rc = responseData.getPriority();
                    if (rc == HttpStatus.SC_FORBIDDEN
                            || rc == HttpStatus.SC_UNAUTHORIZED) {
                        authManager.getAuthToken();
                        continue;
                    } else if (unavailableHandler.handleResponseData(context, responseData)) {
                        throw new ModelException(rc);
                    } else if (rc == HttpStatus.SC_OK
                            || rc == HttpStatus.SC_NOT_FOUND) {
                        // A 404 means no stored content matches the checksum.
                        if (rc == HttpStatus.SC_NOT_FOUND) {
                            queryResponse.setLocation(ContentQueryResponse.Location.NONE);
                        } else {
                            XmlContentParser decoder = parserFactory
                                    .createParser(responseData.getStream());
                            ContentsResponse contentsResponse = decoder
                                    .parseContents();

                            boolean hasChallenge = contentsResponse != null
                                    && contentsResponse.getChallenges() != null
                                    && contentsResponse.getChallenges().size() > 0;

                            // Only the first challenge is answered, and the content list is then
                            // read from the challenge reply rather than the query reply.
                            if (hasChallenge) {
                                challengeAnswered = true;
                                HttpResponseData responseData2 = sendChallengeResponse(
                                        request.getLocalPath(),
                                        contentsResponse.getChallenges().get(0));
                                decoder = parserFactory
                                        .createParser(responseData2.getStream());
                                contentsResponse = decoder
                                        .parseContents();

                                // The challenge reply stream is closed here; the outer response is
                                // closed in the finally block.
                                httpRequest
                                        .closeResponseStream(responseData2);
                            }

                            boolean result = (contentsResponse != null
                                    && contentsResponse.getContents() != null && contentsResponse
                                    .getContents().size() > 0);
                            if (result) {
                                ContentResponse contentResponse = contentsResponse
                                        .getContents().get(0);

                                if (contentResponse != null) {
                                    contentUrl = contentResponse.getContentToken();
                                    sessionId = contentResponse.getChecksum();
                                    long contentLength = contentResponse.getSize();
                                    // A match needs a non-empty content token and a returned
                                    // checksum equal to the requested one; otherwise the location
                                    // falls to NONE and the other fields stay unset.
                                    result = contentUrl != null
                                            && sessionId != null
                                            && contentUrl.length() > 0
                                            && sessionId
                                            .contentEquals(request
                                                    .getChecksum());
                                    if (result) {
                                        queryResponse.setChecksum(sessionId);
                                        queryResponse
                                                .setContentToken(contentUrl);
                                        queryResponse
                                                .setSize(contentLength);
                                    }
                                } else {
                                    result = false;
                                }
                            }

                            // Example: a valid match after answering a challenge gives SAL, a
                            // valid match without one gives ACCOUNT, and any mismatch or empty
                            // list gives NONE.
                            ContentQueryResponse.Location loc = result ? challengeAnswered ? ContentQueryResponse.Location.SAL : ContentQueryResponse.Location.ACCOUNT
                                    : ContentQueryResponse.Location.NONE;
                            queryResponse.setLocation(loc);
                        }
                    } else {
                        // Any other status, such as 500, fails the query with that code.
                        throw new ModelException(rc);
                    }
                } else {
                    throw new ModelException("err_conn");
                }
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage(),
                        e);
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage(),
                        e);
            } catch (NullPointerException e) {
                throw new ModelException("err_io", e.getMessage(), e);
            } finally {
                // Runs before each retry and on exit, so a response stream is not left open across
                // attempts.
                httpRequest.closeResponseStream(responseData);
            }

            break;
        }

        return queryResponse;
    }

    private HttpResponseData sendChallengeResponse(String localPath,
            ContentChallenge req) throws ModelException {
        log.debug("ContentManagerImpl", "queryResponse()");
        HttpResponseData responseData = null;

        // Digest covers only the byte range the challenge names, from its offset for its length,
        // so the server can check that the local file holds that data.
        byte[] hash = security.digestFile(localPath, req.getOffset(), req.getLength());
        if (hash == null) {
            throw new ModelException("err_illegalargument");
        }

        byte[] token = toUtf8Bytes(req.getToken());
        if (token == null) {
            throw new ModelException("err_illegalargument");
        }

        // Token bytes come first and digest bytes follow: a 10-byte token and a 32-byte digest
        // give a 42-byte buffer with the digest starting at index 10.
        byte[] buffer = new byte[token.length + hash.length];
        System.arraycopy(token, 0, buffer, 0, token.length);
        System.arraycopy(hash, 0, buffer, token.length, hash.length);
        String response = security.hashBytes(buffer);
        // An empty hash cannot form a challenge answer, so it fails like the other bad inputs
        // above.
        if (TextUtils.isEmpty(response)) {
            throw new ModelException("err_illegalargument");
        }

        authManager.refreshAuthTokenIfNeeded();

        // Same two-attempt pattern as the query: a 401 or 403 fetches a token and retries; if both
        // attempts get one, the last response is returned as is.
        for (int i = 0; i < 2; ++i) {
            String url = apiConfig.getDvServerUrl() + apiConfig.getUserPath()
                    + authManager.getUserUid()
                    + "/" + apiConfig.getContentParam() + "/"
                    + apiConfig.getQueryParam() + "/response";

            HttpRequestData httpRequestData = requestDataFactory.create(url);
            httpRequestData.addElement(apiConfig.getAcceptHeader(), apiConfig.getDv111Mime());
            httpRequestData.addElement(apiConfig.getContentTypeHeader(), "application/vnd.examplecorp.dv-1.0+xml");

            // XML is rebuilt on each attempt from the same challenge and hash, so a retry sends an
            // identical body.
            String xml = buildChallengeXml(req, response);
            httpRequestData.setBody(xml);

            try {
                responseData = httpRequest.executePost(httpRequestData);

                if (responseData != null) {
                    int rc = responseData.getPriority();
                    if (rc == HttpStatus.SC_FORBIDDEN
                            || rc == HttpStatus.SC_UNAUTHORIZED) {
                        authManager.getAuthToken();
                        continue;
                    } else if (unavailableHandler.handleResponseData(context, responseData)){
                        throw new ModelException(rc);
                    } else if (rc != HttpStatus.SC_OK) {
                        throw new ModelException(rc);
                    }
                } else {
                    throw new ModelException("err_conn");
                }
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage(),
                        e);
            }

            break;
        }

        return responseData;
    }

    /**
     * Converts a string to UTF-8 bytes
     * 
     * @param s String to convert
     * @return UTF-8 bytes, or null if the encoding is not supported
     */
    private byte[] toUtf8Bytes(String s) {
        try {
            // Callers treat a null return as an illegal argument.
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.errorWithThrowable("ContentManagerImpl", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds the content challenge response XML
     * 
     * @param req the challenge being answered
     * @param hashedToken challenge token and file digest concatenated, and digest
     *            calculated from resulting byte array
     * @return Request's XML representation as {@link String}
     * @throws ModelException
     */
    private static String buildChallengeXml(ContentChallenge req, String hashedToken) throws ModelException {
        String xmlString;
        // Android's XmlSerializer writes into the StringWriter, whose text becomes the request
        // body.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.startTag("", "contentChallengeResponses");
            // Namespace declarations are written as plain attributes on the root element rather
            // than through setPrefix.
            serializer.attribute("", "xmlns", "http://dv.examplecorp.example/ns/1.0");
            serializer.attribute("", "xmlns:a", "http://alternate.examplecorp.example/ns/1.0");
            serializer.attribute("", "xmlns:dvi", "http://internal.dv.examplecorp.example/ns/1.0");
            serializer.startTag("", "contentChallengeResponse");
            // response carries the hash computed from the token and file digest, and token echoes
            // the server's challenge token so the server can match the answer.
            serializer.attribute("", "response", hashedToken);
            serializer.attribute("", "token", req.getToken());
            serializer.endTag("", "contentChallengeResponse");
            serializer.endTag("", "contentChallengeResponses");
            serializer.endDocument();
            xmlString = writer.toString();
        } catch (IllegalArgumentException e) {
            throw new ModelException("err_illegalargument", e.getMessage(), e);
        } catch (IllegalStateException e) {
            throw new ModelException("err_illegalargument", e.getMessage(), e);
        } catch (IOException e) {
            throw new ModelException("err_io", e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
        return xmlString;
    }

    private ConnCheckThread createCheckThread() {
        // Only constructs the thread under the lock; createContent starts it right before
        // executing the POST.
        synchronized (this) {
            return new ConnCheckThread("connCheckThread");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager#onPaused()
     */
    @Override
    public final void onPaused() {
        log.debug("ContentManagerImpl", "onPaused[0x%h]", this);
        // Not synchronized; the flag is read by createContent before each attempt and by the
        // watchdog, which skips its timeout check while paused.
        paused = true;
    }

    /*
     * (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager#onResumed()
     */
    @Override
    public final void onResumed() {
        log.debug("ContentManagerImpl", "onResumed[0x%h]", this);
        // Resuming when not paused leaves requestStartTime alone, so a stray call does not extend
        // a running request's timeout.
        if (paused) {
            paused = false;
            // Restarts the clock so the time spent paused counts toward neither the five-minute
            // timeout nor the 30-second retry wait.
            requestStartTime = SystemClock.uptimeMillis();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager#cancel()
     */
    @Override
    public final void cancel() {
        log.debug("ContentManagerImpl", "cancel[0x%h]", this);
        synchronized (ContentManagerImpl.this) {
            // Acts only once per instance; later calls find the callback already detached and do
            // nothing.
            if (!isCallbackDetached()) {
                log.debug("ContentManagerImpl", "cancel: mCallback set to null");
                // Detaching first makes createContent drop the result after execute and makes
                // waitForRetry refuse further attempts.
                callback = null;
                if (checkThread != null) {
                    log.debug("ContentManagerImpl", "cancel: mDoAbort set to true, mSoftAbort set to false");
                    // softAbort is cleared before doAbort is set so the watchdog, once woken,
                    // makes a hard abort at exit.
                    checkThread.softAbort = false;
                    checkThread.doAbort = true;
                    checkThread.interrupt();
                    // Cleared so createContent's finally block finds no thread and does not
                    // interrupt it a second time.
                    checkThread = null;
                }
            }
        }
    }
}

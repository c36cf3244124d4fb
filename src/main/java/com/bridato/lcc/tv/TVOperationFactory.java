/*
 * Creates LCCOperations for the TV service. Each operation, when run, builds a RESTOperation
 * through the shared RESTDispatcher and runs it on the same thread. The outcome goes to the
 * caller's LCCCallback. The factory's configuration, log, dispatcher, HttpUtils and token are
 * shared by every operation it creates. The request URI is built afresh for each request from
 * defaultServer.
 */
package com.bridato.lcc.tv;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.tv.model.DisplayState;
import com.bridato.lcc.tv.model.PlaybackState;
import com.bridato.lcc.tv.model.TVObject;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds the TV service's operations, on the server the configuration's defaultServer names: show
 * content on a TV (which opens the TV session the content token names), then send that session's
 * display and playback state. The service answers 204.
 */
public class TVOperationFactory {
    /**
     * Used both when setting up the dispatcher and in every request it sends.
     */
    private static final String CONTENT_TYPE = "application/vnd.bridato.tv-1.0+xml";

    private final Configuration configuration;
    private final Log log;
    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    /**
     * Captured once, so every operation from this factory sends the same token.
     */
    private final String token;

    /**
     * @param token fills the configured authorization header; null sends none
     */
    public TVOperationFactory(Platform platform, Configuration configuration, String token) {
        this.configuration = configuration;
        this.token = token;
        this.log = platform.getLog();
        log.debug("TVOperationFactory", "TVOperationFactory constructor");
        XmlPullParserFactory parserFactory;
        try {
            // Failing to get a parser factory stops construction with a RuntimeException that
            // carries only the message.
            parserFactory = platform.getXmlPullParserFactory("xml");
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e.getMessage());
        }
        // TVObject is the only model object given to the dispatcher, together with the parser
        // factory, the content type and the TV namespace.
        dispatcher = new RESTDispatcher(platform.getHttpManager(), new LCCObject[] { new TVObject() }, null,
                parserFactory, new String[] { CONTENT_TYPE }, "http://tv.bridato.com/ns/1.0", log);
        httpUtils = new HttpUtils(platform);
    }

    public final LCCOperation createDisplayContentOperation(final String contentToken, final Object requestObject,
            final LCCCallback callback) {
        return new TVOperation(callback) {
            @Override
            RESTOperation createOperation(RESTCallback restCallback) {
                // The content token goes in the parameter array, and the display URI has no
                // session part.
                KeyValuePair[] form = new KeyValuePair[] { new KeyValuePair("contentToken", contentToken) };
                return dispatcher.post(false, form, uri("display", null), null, CONTENT_TYPE, token, requestObject,
                        restCallback);
            }
        };
    }

    public final LCCOperation createDisplayStateOperation(final String sessionToken, final DisplayState state,
            final Object requestObject, final LCCCallback callback) {
        return new TVOperation(callback) {
            @Override
            RESTOperation createOperation(RESTCallback restCallback) {
                // Sends the display state to the session path; sessionToken fills {sessionToken}.
                return dispatcher.putObject(false, state, null, uri("session/{sessionToken}/display", sessionToken),
                        null, CONTENT_TYPE, token, requestObject, restCallback);
            }
        };
    }

    public final LCCOperation createPlaybackStateOperation(final String sessionToken, final PlaybackState state,
            final Object requestObject, final LCCCallback callback) {
        return new TVOperation(callback) {
            @Override
            RESTOperation createOperation(RESTCallback restCallback) {
                // Same as the display request, but to the session's playback path.
                return dispatcher.putObject(false, state, null, uri("session/{sessionToken}/playback", sessionToken),
                        null, CONTENT_TYPE, token, requestObject, restCallback);
            }
        };
    }

    /**
     * A new UriBuilder for every call keeps requests from sharing builder state. Example: for
     * session/{sessionToken}/display and token t, the segments are defaultServer then that path,
     * and buildUri gets {sessionToken=t}. A null sessionToken puts nothing in the map.
     */
    final String uri(String path, String sessionToken) {
        UriBuilder uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(configuration.getStringValue("defaultServer"));
        uriBuilder.addPathSegment(path);
        Hashtable pathParams = new Hashtable();
        if (sessionToken != null) {
            pathParams.put("sessionToken", sessionToken);
        }
        return uriBuilder.buildUri(pathParams, null);
    }

    /**
     * Builds its request when run, and reports the answer or the failure (mapped to an
     * LCCException) to the callback.
     */
    abstract static class TVOperation implements LCCOperation, RESTCallback {
        /**
         * The caller's callback; every outcome of run ends in exactly one of its methods.
         */
        private final LCCCallback callback;

        TVOperation(LCCCallback callback) {
            this.callback = callback;
        }

        /**
         * Called only from run, with the operation itself as the REST callback, so REST results
         * come back to onSuccess or onFailure.
         */
        abstract RESTOperation createOperation(RESTCallback restCallback);

        @Override
        public final void run() {
            // Any throwable from building or running the REST operation goes to onFailure, so the
            // caller's thread never sees an exception from run.
            try {
                createOperation(this).run();
            } catch (Throwable t) {
                onFailure(t);
            }
        }

        @Override
        public final void onSuccess(RESTResponse response) {
            callback.onResponse(new LCCResponse(response));
        }

        @Override
        public final void onFailure(Throwable throwable) {
            // Thrown failures and failures the REST layer reports both reach the callback through
            // this one path.
            callback.onFailure(ThrowableMapper.map(throwable));
        }
    }
}

/*
 * Builds sign-in operations. Each run collects the non-null grant fields and two configuration
 * values into form parameters, builds the token URI from defaultServer, and posts through a
 * RESTDispatcher set up for AccessToken. The dispatcher's answer goes to an inner callback, which
 * turns status 206 into a failure, parses the JSON body into an AccessToken, and reports to the
 * caller's LCCCallback. Errors from building, sending or parsing reach onFailure after passing
 * through ThrowableMapper.
 */
package com.bridato.lcc.atp;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.atp.model.AccessToken;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTResponse;
import com.bridato.serialization.JSONModelSerializer;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds the sign-in service's operations: an access token for a grant (password, refresh token,
 * network or single sign-on), posted as a form to defaultServer/token; the answer is JSON.
 */
public class ATPOperationFactory {
    /**
     * Used both as the accepted type handed to the dispatcher and as the content type of the post.
     */
    private static final String CONTENT_TYPE = "application/json";

    /**
     * Read on every run, not at construction, so changes to service, applicationIdentifier or
     * defaultServer apply to later runs.
     */
    private final Configuration configuration;
    private final Log log;
    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;

    public ATPOperationFactory(Platform platform, Configuration configuration) {
        this.configuration = configuration;
        this.log = platform.getLog();
        log.debug("ATPOperationFactory", "ATPOperationFactory constructor");
        // AccessToken is the only model prototype registered, under the namespace that AccessToken
        // declares as its kind.
        dispatcher = new RESTDispatcher(platform.getHttpManager(), new LCCObject[] { new AccessToken() }, null,
                (XmlPullParserFactory) null, new String[] { CONTENT_TYPE }, "http://atp.bridato.com/ns/1.0", log);
        httpUtils = new HttpUtils(platform);
    }

    /**
     * The answer is an AccessToken; a 206 answer (the account must choose a tariff first) and every
     * error reach the callback's onFailure as an LCCException with the status and headers.
     *
     * @param requestObject handed to the HttpManager with the request (extra headers of the call)
     */
    public final LCCOperation createAccessTokenOperation(final String lcid, final String username,
            final String grantType, final String scope, final String assertion, final String password,
            final String assertionOpco, final String clientId, final String targetOpco, final String deviceId,
            final Object requestObject, final LCCCallback callback) {
        // Nothing is sent until run is called; run works on the calling thread.
        return new LCCOperation() {
            @Override
            public void run() {
                try {
                    // Parameters are sent in this order. Those passed as null are left out, so
                    // callers pass null for fields that do not apply to their grant type.
                    Vector form = new Vector();
                    add(form, "grant_type", grantType);
                    add(form, "lcid", lcid);
                    add(form, "username", username);
                    add(form, "password", password);
                    add(form, "scope", scope);
                    add(form, "assertion", assertion);
                    add(form, "assertion_opco", assertionOpco);
                    add(form, "client_id", clientId);
                    add(form, "target_opco", targetOpco);
                    add(form, "device_id", deviceId);
                    add(form, "service", configuration.getStringValue("service"));
                    add(form, "application_identifier", configuration.getStringValue("applicationIdentifier"));
                    // Copies the Vector into the array type the dispatcher takes.
                    KeyValuePair[] params = new KeyValuePair[form.size()];
                    form.copyInto(params);

                    UriBuilder uriBuilder = new UriBuilder(httpUtils);
                    uriBuilder.addPathSegment(configuration.getStringValue("defaultServer"));
                    uriBuilder.addPathSegment("token");
                    // An empty table means no placeholders are filled, and there is no query
                    // string.
                    String uri = uriBuilder.buildUri(new Hashtable(), null);
                    // The REST operation is run right away on this same thread. Its result reaches
                    // the caller only through AccessTokenCallback.
                    dispatcher.post(false, params, uri, null, CONTENT_TYPE, null, requestObject,
                            new AccessTokenCallback(callback)).run();
                } catch (Throwable t) {
                    // Covers failures while reading the configuration, building the URI or
                    // starting the post.
                    callback.onFailure(ThrowableMapper.map(t));
                }
            }
        };
    }

    /**
     * Skips null values, so absent fields are never sent as empty ones.
     */
    private static void add(Vector form, String name, String value) {
        if (value != null) {
            form.addElement(new KeyValuePair(name, value));
        }
    }

    /**
     * Adapts the dispatcher's answer to the caller's LCCCallback, reading the JSON body itself.
     */
    private static final class AccessTokenCallback implements RESTCallback {
        private final LCCCallback callback;

        AccessTokenCallback(LCCCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(RESTResponse response) {
            // Checked before the body is read: a 206 carries no token, only its status and
            // headers, and has no object, stream or cause.
            if (response.getStatusCode() == 206) {
                callback.onFailure(new LCCException(206, response.getHeaders(), null, null, null));
                return;
            }
            try {
                // A missing body still counts as success, with a null token.
                InputStream in = response.getInputStream();
                AccessToken token = null;
                if (in != null) {
                    // The whole stream is read into a string and then parsed as a JSON object; the
                    // serializer fills the given AccessToken.
                    token = (AccessToken) JSONModelSerializer.read(
                            new JSONObject(JSONModelSerializer.readString(in)), "accessToken", new AccessToken());
                }
                // The stream was consumed by parsing, so the response carries null in its place.
                callback.onResponse(new LCCResponse(response.getStatusCode(), response.getHeaders(), token, null));
            } catch (Throwable t) {
                // Parse and cast errors are reported as failures instead of escaping into the
                // dispatcher.
                callback.onFailure(ThrowableMapper.map(t));
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            callback.onFailure(ThrowableMapper.map(throwable));
        }
    }
}

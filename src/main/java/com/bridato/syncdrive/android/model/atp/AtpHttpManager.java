/*
 * Wraps another HttpManager and forwards every post, put, get, delete and head call to it, after
 * rewriting two of the arguments. modifyUrl may switch the resource from https to http.
 * modifyHeaders rebuilds the parameters array with client headers and a User-Agent entry. Both
 * helpers are driven by customerUserData when it is an AtpAdditionalHttpParams, and addHeader is
 * called on that same object, so whatever it records stays with the caller's object after the
 * request. The delegate receives the caller's customerUserData, HTTPHeaders, body and callback
 * unchanged.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.android.AndroidHttpManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.inject.Inject;

public class AtpHttpManager implements HttpManager {
    /**
     * Performs the actual requests; getAndroidHttpManager casts it, so that method only works when
     * the injected manager is an AndroidHttpManager.
     */
    private final HttpManager httpManager;
    private final Log log;
    /**
     * Supplies the platform, identifier and user-agent values, which are read again on every
     * request rather than cached here.
     */
    private final Client client;

    @Inject
    public AtpHttpManager(HttpManager atpHttpManager, Log atpLog, Client atpClient) {
        httpManager = atpHttpManager;
        log = atpLog;
        client = atpClient;
    }

    /**
     * Throws ClassCastException if the wrapped manager is any other HttpManager; AtpPlatform uses
     * it to reach the underlying HTTP client.
     */
    public final AndroidHttpManager getAndroidHttpManager() {
        return (AndroidHttpManager) httpManager;
    }

    /**
     * The URL is rewritten before the parameters; the extra headers end up in the parameters
     * array, while HTTPHeaders is passed through untouched.
     */
    @Override
    public final HttpOperation post(boolean workInSeparateThread, KeyValuePair[] HTTPHeaders,
            String resource, KeyValuePair[] parameters, String body, String httpMethod,
            Object customerUserData, HttpCallback httpCallback) {
        String newResource = modifyUrl(customerUserData, resource);
        KeyValuePair[] newParameters = modifyHeaders(customerUserData, parameters);
        // The caller's original customerUserData is forwarded, not the params object that
        // modifyHeaders may create locally when the caller passed null.
        return httpManager.post(workInSeparateThread, HTTPHeaders, newResource, newParameters, body,
                httpMethod, customerUserData, httpCallback);
    }

    /**
     * Streamed-body variant: inputStream, streamSize and mimeType pass through as given; only
     * resource and parameters are changed.
     */
    @Override
    public final HttpOperation post(boolean workInSeparateThread, InputStream inputStream,
            int streamSize, String mimeType, KeyValuePair[] HTTPHeaders, String resource,
            KeyValuePair[] parameters, String body, String httpMethod, Object customerUserData,
            HttpCallback httpCallback) {
        String newResource = modifyUrl(customerUserData, resource);
        KeyValuePair[] newParameters = modifyHeaders(customerUserData, parameters);
        return httpManager.post(workInSeparateThread, inputStream, streamSize, mimeType, HTTPHeaders,
                newResource, newParameters, body, httpMethod, customerUserData, httpCallback);
    }

    /**
     * Byte-array variant: sourceText and its encoding pass through unchanged, with the same
     * resource and parameter rewriting as the other overloads.
     */
    @Override
    public final HttpOperation post(boolean workInSeparateThread, byte[] sourceText,
            String sourceTextEncoding, KeyValuePair[] HTTPHeaders, String resource,
            KeyValuePair[] parameters, String mimeType, String httpMethod, Object customerUserData,
            HttpCallback httpCallback) {
        String newResource = modifyUrl(customerUserData, resource);
        KeyValuePair[] newParameters = modifyHeaders(customerUserData, parameters);
        return httpManager.post(workInSeparateThread, sourceText, sourceTextEncoding, HTTPHeaders,
                newResource, newParameters, mimeType, httpMethod, customerUserData, httpCallback);
    }

    /**
     * Same rewriting as post; only the delegate method differs.
     */
    @Override
    public final HttpOperation put(boolean workInSeparateThread, KeyValuePair[] HTTPHeaders,
            String resource, KeyValuePair[] parameters, String body, String httpMethod,
            Object customerUserData, HttpCallback httpCallback) {
        String newResource = modifyUrl(customerUserData, resource);
        KeyValuePair[] newParameters = modifyHeaders(customerUserData, parameters);
        return httpManager.put(workInSeparateThread, HTTPHeaders, newResource, newParameters, body,
                httpMethod, customerUserData, httpCallback);
    }

    @Override
    public final HttpOperation put(boolean workInSeparateThread, InputStream inputStream,
            int streamSize, String mimeType, KeyValuePair[] HTTPHeaders, String resource,
            KeyValuePair[] parameters, String body, String httpMethod, Object customerUserData,
            HttpCallback httpCallback) {
        String newResource = modifyUrl(customerUserData, resource);
        KeyValuePair[] newParameters = modifyHeaders(customerUserData, parameters);
        return httpManager.put(workInSeparateThread, inputStream, streamSize, mimeType, HTTPHeaders,
                newResource, newParameters, body, httpMethod, customerUserData, httpCallback);
    }

    @Override
    public final HttpOperation put(boolean workInSeparateThread, byte[] sourceText,
            String sourceTextEncoding, KeyValuePair[] HTTPHeaders, String resource,
            KeyValuePair[] parameters, String mimeType, String httpMethod, Object customerUserData,
            HttpCallback httpCallback) {
        String newResource = modifyUrl(customerUserData, resource);
        KeyValuePair[] newParameters = modifyHeaders(customerUserData, parameters);
        return httpManager.put(workInSeparateThread, sourceText, sourceTextEncoding, HTTPHeaders,
                newResource, newParameters, mimeType, httpMethod, customerUserData, httpCallback);
    }

    /**
     * get, delete and head follow the same pattern: rewrite the URL, rebuild the parameters, then
     * delegate with everything else unchanged.
     */
    @Override
    public final HttpOperation get(boolean workInSeparateThread, KeyValuePair[] HTTPHeaders,
            String resource, KeyValuePair[] parameters, String body, String httpMethod,
            Object customerUserData, HttpCallback httpCallback) {
        String newResource = modifyUrl(customerUserData, resource);
        KeyValuePair[] newParameters = modifyHeaders(customerUserData, parameters);
        return httpManager.get(workInSeparateThread, HTTPHeaders, newResource, newParameters, body,
                httpMethod, customerUserData, httpCallback);
    }

    @Override
    public final HttpOperation delete(boolean workInSeparateThread, KeyValuePair[] HTTPHeaders,
            String resource, KeyValuePair[] parameters, String body, String httpMethod,
            Object customerUserData, HttpCallback httpCallback) {
        String newResource = modifyUrl(customerUserData, resource);
        KeyValuePair[] newParameters = modifyHeaders(customerUserData, parameters);
        return httpManager.delete(workInSeparateThread, HTTPHeaders, newResource, newParameters, body,
                httpMethod, customerUserData, httpCallback);
    }

    @Override
    public final HttpOperation head(boolean workInSeparateThread, KeyValuePair[] HTTPHeaders,
            String resource, KeyValuePair[] parameters, String body, String httpMethod,
            Object customerUserData, HttpCallback httpCallback) {
        String newResource = modifyUrl(customerUserData, resource);
        KeyValuePair[] newParameters = modifyHeaders(customerUserData, parameters);
        return httpManager.head(workInSeparateThread, HTTPHeaders, newResource, newParameters, body,
                httpMethod, customerUserData, httpCallback);
    }

    // Drops parameters whose key is listed in the extra params' names, appends the extra
    // headers and makes sure a User-Agent entry is present.
    private KeyValuePair[] modifyHeaders(Object customerUserData, KeyValuePair[] parameters) {
        // Reset for each parameter in the filtering loop below.
        boolean found;
        // When the caller passed no user data but the client has a platform or identifier, a local
        // params object is created so those headers still get added. If both values are null and
        // the user data is null, the parameters are returned unchanged with no User-Agent added.
        if ((client.getClientPlatform() != null || client.getClientIdentifier() != null)
                && customerUserData == null) {
            customerUserData = new AtpAdditionalHttpParams();
        }

        // Accept-encoding is added whenever a params object is present, even if the client has
        // neither platform nor identifier.
        if (customerUserData instanceof AtpAdditionalHttpParams) {
            if (client.getClientPlatform() != null) {
                ((AtpAdditionalHttpParams) customerUserData).addHeader("X-Client-Platform",
                        client.getClientPlatform());
            }
            if (client.getClientIdentifier() != null) {
                ((AtpAdditionalHttpParams) customerUserData).addHeader("X-Client-Identifier",
                        client.getClientIdentifier());
            }
            ((AtpAdditionalHttpParams) customerUserData).addHeader("Accept-encoding", "gzip, deflate");
        }

        if ((customerUserData != null) && (customerUserData instanceof AtpAdditionalHttpParams)) {
            AtpAdditionalHttpParams atpAdditionalHttpParams =
                    (AtpAdditionalHttpParams) customerUserData;
            Vector<KeyValuePair> vectorParameters = new Vector<KeyValuePair>();

            // Parameters whose key matches one of the names are dropped. For example, names ["a"]
            // with parameters [a=1, b=2] gives [b=2]. With no names, nothing is copied here; the
            // copy happens in the headers branch below.
            if ((atpAdditionalHttpParams.getNames().size() > 0) && (parameters != null)) {
                for (KeyValuePair kvp : parameters) {
                    found = false;
                    for (String name : atpAdditionalHttpParams.getNames()) {
                        if (name.equals(kvp.getKey())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        vectorParameters.add(kvp);
                    }
                }
            }

            if (atpAdditionalHttpParams.getHeaders().size() > 0) {
                // With no names to filter on, the caller's parameters are kept as they are, ahead
                // of the appended headers.
                if ((atpAdditionalHttpParams.getNames().size() == 0) && (parameters != null)) {
                    vectorParameters.addAll(Arrays.asList(parameters));
                }

                // Headers are appended after the kept parameters with no duplicate check, so a key
                // already in the parameters can appear twice.
                for (KeyValuePair kvp : atpAdditionalHttpParams.getHeaders()) {
                    log.debug("AtpHttpManager", "modifyHeaders Adding Key: %s, value: %s", kvp.getKey(),
                            kvp.getValue());
                    vectorParameters.add(kvp);
                }
            }

            // The key match is exact and case-sensitive, so a "user-agent" entry does not count,
            // and the client's User-Agent is then appended as well.
            boolean userAgentExists = false;
            for (KeyValuePair kvp : vectorParameters) {
                if ("User-Agent".equals(kvp.getKey())) {
                    userAgentExists = true;
                    break;
                }
            }
            if (!userAgentExists) {
                vectorParameters.add(new KeyValuePair("User-Agent", client.getUserAgent()));
            }

            // At this point the vector holds at least the User-Agent entry, so a new array is
            // always returned from this branch and the caller's array is left as it was.
            if (vectorParameters.size() > 0) {
                parameters = new KeyValuePair[vectorParameters.size()];
                vectorParameters.copyInto(parameters);
            }
        }

        return parameters;
    }

    // Rewrites https URLs to plain http when the extra params ask for it.
    private String modifyUrl(Object customerUserData, String resource) {
        // Only an AtpAdditionalHttpParams whose flag is set changes the URL; any other user data
        // returns the resource unchanged.
        if ((customerUserData != null) && (resource != null)
                && (customerUserData instanceof AtpAdditionalHttpParams)) {
            AtpAdditionalHttpParams atpAdditionalHttpParams =
                    (AtpAdditionalHttpParams) customerUserData;
            if (atpAdditionalHttpParams.getFlag()) {
                log.verbose("AtpHttpManager", "modifyUrl modifying: %s", resource);
                String result = null;
                if (resource != null) {
                    result = resource.replace("https://", "http://");
                }
                log.verbose("AtpHttpManager", "modifyUrl https2http returned: %s", result);
                resource = result;
            }
        }
        return resource;
    }
}

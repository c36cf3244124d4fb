/*
 * Turns any HttpManager call into one complete request that a subclass only has to send. send
 * gathers the caller's headers, then decides whether the query goes into the URL or becomes a form
 * body. It next adds Accept, Content-Type, Content-Length, User-Agent and the configured
 * authorization header, each only when the caller has not set it. The result goes to the
 * subclass's createOperation. The platform and configuration are shared read-only by every
 * request.
 */
package com.bridato.lcc.platform.common;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Encoder;
import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Platform;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Puts a request together the same way on every platform: the query string (or the form body of a
 * POST or PUT that has no body of its own), the Accept, Content-Type, Content-Length and
 * User-Agent headers, and the authorization header the configuration carries
 * (authorizationHttpHeaderName, authorizationHttpHeaderValue with {token} filled in) when
 * sendAuthorizationHeader is "true" and the call has a token. The platform sends it.
 */
public abstract class HttpManagerImpl implements HttpManager {

    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    protected final Platform platform;

    protected final Configuration configuration;

    protected HttpManagerImpl(Platform platform, Configuration configuration) {
        this.platform = platform;
        this.configuration = configuration;
    }

    /**
     * Creates the platform's operation for a complete request; headers is never null. A stream
     * body's length, when known, comes as a Content-Length header.
     */
    protected abstract HttpOperation createOperation(String method, String url, KeyValuePair[] headers,
            InputStream body, byte[] bodyBytes, HttpCallback callback);

    /**
     * Caller headers always win. Each header added here is skipped when one with the same name, in
     * any letter case, is already present.
     */
    protected final HttpOperation send(boolean secure, String method, byte[] bodyBytes, InputStream body,
            int bodySize, String contentType, KeyValuePair[] query, String url, KeyValuePair[] headers,
            String accept, String token, Object tag, HttpCallback callback) {
        // Copies the caller's headers and drops null entries, so later steps can append without
        // touching the caller's array.
        Vector all = new Vector();
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                if (headers[i] != null) {
                    all.addElement(headers[i]);
                }
            }
        }

        String fullUrl = url;
        String query_ = buildQuery(query);
        // The query becomes the body only for a POST or PUT with no body and a non-empty query.
        // Example: POST with a=1 and b="x y" sends body a=1&b=x%20y to the bare URL.
        boolean form = body == null && bodyBytes == null && query_.length() > 0
                && ("POST".equals(method) || "PUT".equals(method));
        if (form) {
            try {
                bodyBytes = query_.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            // The form type replaces any contentType the caller passed.
            contentType = FORM_CONTENT_TYPE;
        } else if (query_.length() > 0) {
            fullUrl = url + (url.indexOf('?') < 0 ? "?" : "&") + query_;
        }

        if (accept != null && findHeader(all, "Accept") == null) {
            all.addElement(new KeyValuePair("Accept", accept));
        }
        // Content-Type goes only with a body, so the contentType of a GET is dropped.
        if ((body != null || bodyBytes != null) && contentType != null && findHeader(all, "Content-Type") == null) {
            all.addElement(new KeyValuePair("Content-Type", contentType));
        }
        // Only a stream body gets Content-Length here; a byte body gets none from this method.
        if (body != null && bodySize >= 0 && findHeader(all, "Content-Length") == null) {
            all.addElement(new KeyValuePair("Content-Length", Integer.toString(bodySize)));
        }
        String userAgent = configuration.getStringValue("userAgent");
        if (userAgent != null && findHeader(all, "User-Agent") == null) {
            all.addElement(new KeyValuePair("User-Agent", userAgent));
        }
        // The header is sent only when sendAuthorizationHeader is "true" in any letter case and
        // the call has a token. The name defaults to Authorization. Without
        // authorizationHttpHeaderValue the bare token is sent. Example: value "Bearer {token}"
        // with token abc sends "Bearer abc".
        if ("true".equalsIgnoreCase(configuration.getStringValue("sendAuthorizationHeader")) && token != null) {
            String name = configuration.getStringValue("authorizationHttpHeaderName");
            String value = configuration.getStringValue("authorizationHttpHeaderValue");
            if (name == null) {
                name = "Authorization";
            }
            if (findHeader(all, name) == null) {
                all.addElement(new KeyValuePair(name, value == null ? token : replace(value, "{token}", token)));
            }
        }

        KeyValuePair[] requestHeaders = new KeyValuePair[all.size()];
        all.copyInto(requestHeaders);
        return createOperation(method, fullUrl, requestHeaders, body, bodyBytes, callback);
    }

    /**
     * Skips null entries and entries with a null value, and encodes both name and value. A null or
     * empty array gives "", which means no query.
     */
    private String buildQuery(KeyValuePair[] query) {
        StringBuffer buffer = new StringBuffer();
        if (query != null) {
            Encoder encoder = platform.getEncoder();
            for (int i = 0; i < query.length; i++) {
                if (query[i] == null || query[i].getValue() == null) {
                    continue;
                }
                if (buffer.length() > 0) {
                    buffer.append('&');
                }
                buffer.append(encoder.urlEncode(query[i].getKey())).append('=')
                        .append(encoder.urlEncode(query[i].getValue()));
            }
        }
        return buffer.toString();
    }

    /**
     * Compares names without regard to case, since HTTP header names are case-insensitive. The
     * first match wins.
     */
    private static KeyValuePair findHeader(Vector headers, String name) {
        for (int i = 0; i < headers.size(); i++) {
            KeyValuePair header = (KeyValuePair) headers.elementAt(i);
            if (name.equalsIgnoreCase(header.getKey())) {
                return header;
            }
        }
        return null;
    }

    private static String replace(String text, String placeholder, String value) {
        int i = text.indexOf(placeholder);
        // Only the first placeholder is replaced. A value with {token} twice keeps the second one
        // as it is.
        return i < 0 ? text : text.substring(0, i) + value + text.substring(i + placeholder.length());
    }
}

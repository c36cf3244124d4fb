/*
 * Wraps the platform's Encoder for the resource classes. It builds the Authorization value for a
 * call from an optional user and password, and it URL-encodes values for UriBuilder.
 */
package com.bridato.http;

import com.bridato.lcc.platform.Encoder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Platform;

import java.io.UnsupportedEncodingException;

/**
 * HTTP helpers shared by the resource classes: encoding for URLs and the Authorization header of
 * a call made with a user name and password.
 */
public class HttpUtils {
    /**
     * Taken from the platform once, in the constructor, and shared by every encode and
     * authorization call of this instance.
     */
    private final Encoder encoder;

    public HttpUtils(Platform platform) {
        this.encoder = platform.getEncoder();
    }

    /**
     * The Basic authorization for the user and password, or null when there are no credentials;
     * the token-based authorization of the services is added by the HttpManager.
     */
    public final String buildAuthorization(String method, String uri, KeyValuePair[] params, String user,
            String password) {
        // One missing credential is written as empty text, so a null result needs both to be null;
        // for example, user "a" with a null password encodes "a:".
        if (user == null && password == null) {
            return null;
        }
        try {
            String credentials = (user == null ? "" : user) + ":" + (password == null ? "" : password);
            // Only the user and password reach the header value. The credentials are turned into
            // UTF-8 bytes before base64.
            return "Basic " + encoder.base64Encode(credentials.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this is not a case callers handle; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public final String urlEncode(String value) {
        return encoder.urlEncode(value);
    }
}

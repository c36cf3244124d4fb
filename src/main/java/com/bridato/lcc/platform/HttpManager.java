/*
 * Defines how the library asks the platform for HTTP requests. Each call returns an HttpOperation
 * whose run sends the request and reports to the callback. The overloads of post and put differ
 * only in the body: none, a stream with a size, or a byte array. HttpManagerImpl implements them
 * all through one send method.
 */
package com.bridato.lcc.platform;

import java.io.InputStream;

/**
 * Builds HTTP operations. Every method takes, in this order: the secure flag, then (for a body)
 * the body, its size and its content type, then the query parameters, the URL, the request
 * headers, the accepted content type of the answer, the token that fills the configured
 * authorization header, the caller's tag and the callback. POST and PUT without a body send their
 * parameters form-encoded.
 */
public interface HttpManager {

    /**
     * With no body, HttpManagerImpl sends the parameters as the form body, to the bare URL. It
     * does this only when at least one parameter has a non-null value.
     */
    HttpOperation post(boolean secure, KeyValuePair[] query, String url, KeyValuePair[] headers,
            String accept, String token, Object tag, HttpCallback callback);

    /**
     * HttpManagerImpl adds Content-Length only when bodySize is zero or more. A negative size
     * sends the stream without one.
     */
    HttpOperation post(boolean secure, InputStream body, int bodySize, String contentType,
            KeyValuePair[] query, String url, KeyValuePair[] headers, String accept, String token,
            Object tag, HttpCallback callback);

    /**
     * contentType becomes the Content-Type header unless the headers already carry one.
     */
    HttpOperation post(boolean secure, byte[] body, String contentType, KeyValuePair[] query,
            String url, KeyValuePair[] headers, String accept, String token, Object tag,
            HttpCallback callback);

    HttpOperation put(boolean secure, KeyValuePair[] query, String url, KeyValuePair[] headers,
            String accept, String token, Object tag, HttpCallback callback);

    HttpOperation put(boolean secure, InputStream body, int bodySize, String contentType,
            KeyValuePair[] query, String url, KeyValuePair[] headers, String accept, String token,
            Object tag, HttpCallback callback);

    HttpOperation put(boolean secure, byte[] body, String contentType, KeyValuePair[] query,
            String url, KeyValuePair[] headers, String accept, String token, Object tag,
            HttpCallback callback);

    /**
     * GET, HEAD and DELETE always carry the parameters in the URL, after ? or &.
     */
    HttpOperation get(boolean secure, KeyValuePair[] query, String url, KeyValuePair[] headers,
            String accept, String token, Object tag, HttpCallback callback);

    HttpOperation head(boolean secure, KeyValuePair[] query, String url, KeyValuePair[] headers,
            String accept, String token, Object tag, HttpCallback callback);

    HttpOperation delete(boolean secure, KeyValuePair[] query, String url, KeyValuePair[] headers,
            String accept, String token, Object tag, HttpCallback callback);
}

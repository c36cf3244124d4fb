/*
 * Carries a failed call's HTTP status, its headers, the parsed error object and the raw stream.
 * The message text is built from the status, for example "HTTP status 206".
 */
package com.bridato.lcc;

import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * A failed service call as the callers see it: the HTTP status, the headers, the error object the
 * service sent (if it could be parsed) and the cause.
 */
public class LCCException extends Exception {
    private final int statusCode;
    private final KeyValuePair[] headers;
    private final LCCObject object;
    /**
     * Transient: a serialized exception does not carry the stream, so it reads back as null.
     */
    private final transient InputStream inputStream;

    public LCCException(int statusCode, KeyValuePair[] headers, LCCObject object, InputStream inputStream,
            Throwable cause) {
        super("HTTP status " + statusCode, cause);
        this.statusCode = statusCode;
        // Headers are never null for callers; missing headers become an empty array.
        this.headers = headers != null ? headers : new KeyValuePair[0];
        this.object = object;
        this.inputStream = inputStream;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final KeyValuePair[] getHeaders() {
        return headers;
    }

    public final LCCObject getObject() {
        return object;
    }

    public final InputStream getInputStream() {
        return inputStream;
    }
}

/*
 * Immutable result of a successful call. It holds either a parsed object or an unread stream,
 * built directly or copied field by field from a RESTResponse.
 */
package com.bridato.lcc;

import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTResponse;

import java.io.InputStream;

/**
 * The answer of a service call: status, headers and the parsed model object, or the raw stream
 * when the body was not parsed.
 */
public class LCCResponse {
    private final int statusCode;
    private final KeyValuePair[] headers;
    private final LCCObject object;
    private final InputStream inputStream;

    public LCCResponse(int statusCode, KeyValuePair[] headers, LCCObject object, InputStream inputStream) {
        this.statusCode = statusCode;
        // Unlike LCCException, null headers are stored as given, so getHeaders can return null.
        this.headers = headers;
        this.object = object;
        this.inputStream = inputStream;
    }

    /**
     * Copies status, headers, object and stream from the REST layer's response, as the share
     * callbacks do.
     */
    public LCCResponse(RESTResponse response) {
        this(response.getStatusCode(), response.getHeaders(), response.getObject(), response.getInputStream());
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

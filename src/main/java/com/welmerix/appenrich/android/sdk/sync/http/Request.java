/*
 * Holds the parts of one HTTP request as mutable state built up by chained calls; nothing here
 * checks or encodes the values.
 */
package com.welmerix.appenrich.android.sdk.sync.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request for {@link AppenrichHttpClient}: a method, a uri, headers, and either form
 * params or a raw body (params win when both are set). The setters return this for chaining.
 */
public class Request {

    public enum Method {
        GET, POST, PUT
    }

    /**
     * GET unless setMethod is called; uri and data stay null until they are set.
     */
    private Method method = Method.GET;
    private String uri;
    private String data;
    /**
     * Insertion-ordered maps keep params and headers in the order they were added. Adding a name
     * that already exists replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public Method getMethod() {
        return method;
    }

    public Request setMethod(Method method) {
        this.method = method;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public Request setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public String getData() {
        return data;
    }

    public Request setData(String data) {
        this.data = data;
        return this;
    }

    /**
     * Returns the live map, so any change a caller makes to it changes this request.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public Request addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Request addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }
}

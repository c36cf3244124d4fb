/*
 * Carries one HTTP reply as plain settable fields, with a 2xx check and a toString for logging.
 * The status text appears only in toString.
 */
package com.welmerix.appenrich.android.sdk.sync.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What {@link AppenrichHttpClient} got back: status code and reason, body text and headers.
 */
public class Response {

    /**
     * Stays 0 until setCode is called, so a response that was never given a code is not
     * successful.
     */
    private int code;
    private String status;
    private String data;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * A repeated header keeps its last value.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Any 2xx code.
     */
    public boolean isSuccessful() {
        // 200 is included and 300 excluded: 204 passes, while 199 and 304 fail.
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "Response[" + code + " " + status + ", headers=" + headers + "]";
    }
}

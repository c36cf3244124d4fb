/*
 * Adds gateway settings to ConnectionInfo as public fields read and written directly. The headers
 * map is a Hashtable, which rejects null keys and values. It is final, so callers fill it rather
 * than replace it.
 */
package com.torsavio.syncml.sdk.transport;

import java.util.Hashtable;
import java.util.Map;

/**
 * Connection to the web-service gateway: the service path below the base URL, the HTTP method,
 * whether the request carries a body, the request headers and the response content encoding.
 */
public class WsgConnectionInfo extends ConnectionInfo {
    /** Path appended to the URL by the transport. */
    public String servicePath;
    /** HTTP method: GET, POST, PUT or DELETE. */
    public String httpMethod = "GET";
    /** True when the request sends a body (POST or PUT). */
    public boolean hasBody;
    /** Extra request headers, added after the transport's own. */
    public final Map<String, String> headers = new Hashtable<String, String>();

    /**
     * Null until set; kept behind accessors unlike the public fields above.
     */
    private String contentEncoding;

    public WsgConnectionInfo() {
    }

    /**
     * Stores into servicePath, so this call and direct assignment to the field overwrite each
     * other.
     */
    public void setRelativeUrl(String relativeUrl) {
        this.servicePath = relativeUrl;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }
}

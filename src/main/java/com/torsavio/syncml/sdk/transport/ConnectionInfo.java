/*
 * Plain holder that a caller fills and a transport reads; only setUrl does more than store its
 * argument. urlChanged changes only through its setter, never as a side effect of setUrl.
 */
package com.torsavio.syncml.sdk.transport;

/**
 * Where and how a transport connects: the server URL, the content type of the request body and
 * the MDN sent as the client's identity. A redirect replaces the URL; a permanent one marks it as
 * changed so the caller can store the new URL.
 */
public class ConnectionInfo {
    private String url;
    private String nextUrl;
    private boolean urlChanged;
    private String contentType;
    private String mdn;
    private int timeout;

    public ConnectionInfo() {
    }

    public String getUrl() {
        return url;
    }

    /**
     * Any URL set after the first one is kept as the next URL, the one the server moved to.
     */
    public void setUrl(String url) {
        // Example: setUrl("a") then setUrl("b") leaves url "b" and nextUrl "b". A first call, the
        // same URL again, or null leaves nextUrl untouched, so it keeps the last differing URL.
        if (this.url != null && url != null && !url.equals(this.url)) {
            nextUrl = url;
        }
        this.url = url;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public boolean isUrlChanged() {
        return urlChanged;
    }

    public void setUrlChanged(boolean urlChanged) {
        this.urlChanged = urlChanged;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean hasMdn() {
        // An empty MDN counts as absent, the same as null.
        return mdn != null && mdn.length() > 0;
    }

    public String getMdn() {
        return mdn;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    /**
     * Network timeout in seconds.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}

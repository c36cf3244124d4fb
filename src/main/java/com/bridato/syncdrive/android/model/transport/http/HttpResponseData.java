/*
 * Holds the result of one request made by HttpRequest: status and headers through HttpData, the
 * body stream, possibly gzip-unwrapped, and the request object that produced it.
 */
package com.bridato.syncdrive.android.model.transport.http;

import com.bridato.syncdrive.android.model.util.Converter;

import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpResponseData extends HttpData {
    /**
     * Null when the response had no entity or its content could not be read; closed through
     * HttpRequest.closeResponseStream.
     */
    private InputStream stream = null;

    private HttpRequestBase request;

    public HttpResponseData(Converter converter) {
        super(converter);
    }

    public final InputStream getStream() {
        return stream;
    }

    public final void setStream(InputStream stream) {
        this.stream = stream;
    }

    public final void setRequest(HttpRequestBase request) {
        this.request = request;
    }

    public final HttpRequestBase getRequest() {
        return request;
    }
}

/*
 * Collects what one outgoing request needs: a target URL, parameters, an optional UTF-8 body, an
 * optional share token and a gzip opt-out, on top of the header elements and status fields
 * inherited from HttpData. HttpRequest reads it: parameters become the query of GET and DELETE, or
 * a form body for POST when no body is set, and a non-empty share token switches authentication to
 * that token.
 */
package com.bridato.syncdrive.android.model.transport.http;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.Converter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class HttpRequestData extends HttpData {

    private String url = null;

    private List<HttpElement> parameters = null;

    /**
     * When set, POST sends it as is and ignores the parameters.
     */
    StringEntity body = null;

    private boolean disableGzip = false;

    private String shareToken = null;

    private boolean unusedFlag = false;

    public HttpRequestData(Converter converter, String url) {
        super(converter);
        this.url = url;
        this.parameters = new ArrayList<HttpElement>();
        setPriority(200); // default value
        setLabel("OK");
    }

    public final String getUrl() {
        return url;
    }

    public final List<HttpElement> getParameters() {
        return parameters;
    }

    public final void addParameter(String key, String value) {
        parameters.add(new HttpElement(key, value));
    }

    /**
     * Sorts the parameter list in place by name, so later reads see the new order. It then joins
     * name=value pairs without encoding and with a trailing &. Example: b=2 then a=1 gives
     * a=1&b=2&. Collections.sort is stable, so repeated names keep their insertion order.
     */
    public final String getQueryString() {
        Collections.sort(parameters, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                String v1 = ((HttpElement)o1).getName();
                String v2 = ((HttpElement)o2).getName();
                return v1.compareTo(v2);
            }
        });

        StringBuilder query = new StringBuilder();
        for (HttpElement param : parameters) {
            query.append(param.getName()).append("=").append(param.getValue()).append("&");
        }
        return query.toString();
    }

    /**
     * Applies the same in-place sort by name before passing the list to toQueryString.
     */
    public final String getEncodedQueryString() {
        Collections.sort(parameters, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                String v1 = ((HttpElement)o1).getName();
                String v2 = ((HttpElement)o2).getName();
                return v1.compareTo(v2);
            }
        });
        return toQueryString(parameters);
    }

    public final void addIntegerParameter(final String key, final Integer value) {
        addParameter(key, value.toString());
    }

    public final void addBooleanParameter(final String key, boolean value) {
        addParameter(key, String.valueOf(value));
    }

    /**
     * If the UTF-8 charset is reported as unsupported, the exception is ignored and the previous
     * body stays.
     */
    public final void setBody(String body) {
        try {
            this.body = new StringEntity(body, "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException ignored) {
        }
    }

    public final StringEntity getBody() {
        return body;
    }

    public final void setShareToken(String token) {
        this.shareToken = token;
    }

    public final String getShareToken() {
        return shareToken;
    }

    /**
     * A null or empty token means a normal request that uses the stored token.
     */
    public final boolean isShareRequest() {
        return !TextUtils.isEmpty(shareToken);
    }

    // The argument is ignored; gzip is always disabled.
    public final void setDisableGzip(boolean disableGzip) {
        this.disableGzip = true;
    }

    public final boolean getDisableGzip() {
        return disableGzip;
    }
}

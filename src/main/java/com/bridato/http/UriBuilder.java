/*
 * Keeps an ordered list of path segments and turns them into one URI on each buildUri call.
 * Adjacent segments meet at exactly one slash, and placeholders are filled from the given table.
 * Resource classes add their segments once in the constructor and then call buildUri for every
 * operation, so segments must be added before the first build.
 */
package com.bridato.http;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Joins path segments with slashes into a URI; a {name} in a segment is replaced by the encoded
 * value of that path parameter.
 */
public class UriBuilder {
    private final HttpUtils httpUtils;
    /**
     * Segments are kept in the order they were added and are never removed, so repeated builds
     * give the same path.
     */
    private final Vector segments = new Vector();

    public UriBuilder(HttpUtils httpUtils) {
        this.httpUtils = httpUtils;
    }

    public final void addPathSegment(String segment) {
        segments.addElement(segment);
    }

    /**
     * @param pathParams values of the {name} placeholders
     * @param queryParams parameters appended as the query string, or null
     */
    public final String buildUri(Hashtable pathParams, Hashtable queryParams) {
        StringBuffer uri = new StringBuffer();
        for (int i = 0; i < segments.size(); i++) {
            String segment = fill((String) segments.elementAt(i), pathParams);
            // Only the single last character is trimmed, and only when another segment follows; a
            // trailing slash on the last segment stays.
            if (uri.length() > 0 && uri.charAt(uri.length() - 1) == '/') {
                uri.setLength(uri.length() - 1);
            }
            // A segment that already starts with '/' gets no extra slash, so "/x" after "a" gives
            // "a/x".
            if (i > 0 && !segment.startsWith("/")) {
                uri.append('/');
            }
            uri.append(segment);
        }
        if (queryParams != null && !queryParams.isEmpty()) {
            char separator = '?';
            // Hashtable gives its keys in no fixed order, so the order of query parameters can
            // vary. Keys and values are both URL-encoded.
            for (Enumeration keys = queryParams.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                uri.append(separator).append(httpUtils.urlEncode(key)).append('=')
                        .append(httpUtils.urlEncode(String.valueOf(queryParams.get(key))));
                separator = '&';
            }
        }
        return uri.toString();
    }

    /**
     * Replaces each {name} whose value exists with the encoded value. For example, "t/{id}/x" with
     * id set gives "t/" plus the encoded id plus "/x".
     */
    private String fill(String segment, Hashtable pathParams) {
        // With no table, the segment is returned untouched, placeholders included.
        if (pathParams == null) {
            return segment;
        }
        StringBuffer out = new StringBuffer();
        int from = 0;
        int open;
        while ((open = segment.indexOf('{', from)) >= 0) {
            int close = segment.indexOf('}', open);
            // A '{' with no closing '}' ends the scan; the rest is copied literally at the end.
            if (close < 0) {
                break;
            }
            Object value = pathParams.get(segment.substring(open + 1, close));
            out.append(segment.substring(from, open));
            if (value != null) {
                out.append(httpUtils.urlEncode(value.toString()));
            } else {
                // An unknown name keeps its placeholder text, braces included, in the result.
                out.append(segment.substring(open, close + 1));
            }
            from = close + 1;
        }
        out.append(segment.substring(from));
        return out.toString();
    }
}

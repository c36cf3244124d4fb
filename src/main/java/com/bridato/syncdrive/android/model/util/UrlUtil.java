/*
 * Static helpers only; the private constructor stops instances.
 */
package com.bridato.syncdrive.android.model.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * URL helpers for the contacts gateway addresses.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * The server part of a URL, scheme and authority without a trailing slash: for example
     * "http://host:8080/wsg/" gives "http://host:8080". Text without a scheme loses its trailing
     * slashes only.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        // Trimmed before parsing so that surrounding spaces do not end up in the scheme or the
        // result.
        Uri uri = Uri.parse(url.trim());
        if (!TextUtils.isEmpty(uri.getScheme()) && !TextUtils.isEmpty(uri.getEncodedAuthority())) {
            return uri.getScheme() + "://" + uri.getEncodedAuthority();
        }
        // The fallback when the scheme or authority is missing. Path and query are kept, and only
        // trailing slashes go: "a/b//" gives "a/b".
        return url.trim().replaceAll("/+$", "");
    }
}

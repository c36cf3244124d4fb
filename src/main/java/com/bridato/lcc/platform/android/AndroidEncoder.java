/*
 * Provides URL and Base64 encoding on Android.
 */
package com.bridato.lcc.platform.android;

import android.util.Base64;

import com.bridato.lcc.platform.Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class AndroidEncoder implements Encoder {

    @Override
    public final String urlEncode(String value) {
        try {
            // URLEncoder does form encoding, which turns a space into +. A literal + is already
            // %2B by then, so replacing + with %20 changes only spaces. Example: "a b+c" becomes
            // a%20b%2Bc.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final String base64Encode(byte[] data) {
        // NO_WRAP keeps the output on one line, so it can go into a header value.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}

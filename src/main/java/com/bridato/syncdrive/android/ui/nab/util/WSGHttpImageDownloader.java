/*
 * Extends Picasso's URL-connection downloader so that every connection it opens gets Basic
 * authorization headers. The credentials come from the ch_prefs preferences: the stored number and
 * token, optionally prefixed by an auth type. When either the number or the token is missing or
 * empty, the request goes out without these headers.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Picasso downloader for contact pictures held by the contacts gateway (WSG): each request carries
 * the account's NAB token the way the gateway's own requests do.
 */
public class WSGHttpImageDownloader extends UrlConnectionDownloader {

    private final Context context;

    public WSGHttpImageDownloader(Context context) {
        super(context);
        // The application context is kept rather than the one passed in, so a downloader that
        // lives long does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected HttpURLConnection openConnection(Uri uri) throws IOException {
        HttpURLConnection connection = super.openConnection(uri);
        // Preferences are read again for each connection, so a token stored later applies from the
        // next image on.
        SharedPreferences prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        String account = prefs.getString("phoneNumber", null);
        String token = prefs.getString("nab_token", null);
        String authType = prefs.getString("authtype", null);
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token)) {
            String idToken = account + ":" + token;
            if (!TextUtils.isEmpty(authType)) {
                // With an auth type "T", account "A" and token "K", the text encoded is "T|A:K".
                // Without an auth type it is "A:K".
                idToken = authType + "|" + idToken;
            }
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(idToken.getBytes(), Base64.NO_WRAP));
            connection.setRequestProperty("Authorization-Domain", "sncr.token");
        }
        return connection;
    }
}

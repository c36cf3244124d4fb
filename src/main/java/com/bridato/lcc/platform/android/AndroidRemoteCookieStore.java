/*
 * Keeps HttpClient cookies as rows of a content provider, reached through the ContentResolver,
 * instead of in memory. addCookie replaces the row with the same name, domain and path. getCookies
 * rebuilds BasicClientCookie objects from every row. clearExpired and clear delete rows. Every
 * call goes to the provider, so nothing is cached between calls.
 */
package com.bridato.lcc.platform.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bridato.lcc.platform.Platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Cookie store kept by a content provider, so that every process of the app shares one set of
 * cookies: content://PACKAGE.cookies/cookies, one row per cookie (name, value, domain, path,
 * expiry in milliseconds or null, secure as 0 or 1).
 */
class AndroidRemoteCookieStore implements CookieStore {
    private final ContentResolver resolver;
    private final Uri uri;

    AndroidRemoteCookieStore(Context context, Platform platform) {
        this.resolver = context.getContentResolver();
        this.uri = Uri.parse("content://" + context.getPackageName() + ".cookies/cookies");
    }

    @Override
    public void addCookie(Cookie cookie) {
        // Deleting first turns the add into a replace, keyed on name, domain and path.
        // String.valueOf makes a null domain or path the text "null", which matches how the insert
        // below stores it.
        resolver.delete(uri, "name=? AND domain=? AND path=?",
                new String[] { cookie.getName(), String.valueOf(cookie.getDomain()), String.valueOf(cookie.getPath()) });
        // An expired cookie only removes the stored one, which is how a server deletes a cookie.
        if (cookie.isExpired(new Date())) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", cookie.getName());
        values.put("value", cookie.getValue());
        values.put("domain", String.valueOf(cookie.getDomain()));
        values.put("path", String.valueOf(cookie.getPath()));
        // A session cookie stores a null expiry. getCookies reads it back as no expiry date, and
        // clearExpired never deletes it.
        values.put("expiry", cookie.getExpiryDate() == null ? null : Long.valueOf(cookie.getExpiryDate().getTime()));
        values.put("secure", cookie.isSecure() ? 1 : 0);
        resolver.insert(uri, values);
    }

    @Override
    public List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        Cursor cursor = resolver.query(uri, new String[] { "name", "value", "domain", "path", "expiry", "secure" },
                null, null, null);
        // A null cursor is treated as an empty store.
        if (cursor == null) {
            return cookies;
        }
        try {
            while (cursor.moveToNext()) {
                BasicClientCookie cookie = new BasicClientCookie(cursor.getString(0), cursor.getString(1));
                cookie.setDomain(cursor.getString(2));
                cookie.setPath(cursor.getString(3));
                if (!cursor.isNull(4)) {
                    cookie.setExpiryDate(new Date(cursor.getLong(4)));
                }
                // addCookie writes 1 or 0 here.
                cookie.setSecure(cursor.getInt(5) != 0);
                cookies.add(cookie);
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close();
        }
        return cookies;
    }

    @Override
    public boolean clearExpired(Date date) {
        // Deletes rows whose expiry is at or before the date, leaving rows with a null expiry.
        // Returns true when at least one row was removed.
        return resolver.delete(uri, "expiry IS NOT NULL AND expiry<=?", new String[] { Long.toString(date.getTime()) }) > 0;
    }

    @Override
    public void clear() {
        resolver.delete(uri, null, null);
    }
}

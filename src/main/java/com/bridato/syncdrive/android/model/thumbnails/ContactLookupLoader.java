/*
 * Resolves a phone number or email to a contact's name, lookup key and photo, and records the
 * answer so later requests skip the query. The name map, handler, bitmap cache and content
 * observer are static and shared by every loader. A caller tries lookupCached first; only on a
 * miss does it set a request and call load. setHandler should run before the first load, because
 * the observer captures the handler once.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Finds the phone's contact for a phone number or email: its name, lookup key and photo. Results
 * are kept (photos in the bitmap cache under the request's key) until the contacts change.
 */
class ContactLookupLoader {

    private static final String TAG = "ContactLookupLoader";

    private static Handler handler;
    private static BitmapCache bitmapCache;
    private static ContentObserver observer;
    /** key -> {display name, lookup key}; a key without a contact maps to an empty entry */
    private static final Map<String, String[]> names = new HashMap<String, String[]>();

    private final Context context;
    private final Log log;
    /**
     * Set by setRequest before each load. load reads its key and writes the results back into it.
     */
    private ThumbnailCacheManagerImpl.ContactLoadRequest request;

    ContactLookupLoader(Context context, Log log) {
        this.context = context;
        this.log = log;
    }

    static void setHandler(Handler handler) {
        ContactLookupLoader.handler = handler;
    }

    static void setBitmapCache(BitmapCache bitmapCache) {
        ContactLookupLoader.bitmapCache = bitmapCache;
    }

    /**
     * Fills the request from earlier lookups; false when this key was not looked up yet.
     */
    static boolean lookupCached(ThumbnailCacheManagerImpl.ContactLoadRequest request) {
        String[] name;
        synchronized (names) {
            name = names.get(request.getCacheKey());
        }
        // A missing entry means a miss. An entry with a null name and key means the contact was
        // looked up and not found.
        if (name == null) {
            return false;
        }
        request.displayName = name[0];
        request.lookupKey = name[1];
        // The photo may have been evicted from the bitmap cache while the name stays, so this can
        // answer true with a null drawable.
        request.drawable = bitmapCache != null ? bitmapCache.getDrawable(request.getCacheKey()) : null;
        return true;
    }

    final void setRequest(ThumbnailCacheManagerImpl.ContactLoadRequest request) {
        this.request = request;
    }

    final BitmapDrawable load() {
        String key = request.getCacheKey();
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("no phone number or email");
        }
        // Registered on the first load, so every result stored below is forgotten once contacts
        // change.
        watchContacts();
        ContentResolver resolver = context.getContentResolver();
        // Any key containing '@' goes to the email lookup; everything else goes to the phone
        // filter.
        Uri uri = key.indexOf('@') >= 0
                ? Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(key))
                : Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(key));
        // The three columns are read by position below, so both projections must keep the order
        // id, name, lookup key.
        String[] projection = key.indexOf('@') >= 0
                ? new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.LOOKUP_KEY}
                : new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup.LOOKUP_KEY};
        long contactId = -1;
        String displayName = null;
        String lookupKey = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, null, null, null);
            // Only the first matching row is used; when several contacts share the number, the
            // provider decides which one comes first.
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
                displayName = cursor.getString(1);
                lookupKey = cursor.getString(2);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        BitmapDrawable drawable = null;
        // contactId stays -1 when nothing matched, so no photo is opened.
        if (contactId >= 0) {
            InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
            try {
                Bitmap bitmap = photo != null ? BitmapFactory.decodeStream(photo) : null;
                if (bitmap != null && bitmapCache != null) {
                    // The photo goes into the bitmap cache under the request's key, which is what
                    // lookupCached reads back. A plain drawable is built when there is no cache or
                    // the cache returns none.
                    drawable = bitmapCache.wrapBitmap(key, bitmap, System.currentTimeMillis(), false);
                }
                if (bitmap != null && drawable == null) {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                }
            } finally {
                IOUtils.closeQuietly(photo);
            }
        }
        synchronized (names) {
            // Stored even when nothing matched, so misses are also answered from memory until
            // contacts change.
            names.put(key, new String[] {displayName, lookupKey});
        }
        request.displayName = displayName;
        request.lookupKey = lookupKey;
        request.drawable = drawable;
        request.resolved = true;
        log.debug(TAG, "load(%s): contact %d", key, contactId);
        return drawable;
    }

    /** Forgets every lookup once the phone's contacts change. */
    private void watchContacts() {
        synchronized (names) {
            // Checked under the names lock, so concurrent first loads register only one observer
            // for the whole process.
            if (observer == null) {
                observer = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        synchronized (names) {
                            names.clear();
                        }
                    }
                };
                // Registered through the application context with descendants included, so a
                // change to any contact row fires it. Only names is cleared; bitmaps stay in their
                // cache.
                context.getApplicationContext().getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, observer);
            }
        }
    }
}

/*
 * Gives cache file names for arbitrary keys by hashing them, and keeps up to 256 recent
 * key-to-name pairs in an LruCache so a repeated key is not hashed again. getFilePath separately
 * pulls a file path out of a download path. close empties the memory cache, after which names are
 * simply computed again.
 */
package com.bridato.syncdrive.android.model.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Maps content keys (content tokens, links, query strings) to names that can be used as file
 * names in the caches: the hex SHA-1 of the key. Recent mappings are kept in memory.
 */
@Singleton
public class FileContentMapper {

    private final LruCache<String, String> mapped = new LruCache<String, String>(256);

    @Inject
    public FileContentMapper() {
    }

    /** The cache name of a key; null for null. */
    public final String mapKey(String key) {
        if (key == null) {
            return null;
        }
        // A miss is hashed and stored. Since the name depends only on the key, a recomputed or
        // concurrently stored entry gives the same name.
        String name = mapped.get(key);
        if (name == null) {
            name = hash(key);
            mapped.put(key, name);
        }
        return name;
    }

    /**
     * The file path that a download path names: the value of its "path=" parameter, decoded, or
     * the whole path decoded. Null for an empty path.
     */
    public final String getFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        int index = path.indexOf("path=");
        String filePath = index >= 0 ? path.substring(index + "path=".length()) : path;
        // The parameter value stops at the next "&": "dl?path=%2Fa%20b&x=1" gives "/a b".
        int end = filePath.indexOf('&');
        if (end >= 0) {
            filePath = filePath.substring(0, end);
        }
        return Uri.decode(filePath);
    }

    /** Forgets the mappings kept in memory. */
    public final void close() {
        mapped.evictAll();
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two lowercase hex digits, high nibble first, so the 20-byte
                // SHA-1 yields a 40-character name. The masks keep a negative byte from sign
                // extending.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(key.hashCode());
        } catch (java.io.UnsupportedEncodingException e) {
            return Integer.toHexString(key.hashCode());
        }
    }
}

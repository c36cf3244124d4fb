/*
 * Wraps a SharedPreferences-backed ConfigStore with a single cached Config. Any store drops the
 * cache, so the next load re-reads the delegate. Between stores every caller gets the same
 * instance, so in-place edits are seen by all readers.
 */
package com.welmerix.appenrich.android.sdk.config;

import android.content.Context;

import java.util.Map;

/**
 *
 * ConfigStore that uses an in-memory cache.
 * Delegate actual storage to different implementation.
 *
 */
public class CachedConfigStoreImpl implements ConfigStore {

    private ConfigStore delegate = null;
    private Config cache = null;

    public CachedConfigStoreImpl(Context context) {
        delegate = new SharedPreferencesBasedConfigStoreImpl(context);
    }

    @Override
    public void store(Config config) {
        delegate.store(config);
        cache = null;
    }

    @Override
    public void store(Map<String, String> m) {
        delegate.store(m);
        cache = null;
    }

    @Override
    public Config load() {
        if(cache != null) {
            return cache;
        }
        else {
            cache = delegate.load();
        }
        return cache;
    }

}

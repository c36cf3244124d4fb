/*
 * Resolves a share token, preferring the disk cache and otherwise fetching a new or refreshed one
 * from the manager and caching it. ShareTokenManager.getToken builds one per call while holding
 * that share's lock.
 */
package com.bridato.syncdrive.android.model.share;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;

class ShareTokenManager$TokenHelper {
    final ShareTokenManager manager;
    Object lockObj;

    public ShareTokenManager$TokenHelper(ShareTokenManager manager, Object lockObj) {
        this.manager = manager;
        this.lockObj = lockObj;
    }

    public final String getToken(String shareUid, boolean forceRefresh) throws ModelException {
        String cachedToken = manager.getCachedToken(shareUid);
        String newToken = cachedToken;
        if (forceRefresh) {
            newToken = null;
        }
        boolean listLoadedFromCache = !TextUtils.isEmpty(newToken);
        if (!listLoadedFromCache) {
            // On a forced refresh the old entry is dropped but still passed on, so the manager
            // refreshes it; if fetching throws, no entry remains.
            if (!TextUtils.isEmpty(cachedToken)) {
                manager.removeTokenFromCache(shareUid);
            }
            newToken = manager.getNewTokenFromShareManager(shareUid, cachedToken);
            manager.storeTokenInCache(shareUid, newToken);
        }
        manager.log.debug("ShareTokenManager", "getToken(%s, %b): %s (fromCache==%b), lockObj: %s",
                shareUid, forceRefresh, ShareTokenManager.maskToken(newToken), listLoadedFromCache, lockObj);
        return newToken;
    }
}

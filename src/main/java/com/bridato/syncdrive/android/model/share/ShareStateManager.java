/*
 * Keeps a small key-value record of share state, chiefly the count of unviewed shares, in shared
 * preferences and broadcasts changes inside the app. startUpdateService launches
 * ShareStateUpdateService, which asks ShareManager for the count and merges it into the bundle
 * from loadShareInfo. The service saves the bundle back with saveShareInfo and then sends an
 * ordered broadcast carrying it, unless the count is unchanged since an earlier run in this
 * process. Loads and saves synchronize on one lock exposed by getLock, the latest bundle is kept
 * in lastBundle, and share tokens are delegated to ShareTokenManager.
 */
package com.bridato.syncdrive.android.model.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.InjectedIntentService;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;

import java.lang.reflect.Array;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class ShareStateManager {
    private final PreferencesEndPoint preferencesEndPoint;

    private final Context context;

    private final ApiConfigManager apiConfigManager;

    private final ShareTokenManager shareTokenManager;

    /**
     * Never reassigned; load and save both synchronize on it, and getLock hands it out so other
     * code can join the same critical section.
     */
    private volatile Object lock = new Object(); 

    private final Log log;
    
    private final Gson gson = new Gson();
    
    /**
     * In-memory only, so it is null after each process start until the service completes a run;
     * its null state decides whether an unchanged count is still broadcast.
     */
    volatile Bundle lastBundle;
    
    @Inject
    public ShareStateManager(Log log,
            Context context,
            PreferencesEndPoint preferencesEndPoint,
            ApiConfigManager apiConfigManager,
            ShareTokenManager shareTokenManager) {
        this.log = log;
        this.context = context;
        this.preferencesEndPoint = preferencesEndPoint;
        this.apiConfigManager = apiConfigManager;
        this.shareTokenManager = shareTokenManager;
    }
    
    /**
     * Delegates to ShareTokenManager; refresh is passed straight through.
     */
    public final String getShareToken(String shareId, boolean refresh) throws ModelException {
        return shareTokenManager.getToken(shareId, refresh);
    }
    
    /**
     * Does nothing when the share menu is disabled in the API configuration.
     */
    public final void startUpdateService() {
        if (apiConfigManager.isShareMenuEnabled()) {
            Intent intent = new Intent(context, ShareStateUpdateService.class);
            context.startService(intent);
        }
    }
    
    /**
     * Rebuilds a Bundle from the JSON under share_info. Returns null when the key is absent, when
     * the JSON is malformed (the JsonSyntaxException is printed), or when the stored text is the
     * JSON null that saveShareInfo writes for an empty bundle. Only String keys with String or
     * numeric values survive; booleans, arrays and other types are logged and dropped.
     */
    public final Bundle loadShareInfo() {
        Bundle result = null;
        synchronized (lock) {
            String info = preferencesEndPoint.getSharedPreferences().getString("share_info", null);
            if (info != null) {
                try {
                    // Stored as a 2 x n array: keys in row 0, values in row 1.
                    Object[][] arrayValue = gson.fromJson(info, Object[][].class);
                    if (arrayValue != null) {
                        Bundle bundle = new Bundle();
                        // Row 1 is indexed with row 0's length, so both rows must be the same
                        // length, as saveShareInfo writes them.
                        int len = arrayValue[0].length;
                        for (int i = 0; i < len; i++) {
                            Object key = arrayValue[0][i];
                            Object value = arrayValue[1][i];
                            if (key instanceof String) {
                                if (value instanceof String) {
                                    bundle.putString((String) key, (String) value);
                                } else if (value instanceof Integer) {
                                    bundle.putInt((String) key, ((Integer) value).intValue());
                                } else if (value instanceof Double) {
                                    // Gson reads untyped JSON numbers as Double, so stored ints
                                    // arrive here: a saved 3 comes back as 3.0 and becomes int 3,
                                    // while 2.7 would become 2.
                                    bundle.putInt((String) key, ((Double) value).intValue());
                                } else if (value instanceof Long) {
                                    bundle.putInt((String) key, ((Long) value).intValue());
                                } else if (value instanceof Float) {
                                    bundle.putInt((String) key, ((Float) value).intValue());
                                } else if (value instanceof Short) {
                                    bundle.putInt((String) key, ((Short) value).intValue());
                                } else if (value instanceof Byte) {
                                    bundle.putInt((String) key, ((Byte) value).intValue());
                                } else {
                                    if (value != null) {
                                        log.debug("ShareStateManager", "arrayToBundle: Unsupported value: %s", value);
                                    } else {
                                        log.debug("ShareStateManager", "arrayToBundle: ignoring null value for key %s", key);
                                    }
                                }
                            } else if (key != null) {
                                log.debug("ShareStateManager", "arrayToBundle: Unsupported key: %s", key);
                            } else {
                                log.debug("ShareStateManager", "arrayToBundle: ignoring null key at index %d", i);
                            }
                        }
                        log.debug("ShareStateManager", "arrayToBundle returns: %s", bundle.toString());
                        result = bundle;
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public final Bundle getLastBundle() {
        return lastBundle;
    }

    /**
     * Serializes data and commits synchronously inside the lock, so a concurrent load never sees a
     * partial write; data must be non-null. Keys and values share the index i, which keeps each
     * pair aligned in keySet order. An empty bundle leaves arrayData null, so the JSON null is
     * stored and the next load returns null.
     */
    public final void saveShareInfo(Bundle data) {
        synchronized (lock) {
            SharedPreferences.Editor editor = preferencesEndPoint.getSharedPreferences().edit();
            log.debug("ShareStateManager", "bundleToArray(%s)", data.toString());
            Object[][] arrayData = null;
            Set<String> keySet = data.keySet();
            int len = keySet.size();
            if (len > 0) {
                // Creates an Object[2][len] array, with row 0 for keys and row 1 for values.
                arrayData = (Object[][]) Array.newInstance(Object.class,  new int[] { 2, len });
                int i = 0;
                for (String key : keySet) {
                    arrayData[0][i] = key;
                    arrayData[1][i] = data.get(key);
                    i++;
                }
                log.debug("ShareStateManager", "bundleToArray(%s) processed %d key-value pairs", data, len);
            }
            editor.putString("share_info", gson.toJson(arrayData));
            editor.commit();
        }
    }
    
    /**
     * Background IntentService that refreshes the unviewed-share count; setIntentRedelivery(true)
     * asks Android to redeliver the start intent if the process dies mid-run.
     */
    public static class ShareStateUpdateService extends InjectedIntentService {
        @Inject
        Log mLog;
        
        @Inject
        PackageNameHelper mPackageNameHelper;

        @Inject
        Provider<PackageSignatureHelper> mPackageSignatureHelperProvider;
        
        @Inject
        ShareManager mShareManager;
        
        @Inject
        ShareStateManager mShareStateManager;
        
        @Inject
        PreferencesEndPoint mPreferencesEndPoint;

        public ShareStateUpdateService() {
            super("ShareStateManager.ShareStateUpdateService");
            setIntentRedelivery(true);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            mLog.debug("ShareStateManager.ShareStateUpdateService", "startUpdateThread.run: begin");
            // A negative count, which getNewSharesCount returns when the server call failed, skips
            // saving and broadcasting entirely.
            int newSharesCount = getNewSharesCount();
            if (newSharesCount >= 0) {
                Bundle bundle = mShareStateManager.loadShareInfo();
                boolean sendBroadcast = true;
                // The broadcast is suppressed only when a previous run in this process left
                // lastBundle set and the stored count equals the new one. Stored 2 and new 2 sends
                // nothing; new 3, or the first run after start, broadcasts.
                if (mShareStateManager.lastBundle != null) {
                    if (bundle != null) { 
                        int storedSharesCount = bundle.getInt("new_shares_count", -1);
                        if (storedSharesCount == newSharesCount) {
                            sendBroadcast = false;
                        }
                    }
                }
                mLog.debug("ShareStateManager.ShareStateUpdateService", "sendBroadcast: %b", sendBroadcast);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // Saved before cert_bytes is added, so preferences never hold the signature;
                // lastBundle is the same object, so it does pick up cert_bytes below.
                bundle.putInt("new_shares_count", newSharesCount);
                mShareStateManager.saveShareInfo(bundle);
                mShareStateManager.lastBundle = bundle;
                if (sendBroadcast) {
                    mLog.debug("ShareStateManager.ShareStateUpdateService", "sendUpdateBroadcast");
                    byte[] certBytes = mPackageSignatureHelperProvider.get().getSignature();
                    // The action is the package name followed by .SHARE_INFO_UPDATED; the extras
                    // are the full bundle plus the signature bytes.
                    Intent broadcastIntent =  new Intent(String.format("%s.%s", mPackageNameHelper.getPackageName(),
                            "SHARE_INFO_UPDATED"));
                    bundle.putByteArray("cert_bytes", certBytes);
                    broadcastIntent.putExtras(bundle);
                    // Only the app's own receivers get the ordered broadcast, so no other app can
                    // read the counters or abort it.
                    broadcastIntent.setPackage(mPackageNameHelper.getPackageName());
                    this.sendOrderedBroadcast(broadcastIntent, null);
                }
            } else {
                mLog.debug("ShareStateManager.ShareStateUpdateService", "startUpdateThread: Count<0, not sending broadcast");
            }
        }

        /**
         * Asks ShareManager for the count of shares with the unviewed filter; a ModelException is
         * printed and turned into -1.
         */
        private int getNewSharesCount() {
            int count = -1;
            try {
                count = mShareManager.getShareCount("unviewed");
            } catch (ModelException e) {
                e.printStackTrace();
            }
            mLog.debug("ShareStateManager.ShareStateUpdateService", "getNewSharesCountFromServer: %d", count);
            return count;
        }
    }

    public final Object getLock() {
        return lock;
    }

    public final void clearShareTokens() {
        shareTokenManager.clearCache();
    }
}

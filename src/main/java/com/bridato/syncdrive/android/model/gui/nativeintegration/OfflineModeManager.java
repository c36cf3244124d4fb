package com.bridato.syncdrive.android.model.gui.nativeintegration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Tracks network and auth state to decide whether the app runs online or offline, and fans network
 * events out to registered listeners.
 */
@Singleton
public class OfflineModeManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Told when the network fails or comes back (with the sign-in stage then reached) and when the
     * app goes online.
     */
    public interface OnAppNetworkChangedListener {
        void notifyNetworkError(Exception exception);

        void notifyNetworkConnected(Constants.AuthResponseStage authResponseStage);

        void notifyAppOnline();
    }

    final Log log;
    final WifiStatusProvider wifiStatusProvider;
    final Context context;
    SharedPreferences sharedPreferences;
    volatile boolean isPreferenceListenerRegistered = false;
    /**
     * Weak references let listeners be collected without unregistering; cleared entries are
     * skipped during notification and never pruned.
     */
    private final List<WeakReference<OnAppNetworkChangedListener>> networkListeners;
    final Provider<IntentActivityManager> intentActivityManagerProvider;
    /**
     * Starts true and is replaced in the constructor with the provider's current reading.
     */
    volatile boolean isNetworkConnected = true;
    private final AuthenticationStorage authenticationStorage;
    private boolean isLoggedIn = false;

    final private boolean quietOfflineMode;
    private Handler handler;
    private TelephonyStateListener telephonyStateListener;
    /**
     * Remembers the last isAppInOnlineMode result so listeners hear about the switch to online
     * only once per transition.
     */
    private volatile boolean wasAppOnline = false;

    @Inject
    public OfflineModeManager(Context context,
            Provider<IntentActivityManager> intentActivityManagerProvider, 
            WifiStatusProvider wifiStatusProvider,
            AuthenticationStorage authenticationStorage,
            Log log,
            PreferenceManager preferenceManager,
            @Named ("quietOfflineMode") boolean quietOfflineMode) {
        this.context = context;
        this.networkListeners = new ArrayList<WeakReference<OnAppNetworkChangedListener>>();
        this.intentActivityManagerProvider = intentActivityManagerProvider;
        this.wifiStatusProvider = wifiStatusProvider;
        this.log = log;
        this.authenticationStorage = authenticationStorage;
        this.isLoggedIn = preferenceManager.isUserLoggedIn();
        this.quietOfflineMode = quietOfflineMode;
        // The preference listener is needed only while logged out, to catch the login status
        // change.
        if (!isLoggedIn) {
            registerPreferenceListener();
        }
        this.handler = new Handler(Looper.getMainLooper());
        this.isNetworkConnected = wifiStatusProvider.isNetworkConnected();
    }

    /**
     * Registers at most once; the volatile flag keeps a second call from adding the listener
     * twice.
     */
    private void registerPreferenceListener() {
        log.debug("OfflineModeManager", "not login, to registered listener, mSharedPreferenceRegistered: %b", isPreferenceListenerRegistered);
        if (!isPreferenceListenerRegistered) {
            sharedPreferences = context.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            isPreferenceListenerRegistered = true;
        }
    }
    
    public final void onLoggedIn() {
        // Sets isLoggedIn to false, not true, and re-registers the preference listener, so the
        // stored login status is read again on its next change.
        isLoggedIn = false;
        registerPreferenceListener();
    }

    /**
     * Listeners are matched by identity; adding one already present is a no-op.
     */
    public final void addNetworkListener(OnAppNetworkChangedListener listener) {
        synchronized (networkListeners) {
            for (WeakReference<OnAppNetworkChangedListener> reference : networkListeners) {
                if (reference != null && reference.get() == listener) {
                    return;
                }
            }
            networkListeners.add(new WeakReference<OnAppNetworkChangedListener>(listener));
        }
    }

    /**
     * Removes only the first entry referring to the listener.
     */
    public final void removeNetworkListener(OnAppNetworkChangedListener listener) {
        synchronized (networkListeners) {
            for (int i = 0; i < networkListeners.size(); i++) {
                WeakReference<OnAppNetworkChangedListener> reference = networkListeners
                        .get(i);
                if (reference != null && reference.get() == listener) {
                    networkListeners.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Listeners are called while the list lock is held, so a listener that adds or removes
     * listeners from another thread waits until the loop ends.
     */
    public final void notifyNetworkError(Exception e) {
        log.debug("OfflineModeManager", "setNetworkError.called");
        synchronized (networkListeners) {
            for (WeakReference<OnAppNetworkChangedListener> reference : networkListeners) {
                OnAppNetworkChangedListener listener = reference.get();
                if (listener != null) {
                    listener.notifyNetworkError(e);
                }
            }
        }
    }

    public final void notifyNetworkConnected(Constants.AuthResponseStage authResponseStage) {
        log.debug("OfflineModeManager", "setNetworkConnected.called");
        synchronized  (networkListeners) {
            for (WeakReference<OnAppNetworkChangedListener> reference : networkListeners) {
                OnAppNetworkChangedListener listener = reference.get();
                if (listener != null) {
                    listener.notifyNetworkConnected(authResponseStage);
                }
            }
        }
    }

    public final void notifyAppOnline() {
        synchronized (networkListeners) {
            for (WeakReference<OnAppNetworkChangedListener> reference : networkListeners) {
                OnAppNetworkChangedListener listener = reference.get();
                if (listener != null) {
                    listener.notifyAppOnline();
                }
            }
        }
        // Once the app is online, starts watching connectivity changes if no receiver is
        // registered yet.
        if (telephonyStateListener == null) {
            synchronized (this) {
                registerTelephonyReceiver();
            }
        }
    }

    // The app is offline when auth allows offline mode only, when the network is down
    // (before or after a full pass), or when the account is deactivated.
    // Auth is triggered when the network is up but no usable auth result exists.
    public final boolean isAppInOfflineMode() {
        // Checks auth stage and network state on every call rather than caching, since both change
        // independently.
        Constants.AuthResponseStage authResponseStage = intentActivityManagerProvider.get().getAuthResponseStage();
        boolean isAppInOfflineMode;
        if (authResponseStage == Constants.AuthResponseStage.OFFLINE_MODE_ONLY
                || (authResponseStage == Constants.AuthResponseStage.ALL_PASS && !isNetworkConnected)
                || (authResponseStage == null && !isNetworkConnected)
                || authenticationStorage.isAuthEnabled()) {
            isAppInOfflineMode = true;
        } else {
            isAppInOfflineMode = false;
        }

        log.debug("OfflineModeManager", "isAppInOfflineMode: %b, " +
                           "authResponseStage: %s, mIsNetworkConnected: %b, " +
                           "accountDeactivated: %b", isAppInOfflineMode,
                           authResponseStage, isNetworkConnected,
                           authenticationStorage.isAuthEnabled());
        
        // Asking about offline mode can itself start authentication when the network is up but
        // auth has no result or blocked everything.
        if (isNetworkConnected && (authResponseStage == null || authResponseStage == Constants.AuthResponseStage.ALL_BLOCKED)) {
            doAuthIfNeeded();
        }
        
        // Clearing this makes the next online check notify listeners again.
        if (isAppInOfflineMode) {
            wasAppOnline = false;
        }
        
        return isAppInOfflineMode;
    }

    /**
     * Same condition as isAppInOfflineMode, but with no logging, no auth trigger and no change to
     * wasAppOnline.
     */
    public final boolean isAppBlocked() {
        Constants.AuthResponseStage authResponseStage = intentActivityManagerProvider.get().getAuthResponseStage();
        boolean isAppInOfflineMode = (authResponseStage == Constants.AuthResponseStage.OFFLINE_MODE_ONLY
                || (authResponseStage == Constants.AuthResponseStage.ALL_PASS && !isNetworkConnected)
                || (authResponseStage == null && !isNetworkConnected)
                || authenticationStorage.isAuthEnabled());
                
        return isAppInOfflineMode;
    }
    
    public final boolean isAppConnectingToServer() {
    	Constants.AuthResponseStage authResponseStage = intentActivityManagerProvider.get().getAuthResponseStage();
    	boolean isAppConnectingToServer;
    	// Only an offline-only auth result with a live network can mean a connection attempt is
    	// under way.
    	if (authResponseStage == Constants.AuthResponseStage.OFFLINE_MODE_ONLY
                && isNetworkConnected == true) {
    		isAppConnectingToServer = intentActivityManagerProvider.get().isAuthInProgress();
    	} else {
    		isAppConnectingToServer = false;
    	}
        log.debug("OfflineModeManager", "isAppConnectingToServer: %b, " +
			              "authResponseStage: %s, mIsNetworkConnected: %b", 
			              isAppConnectingToServer, authResponseStage, isNetworkConnected);
        return isAppConnectingToServer;
    }

    public final boolean isAppInOnlineMode() {
        Constants.AuthResponseStage authResponseStage = intentActivityManagerProvider.get().getAuthResponseStage();
        boolean isAppInOnlineMode;
        // Online needs a full auth pass, a connected network and isAuthEnabled false.
        isAppInOnlineMode = (authResponseStage == Constants.AuthResponseStage.ALL_PASS && isNetworkConnected && !authenticationStorage.isAuthEnabled());

        // Unresolved or blocked auth, or offline-only auth on a live network, triggers
        // authentication instead of a notification.
        if ((authResponseStage == Constants.AuthResponseStage.OFFLINE_MODE_ONLY
	        	&& isNetworkConnected)
	        || authResponseStage == null
	        || authResponseStage == Constants.AuthResponseStage.ALL_BLOCKED) {
        	doAuthIfNeeded();
        } else if (isAppInOnlineMode && !wasAppOnline) {
            notifyAppOnline();
        }

        log.debug("OfflineModeManager", "isAppInOnlineMode: %b, prev: %b, authResponseStage: %s, mIsNetworkConnected: %b, accountDeactivated: %b",
                    isAppInOnlineMode, wasAppOnline, authResponseStage, isNetworkConnected, authenticationStorage.isAuthEnabled());     
        
        wasAppOnline = isAppInOnlineMode;
        
        return isAppInOnlineMode;
    }

    public final boolean needsToWaitForAuth() {
        Constants.AuthResponseStage getPathSummariesAuthResponseStage = intentActivityManagerProvider.get().getAuthResponseStage();
        // Waiting is the default; only a full pass, or completed and allowed offline auth, lets
        // callers proceed.
        boolean needsToWaitForAuth = true;
        if (getPathSummariesAuthResponseStage == Constants.AuthResponseStage.ALL_PASS) {
            needsToWaitForAuth = false;
        }
        if (getPathSummariesAuthResponseStage == Constants.AuthResponseStage.OFFLINE_MODE_ONLY
                && intentActivityManagerProvider.get().isOfflineModeAvailable()
                && !intentActivityManagerProvider.get().isAuthInProgress()) {
            needsToWaitForAuth = false;
        }
        log.debug("OfflineModeManager", "needsToWaitForAuth: %b", needsToWaitForAuth);
        return needsToWaitForAuth;
    }

    public final boolean shouldDeferAuth() {
        // Auth is deferred only without the network, when quiet offline mode is off and
        // isAuthEnabled is false.
        if (!quietOfflineMode && !authenticationStorage.isAuthEnabled()) {
            return intentActivityManagerProvider.get().isOfflineModeAvailable() && !isNetworkConnected;
        } else {
            return false;
        }
    }
    
    public final boolean updateNetworkState(boolean force) {
        synchronized (this) {
            // force marks the network as connected without querying the provider and never
            // registers the receiver.
            if (force) {
                isNetworkConnected = true;
            } else {
                isNetworkConnected = wifiStatusProvider.isNetworkConnected();
                // A receiver is registered only when the network is down, so its return can be
                // noticed.
                if (!isNetworkConnected && telephonyStateListener == null) {
                    registerTelephonyReceiver();
                }
            }
            return isNetworkConnected;
        }
    }
    
    private void registerTelephonyReceiver() {
        synchronized (this) {
            log.debug("OfflineModeManager", "registerReceiver.called");
            // The listener registers itself with the context in its constructor; replacing this
            // field without unregister leaves the old receiver registered.
            telephonyStateListener = new TelephonyStateListener(this);
        }
    }

    public final void unregisterTelephonyReceiver() {
    	 synchronized (this) {
    		 if (telephonyStateListener != null) {
    	            log.debug("OfflineModeManager", "unregisterReceiver.called");
    	            // Unregister before dropping the reference so the context no longer holds the
    	            // receiver.
    	            telephonyStateListener.unregister();
    	            telephonyStateListener = null;
    	        }
    	 }
    }

    /**
     * Whether the saved configuration lets the app run offline at all.
     */
    public final boolean isOfflineModeAvailable() {
        return intentActivityManagerProvider.get().isOfflineModeAvailable();
    }

    public final boolean isQuietOfflineMode() {
        return quietOfflineMode;
    }

    final void doAuthIfNeeded() {
        // Logged in: authenticate whenever isAuthEnabled is false. Logged out: only when auth
        // blocked everything.
        if (isLoggedIn && !authenticationStorage.isAuthEnabled()) {
            intentActivityManagerProvider.get().doAuthIfNeeded();
        } else if (!isLoggedIn && !authenticationStorage.isAuthEnabled() && intentActivityManagerProvider.get().getAuthResponseStage() == Constants.AuthResponseStage.ALL_BLOCKED) {
            intentActivityManagerProvider.get().doAuthIfNeeded();
        } else {
            log.debug("OfflineModeManager", "doAuthIfNeeded, do nothing");
        }
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		if ("user_login_status_key".equals(key)) {
			// The status is stored as a string; anything other than "true" (case-insensitive)
			// reads as logged out.
			isLoggedIn = Boolean.valueOf(sharedPreferences.getString("user_login_status_key", "false"));
			if (isLoggedIn && isPreferenceListenerRegistered) {
				// Unregistering is posted to the main thread 10 ms later rather than done inside
				// this callback.
				handler.postDelayed(new Runnable() {
	
					@Override
					public void run() {
						log.debug("OfflineModeManager", "login now, unregister listener");
						OfflineModeManager.this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(OfflineModeManager.this);
						isPreferenceListenerRegistered = false;				
					}
					
				}, 10);
			}
		}
		
	}
	
	static class TelephonyStateListener extends BroadcastReceiver {

        final OfflineModeManager offlineModeManager;

        public TelephonyStateListener(OfflineModeManager offlineModeManager) {
            super();
            this.offlineModeManager = offlineModeManager;
            // Listens for system connectivity changes; registration failures are only printed,
            // leaving the receiver unregistered.
            IntentFilter intentFilter = new IntentFilter(new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            try {
            	offlineModeManager.context.registerReceiver(this, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void unregister() {
            // Unregistering a receiver that was never registered throws; it is caught so cleanup
            // can still clear the field.
            try {
            	offlineModeManager.context.unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks on the receiver, not the manager, so this does not serialize with
            // updateNetworkState.
            synchronized (this) {
                offlineModeManager.isNetworkConnected = offlineModeManager.wifiStatusProvider.isNetworkConnected();
                offlineModeManager.log.debug("OfflineModeManager", "TelephonyStateListener.onReceive, mIsNetworkConnected: %b", offlineModeManager.isNetworkConnected);
                if (offlineModeManager.isNetworkConnected) {
                    Constants.AuthResponseStage authResponseStage = offlineModeManager.intentActivityManagerProvider.get().getAuthResponseStage();
                    // Regaining the network retries auth when it had no result, was offline-only
                    // or blocked everything.
                    if (authResponseStage == Constants.AuthResponseStage.OFFLINE_MODE_ONLY
        		        || authResponseStage == null
        		        || authResponseStage == Constants.AuthResponseStage.ALL_BLOCKED) {
                        offlineModeManager.doAuthIfNeeded();
        	        }
        
                    // Listeners are told about the reconnection whatever the auth stage, including
                    // null.
                    offlineModeManager.notifyNetworkConnected(authResponseStage); 
                } else {
                    offlineModeManager.notifyNetworkError(null);
                }
            }
        }
    }
}

package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.UploadQueueState;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *
 * This class is a singleton used to receive updates regarding the battery state.<br/>
 * It is a receiver of the BATTERY_CHANGED intent.
 *
 */
@Singleton
public class BatteryState extends AbstractStateReceiver {
    private static final String LOG_TAG = "cloud.util.listeners.BatteryState";

    /**
     *
     * This interface must be implemented by callers wanting to receive battery events.<br/>
     * To receive the events, call BatteryState.addListener(BatteryState.Listener).
     *
     */
    public static interface Listener extends StateListener {
		void onBatteryOk();
		void onBatteryLow();
	}

	private final Context context;
	/**
	 * Starts false, so a listener added before the first broadcast is told the battery is low.
	 */
	private boolean batteryOk = false;
	private float minBatteryLevel;
	private final ApiConfigManager apiConfigManager;
	private final UploadQueueState uploadQueueState;

	/**
     * Commands send to all registered listeners
     */
    private enum Command {
    	/**
    	 * Sent with the value of isBatteryOk()
    	 */
    	BATTERY
    }

	@Inject
    public BatteryState(Context context, Log log,
	        final ApiConfigManager apiConfigManager, UploadQueueState uploadQueueState) {
	    super(log);
	    this.context = context;
	    this.apiConfigManager = apiConfigManager;
	    this.uploadQueueState = uploadQueueState;
    }

    /**
     * Registers this class as a receiver of the BATTERY_CHANGED intent, in order to be awaken about battery state events.
     */
    public final void listen() {
        log.debug(LOG_TAG, "listen()");
        // When the queue is disabled no receiver is registered and the battery is reported as OK
        // unconditionally.
        if (this.uploadQueueState.isEnabled()) {
            this.batteryOk = false;
            IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // The battery broadcast is sticky, so registering delivers the last known state at
            // once and batteryOk is set soon after.
            context.registerReceiver(this, batteryIntentFilter);
        } else {
            this.batteryOk = true;
        }
    }

    /**
     * Unregisters this class as a receiver of the BATTERY_CHANGED intent.
     */
    public final void forget() {
        log.debug(LOG_TAG, "forget()");
        // Mirrors listen(): only the enabled path registered, though the enabled state may have
        // changed since, hence the catch.
        if (this.uploadQueueState.isEnabled()) {
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // The receiver was not registered.
            }
        }
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Broadcasts that arrive while the queue is disabled are ignored and batteryOk keeps its
    	// last value.
    	if (this.uploadQueueState.isEnabled()) {
	        String action = intent.getAction();
	        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
	            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
	            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	            int pluggedType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
	
	            log.debug(LOG_TAG, "onReceived(%s), level=%d, scale=%d, plugged=%d", action, level, scale, pluggedType);
	            // A scale of zero means the broadcast lacked the extra; dividing by it is avoided
	            // and state is left unchanged.
	            if (scale > 0) {
                    // Re-read on every broadcast so a configuration change takes effect on the
                    // next battery event.
                    minBatteryLevel = apiConfigManager.getMinBatteryLevel();
	                // Any plugged source counts as OK regardless of charge. Otherwise level is
	                // taken as a fraction: level 15 of scale 100 gives 0.15, OK when the minimum
	                // is 0.15 or less.
	                boolean currentBatteryOk = pluggedType > 0 || level / (float) scale >= minBatteryLevel;
	                log.debug(LOG_TAG, "Min Battery Level is: %.2f\nmBatteryOk = %b-->%b", minBatteryLevel * 100.0f, batteryOk, currentBatteryOk);
	                this.batteryOk = currentBatteryOk;
	                // Listeners are called on every broadcast, even when the value did not change,
	                // so they may see repeated OK or low events.
	                callListeners(Command.BATTERY, currentBatteryOk);
	            } else {
	                log.debug(LOG_TAG, "onReceive: missing scale info"); // Nothing else to do
	            }
	        }
	        log.debug(LOG_TAG, "< onReceive()");
    	}
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver#notifyListener(com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver.StateListener)
     */
    @Override
    protected final void notifyListener(StateListener l) {
        Listener listener = (Listener)l;
        if (this.batteryOk) {
            listener.onBatteryOk();
        } else {
            listener.onBatteryLow();
        }
    }

    /**
     * Gets the battery state.
     * @return <code>true</code> if the battery is OK (i.e. above the minimum level), <code>false</code> otherwise.
     */
    public final boolean isBatteryOk() {
        return this.batteryOk;
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver#callListener(com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver.StateListener, java.lang.Object, java.lang.Object)
     */
    @Override
    protected final void callListener(StateListener l, Object action, Object data) {
        // A null payload is dropped without any callback.
        if (data != null) {
	        final boolean value = (Boolean)data;
	
	        Listener listener = (Listener)l;
	        switch((Command)action) {
	        case BATTERY:
	            if (value) {
                    listener.onBatteryOk();
                } else {
                    listener.onBatteryLow();
                }
	    		break;
	    	default:
	    		break;
	    	}
        }
    }
}

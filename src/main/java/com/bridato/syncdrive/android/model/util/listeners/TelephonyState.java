package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.transport.UploadQueueState;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *
 * This class is a singleton used to receive updates regarding the telephony state (call state & roaming state).<br/>
 * It is a receiver of the PHONE_STATE and SERVICE_STATE intents.
 *
 */
@Singleton
public class TelephonyState extends AbstractStateReceiver {
    private static final String LOG_TAG = "cloud.util.listeners.TelephonyState";

    private final Context context;
    private final TelephonyManager telephonyManager;

    /**
     * Commands that can be sent from callListeners(), send back to all registered listeners through callListener().
     * Documentation can be found in the listeners interface (i.e. TelephonyState.Listener).
     *
     */
    public enum Command {
		CALL,
		ROAMING
    }

	private boolean roaming;
	private boolean calling;
	private final UploadQueueState uploadQueueState;

    /**
     *
     * This interface must be implemented by callers wanting to receive telephony events.<br/>
     * To receive the events, call TelehponyState.addListener(TelephonyState.Listener).
     *
     */
    public static interface Listener extends StateListener {
        void onRoaming();
        void onNotRoaming();
		void onCallStarted();
		void onCallEnded();
    }

	@Inject
	public TelephonyState(Context ctx, Log log, TelephonyManager telephonyManager, UploadQueueState uploadQueueState) {
	    super(log);
	    log.debug(LOG_TAG, "TelephonyState()");
	    this.context = ctx;
	    this.telephonyManager = telephonyManager;
        this.uploadQueueState = uploadQueueState;
    }

	/**
	 * Registers for events related to the telephony state (call & roaming).
	 */
	public final void listen() {
        log.debug(LOG_TAG, "listen()");
        if (telephonyManager != null) {
            // Any non-idle call state, ringing included, counts as calling.
            calling = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        }
        if (telephonyManager != null) {
            // The initial state is read before registering so listeners added early get it and
            // only real changes are broadcast later.
            roaming = isRoamingAllowed(telephonyManager.isNetworkRoaming());
        }
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Listed by its action string because the platform does not expose it as a public
        // constant.
        filter.addAction("android.intent.action.SERVICE_STATE");
        context.registerReceiver(this, filter);
    }

    /**
     * Roaming only counts while the upload queue is enabled.
     */
    private boolean isRoamingAllowed(boolean networkRoaming) {
        // If the queue is disabled roaming always reads false, so listeners never see onRoaming
        // then.
        return uploadQueueState.isEnabled() && networkRoaming;
    }

    /**
	 * Unregister this class as a receiver of the PHONE_STATE and SERVICE_STATE intents.
	 */
	public final void forget() {
        log.debug(LOG_TAG, "forget()");
        context.unregisterReceiver(this);
    }

	/* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        log.debug(LOG_TAG, "> onReceive(%s)", action);
        boolean changed = false;
        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            boolean currentCallState = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            if (currentCallState != calling) {
                log.debug(LOG_TAG, "mCalling = %b-->%b", calling, currentCallState);
                calling = currentCallState;
                // Sent only when the value flips, so repeated phone-state broadcasts with the same
                // idle or busy state are silent.
                callListeners(Command.CALL, currentCallState);
            }
        } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
            // Roaming is re-read from the manager rather than from the intent extras.
            boolean currentRoaming = isRoamingAllowed(telephonyManager.isNetworkRoaming());
            changed = currentRoaming != roaming;
            if (changed) {
                roaming = currentRoaming;
                callListeners(Command.ROAMING, currentRoaming);
            }
        }
        log.debug(LOG_TAG, "< onReceive()");
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver#notifyListener(com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver.StateListener)
     */
    @Override
    protected final void notifyListener(StateListener l) {
        // A new listener always gets two callbacks, roaming first and then call state.
        Listener listener = (Listener)l;
        if (roaming) {
            listener.onRoaming();
        } else {
            listener.onNotRoaming();
        }
        if (calling) {
            listener.onCallStarted();
        } else {
            listener.onCallEnded();
        }
    }

    /**
     * Gets the current roaming state.
     * @return <code>true</code> if the device currently roaming, <code>false</code> otherwise.
     */
    public final boolean isRoaming() {
        return this.roaming;
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver#callListener(com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver.StateListener, java.lang.Object, java.lang.Object)
     */
    @Override
    protected final void callListener(StateListener l, Object action, Object data) {
        // A null payload is dropped; both commands always carry a Boolean.
        if (data != null) {
	        final boolean value = (Boolean)data;
	
	        Listener listener = (Listener)l;
	        switch((Command)action) {
	    	case CALL:
	    		if (value) {
                    listener.onCallStarted();
                } else {
                    listener.onCallEnded();
                }
	    		break;
	    	case ROAMING:
	            if (value) {
                    listener.onRoaming();
                } else {
                    listener.onNotRoaming();
                }
	    		break;
	    	default:
	    		break;
	    	}
    	}
    }
}

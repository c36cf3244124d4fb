package com.bridato.syncdrive.android.model.util.listeners;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;

import com.bridato.syncdrive.android.model.util.ExclusiveList;
import com.bridato.syncdrive.android.model.util.ExclusiveList.Item;
import com.bridato.syncdrive.android.model.util.Log;

/**
 *
 * This abstract class is the parent to all state listener classes.<br/>
 * It uses a ExclusiveList to store all its listeners in it.
 * @see com.bridato.syncdrive.android.model.util.ExclusiveList
 *
 */
public abstract class AbstractStateReceiver extends BroadcastReceiver {
    /**
     * Listeners are added, removed and iterated only inside runnables posted to the main-thread
     * handler, so the list is touched from one thread only.
     */
    ExclusiveList<StateListener> listeners = new ExclusiveList<StateListener>();
    protected final Log log;
    /**
     * Bound to the main looper, so every post from this class runs on the main thread whatever
     * thread calls in.
     */
    private final Handler handler;

    /**
     *
     * This interface must be implemented by children extending AbstractState.<br/>
     * It is used as generic parameter in the ExclusiveList.<br/>
     *
     *
     */
    public static interface StateListener {
        /**
         * Checked before each callback; a listener that returns false stays registered but is
         * skipped until it listens again.
         */
        public boolean isListening();
    }

    public AbstractStateReceiver(Log log) {
        super();
        this.log = log;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Removes a listener, on the main thread.
     * @param listener The listener to remove.
     */
    public final void removeListener(final StateListener listener) {
        if (listener != null) {
            // Removal is queued behind any posted add or notification, so a listener may still
            // receive callbacks already queued before this call.
            this.handler.post(new Runnable() {
				@Override
				public void run() {
		            log.debug("AbstractStateReceiver", "%s.removeListener(%s)", AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
		            listeners.remove(listener);
				}
            });
        }
    }

    /**
     * Adds a listener, on the main thread, and notifies it of the current state if it is listening.
     * @param listener The object that will be called whenever an event of interest occurs.
     */
    public final void addListener(final StateListener listener) {
        if (listener != null) {
            this.handler.post(new Runnable() {
				@Override
				public void run() {
		            log.debug("AbstractStateReceiver", "%s.addListener(%s)", AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
		            // A null result from add is taken to mean no entry was made, so the listener
		            // gets no initial notification.
		            if (listeners.add(listener) != null) {
		                if (listener.isListening()) {
		                    // Hands a newly added listener the current state at once, so it does
		                    // not wait for the next broadcast.
		                    notifyListener(listener);
		                } else {
		                    log.debug("AbstractStateReceiver", "%s.addListener(%s): Listener is not listening", AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
		                }
		            }
				}
            });
        }
    }

    /**
     * Notifies a listener about the current state.<br/>
     * This method must be implemented to notify a particular listener from a particular class.
     * @param l The object that will be called whenever an event of interest occurs.
     */
    protected abstract void notifyListener(StateListener l);

    /**
     * Calls this class's listeners to signal a change in state.
     * @param action A code specific to the Abstract State.
     * @param data Any data object.
     */
    protected final void callListeners(final Object action, final Object data) {
        // Posted rather than run directly, because broadcasts and subclasses may call this off the
        // main thread; listeners always see events in posting order.
        this.handler.post(new Runnable() {
			@Override
			public void run() {
		        log.debug("AbstractStateReceiver", "%s.callListeners(%s, %s)", AbstractStateReceiver.this.getClass().getSimpleName(), action, data);
		        // The next item is read after the callback returns, so a callback that changes the
		        // list affects the rest of this pass.
		        for (Item<StateListener> item = listeners.getFirst(); item != null; item = item.getNext()) {
		            if (item.getValue().isListening()) {
		                log.debug("AbstractStateReceiver", "%s.callListener(%s, %s, %s)", AbstractStateReceiver.this.getClass().getSimpleName(), item.getValue().getClass().getSimpleName(), action, data);
		                callListener(item.getValue(), action, data);
		            } else {
		                log.debug("AbstractStateReceiver", "%s.callListener(%s, %s, %s): Listener is not listening", AbstractStateReceiver.this.getClass().getSimpleName(), item.getValue().getClass().getSimpleName(), action, data);
		            }
		        }
			}
        });
    }
        
    /**
     * Calls a specific listener about a change of state.
     * @param l The object to be notified.
     * @param action A code specific to the concrete class.
     * @param data Any data object.
     */
    protected abstract void callListener(StateListener l, Object action, Object data);
}

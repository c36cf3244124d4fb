/*
 * Starts one AuthTokenTask per request and keeps a reference to the newest one so that cancel can
 * stop it. The task calls AuthenticationManager.authenticate and passes the outcome to the
 * GuiCallback, if one was given, from doInBackground. When that callback is not cancelled, the
 * task then notifies all registered observers in onPostExecute. Observers added through
 * fetchAuthToken stay registered until deleteObserver is called, so they also hear about later
 * fetches.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * Fetches the user's tokens through the AuthenticationManager off the main thread. The result
 * goes to the GuiCallback given, or to the registered observers (the token, or the Throwable of
 * a failure). Not a singleton: each user of the endpoint cancels only its own fetch.
 */
public class UserEndPointImpl extends Observable implements UserEndPoint {

    private static final String TAG = "UserEndPointImpl";

    private final Log log;
    private final AuthenticationManager authenticationManager;

    /**
     * The most recently started task, read and written only while holding this object's lock; an
     * older task that is still running is not referenced here.
     */
    private AuthTokenTask task;

    @Inject
    public UserEndPointImpl(Log log, AuthenticationManager authenticationManager) {
        this.log = log;
        this.authenticationManager = authenticationManager;
    }

    @Override
    public void fetchAuthToken(GuiCallback<SnsAuthToken> callback, boolean forceAuth) {
        // With a callback, the outcome is passed to the callback and then, unless the callback was
        // cancelled, also to any observers.
        start(new AuthTokenTask(log, callback, forceAuth));
    }

    @Override
    public void fetchAuthToken(Observer observer, boolean forceAuth) {
        if (observer != null) {
            // Observable does not add the same observer twice, so repeated fetches with one
            // observer register it only once; it is never removed here.
            addObserver(observer);
        }
        // There is no callback, so onPostExecute's notifyObservers is the only way the result is
        // delivered.
        start(new AuthTokenTask(log, null, forceAuth));
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }

    @Override
    public void cancel() {
        log.debug(TAG, "cancel");
        // The manager is cancelled first, so an authenticate call already under way can end before
        // the task itself is cancelled.
        authenticationManager.cancel();
        AuthTokenTask running;
        // The task is swapped out while holding the lock and cancelled after the lock is released,
        // so the lock is never held during the cancel call.
        synchronized (this) {
            running = task;
            task = null;
        }
        if (running != null) {
            running.cancel(true);
        }
    }

    private void start(AuthTokenTask newTask) {
        synchronized (this) {
            // Replaces the reference without cancelling a task that is already running; cancel
            // then reaches only this new task.
            task = newTask;
        }
        newTask.execute();
    }

    private void deliver(Object data) {
        // Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers(data);
    }

    /**
     * One token fetch; a failure is handed on as an error, a null token with no failure as a null one.
     */
    private class AuthTokenTask extends AsyncTask {
        private final GuiCallback<SnsAuthToken> callback;
        private final boolean forceAuth;
        /**
         * Written in doInBackground and read in onPostExecute, so observers receive the Throwable
         * when there is no token.
         */
        private Exception error;

        AuthTokenTask(Log log, GuiCallback<SnsAuthToken> callback, boolean forceAuth) {
            super(log);
            this.callback = callback;
            this.forceAuth = forceAuth;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                // Gives the callback a handle on the task so that the callback can cancel it.
                callback.setTask(this);
            }
        }

        /**
         * The callback hears the result on this worker thread: the sign-in run's callback waits there
         * for the initial sync, and its listeners post to the UI thread themselves.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            SnsAuthToken token = null;
            try {
                // no token and no exception: the sign-in went on elsewhere (its screen), nothing failed
                token = authenticationManager.authenticate(forceAuth, true);
            } catch (Exception e) {
                log.errorWithThrowable(TAG, "fetchAuthToken failed", e);
                error = e;
            }
            // A callback cancelled before authentication finished hears nothing.
            if (callback != null && !callback.isCancelled()) {
                if (token != null) {
                    callback.onSuccess(token);
                } else {
                    // Here the error can be null, when the manager returned no token and threw
                    // nothing.
                    callback.onError(error);
                }
            }
            // The token, or null, becomes the result passed to onPostExecute.
            return token;
        }

        @Override
        protected void onPostExecute(Object result) {
            synchronized (UserEndPointImpl.this) {
                // The reference is cleared only if it still points at this task, so a newer task
                // started meanwhile stays cancellable.
                if (task == this) {
                    task = null;
                }
            }
            if (callback != null && callback.isCancelled()) {
                return;
            }
            // When neither a token nor an error exists, observers are notified with null.
            deliver(result != null ? result : error);
        }
    }
}

/*
 * Holds the in-memory state of the current TV session for TVHelper. It keeps a logged-in flag, the
 * session token from the last successful display, the token of the content last shown, and whether
 * playback is running. Values start as false or null and are not persisted.
 */
package com.bridato.syncdrive.android.model.tv;

import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TVSessionState {
    /**
     * Field-injected after construction; the accessors that log need it set first.
     */
    @Inject Log mLog;

    @Inject
    public TVSessionState() {
    }

    /**
     * Only this flag is volatile and reached through synchronized accessors; the other fields are
     * read and written without a lock.
     */
    private volatile boolean loggedIn = false;
    private String sessionToken = null;
    private String currentContentToken;

    private boolean playing;

    public final String getSessionToken() {return sessionToken;}
    public final void setSessionToken(String sessionToken) {this.sessionToken = sessionToken;}

    public synchronized final boolean isTVLoggedIn() {
        mLog.debug("TVSessionState", "isTVLoggedIn: %b", loggedIn);
        return this.loggedIn;
    }

    public synchronized final void setTVLoggedIn(boolean loggedIn) {
        mLog.verbose("TVSessionState", "setTVLoggedIn: %b", loggedIn);
        this.loggedIn = loggedIn;
    }

    public final String getCurrentDisplayedContentToken() {
        mLog.verbose("TVSessionState", "getCurrentDisplayedContentToken: %s", currentContentToken);
        return currentContentToken;
    }

    public final void setCurrentDisplayedContentToken(String contentToken) {
        mLog.verbose("TVSessionState", "setCurrentDisplayedContentToken: %s", contentToken);
        this.currentContentToken = contentToken;
    }

    public final boolean isPlaying() {
        mLog.debug("TVSessionState", "isPlaying: %b", playing);
        return playing;
    }

    public final void setPlaying(boolean playing) {
        mLog.verbose("TVSessionState", "setPlaying: %b", playing);
        this.playing = playing;
    }
}

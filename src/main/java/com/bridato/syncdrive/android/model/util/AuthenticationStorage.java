/*
 * Caches authentication values in memory and writes most of them through to PreferenceManager,
 * from which the constructor reloads them at startup. The context token is honored only when the
 * refresh-auth resource flag is set. Token timing, the expired-access-token list and the auth flag
 * live only in memory. After a restart the timing is therefore zero, and isRefreshDue reports a
 * refresh as due.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationStorage {
    private final Resources resources;
    private final PreferenceManager preferenceManager;
    private final Log log;

    private String accessToken;
    private String contextToken;
    private boolean authEnabled;
    private String dvUserUid;
    private String shortLivedToken;
    private long tokenLifetime = 0;
    private long tokenTimestamp = 0;

    /**
     * Holds at most five distinct tokens in insertion order; every access is synchronized on the
     * list itself.
     */
    private final ArrayList<String> expiredAccessTokens = 
            new ArrayList<String>();

    private volatile boolean authFlag = false;

    /**
     * Captures the text between the quotes in a value of the form NWB token="...", the same shape
     * as the authorization template in TVConfiguration. The reluctant group stops at the first
     * closing quote.
     */
    public static final Pattern tokenPattern = Pattern.compile("NWB token=\"(.*?)\"");


    @Inject
    public AuthenticationStorage(Resources resources,
                                 PreferenceManager preferenceManager, Log log) {
        this.resources = resources;
        this.preferenceManager = preferenceManager;
        this.log = log;

        shortLivedToken = this.preferenceManager.getShortLivedToken();
        contextToken = this.preferenceManager.getContextToken();
        dvUserUid = this.preferenceManager.getDvUserUid();
        accessToken = this.preferenceManager.getAccessToken();
        authEnabled = this.preferenceManager.isAuthEnabled();
    }

    /**
     * Returns an empty string when refresh auth is disabled, whatever token is stored.
     */
    public final String getContextToken() {
        String retVal = "";

        if (resources.getBoolean(R.bool.screen_refresh_auth_enabled)) {
            retVal = contextToken;
        }

        return retVal;
    }

    public final void setContextToken(String contextToken) {
        if (resources.getBoolean(R.bool.screen_refresh_auth_enabled)) {
            log.debug("AuthenticationStorage", "setContextToken: updated");
            this.contextToken = contextToken;
            preferenceManager.setContextToken(this.contextToken);
        }
        else {
            log.debug("AuthenticationStorage", "setContextToken: Ignored, as refresh auth is disabled for this client");
        }
    }

    public final String getDvUserUid() {
        return dvUserUid;
    }
    public final void setDvUserUid(String dvUserUid) {
            log.debug("AuthenticationStorage", "setDvUserUid was: %s will be: %s", this.dvUserUid, dvUserUid);
        this.dvUserUid = dvUserUid;
        preferenceManager.setDvUserUid(this.dvUserUid);
    }

    public final void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        preferenceManager.setAccessToken(this.accessToken);
    }


    /**
     * @return the accessToken
     */
    public final String getAccessToken() {
        return this.accessToken;
    }

    /**
     * Writes only the preference; isLoggedOut reads that same preference back, so the two agree
     * without a field here.
     */
    public final void setLoggedIn(boolean loggedIn) {
        preferenceManager.setUserAuthenticated(loggedIn);
    }

    public final boolean isLoggedOut() {
        return !preferenceManager.isUserLoggedIn();
    }

    public final String getShortLivedToken() {
        return shortLivedToken;
    }

    public final void setShortLivedToken(String shortLivedToken) {
        log.debug("AuthenticationStorage", "setShortLivedToken: updated");
        this.shortLivedToken = shortLivedToken;

        preferenceManager.setShortLivedToken(this.shortLivedToken);
    }

    /**
     * Resets each value through its setter so the preferences are cleared too. When refresh auth
     * is disabled, the context token is left as it is.
     */
    public final void clearTokens() {
        setContextToken("");
        setDvUserUid("");
        setShortLivedToken("");
        setTokenTiming(0, 0);

        setAccessToken(null);
    }

    private void setTokenTiming(long lifetime, long timestamp) {
        tokenLifetime = lifetime;
        tokenTimestamp = timestamp;
    }

    /**
     * The parsed value is added to a millisecond timestamp, so it is taken as milliseconds. A null
     * or non-numeric string zeroes the timing, which makes a refresh due at once.
     */
    public final void setTokenExpiry(String expiryTime) {
        try {
            long tokenExpiry = Long.parseLong(expiryTime);
            setTokenTiming(tokenExpiry, System.currentTimeMillis());
        } catch (Exception e) {
            setTokenTiming(0, 0);
        }
    }

    /**
     * A refresh is due once more than half the lifetime has passed. Example: a lifetime of 3600000
     * set at time T is due after T + 1800000. With zero timing any current time exceeds 0, so a
     * refresh is always due.
     */
    public final boolean isRefreshDue(int refreshStage) {
        long refreshAt = tokenTimestamp + (tokenLifetime / 2); // 50%
        long currentTime = System.currentTimeMillis();

        return (currentTime > refreshAt);
    }

    public final void setAuthEnabled(boolean isEnabled) {
        authEnabled = isEnabled;
        preferenceManager.setAuthEnabled(authEnabled);
    }

    public final boolean isAuthEnabled() {
        return authEnabled;
    }

    /**
     * A duplicate is not added again, and when the list exceeds five the oldest entries are
     * removed. Example: adding a sixth distinct token drops the first one added.
     */
    public final void addExpiredAccessToken(String token)
    {
        final int maxSize = 5;

        synchronized (expiredAccessTokens) {
            if (!expiredAccessTokens.contains(token)) {
                expiredAccessTokens.add(token);
                log.debug("AuthenticationStorage", "addExpiredAccessToken: token added");
            }
            else {
                log.debug("AuthenticationStorage", "addExpiredAccessToken: token is on the list already");
            }

            while (expiredAccessTokens.size() > maxSize) {
                log.debug("AuthenticationStorage", "addExpiredAccessToken: List is too large. Removing oldest item");
                expiredAccessTokens.remove(0);
            }
        }
    }

    public final boolean isAccessTokenExpired(String token)
    {
        boolean result;

        synchronized(expiredAccessTokens) {
            result = expiredAccessTokens.contains(token);
            log.debug("AuthenticationStorage", "isAccessTokenKnownToBeExpired: returning %b", result);
        }

        return result;
    }

    public final void setAuthFlag(boolean flag)
    {
        authFlag = flag;
    }
    public final boolean isAuthFlag() {
        return authFlag;
    }
}

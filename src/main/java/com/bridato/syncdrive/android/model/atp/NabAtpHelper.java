/*
 * Authenticates through a NAB SyncManager rather than the ATP login calls. authenticateWithContext
 * binds a SyncManager, requests app tokens with an AuthResult callback, and waits on that result's
 * monitor for up to five minutes. On success it reads lcid and tokens from the "ch_prefs"
 * preferences and hands them to authenticateWithTokens, which stores them in authentication
 * storage. A timeout or a showing UI yields null. A deactivated account stores a marker token,
 * sets the auth-enabled flag and throws NabException. Other failures throw
 * AtpLoginFailedException. The MSISDN, SSO and credential entry points only log and return null.
 */
package com.bridato.syncdrive.android.model.atp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bridato.lcc.atp.ATPOperationFactory;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpLoginFailedException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.IAuthInterface;
import com.bridato.syncdrive.android.model.nab.SyncManager;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class NabAtpHelper extends AtpHelper {

    @Inject
    public NabAtpHelper(ApiConfigManager apiConfigManager,
                        ApiConfigUpdater apiConfigUpdater,
                        Log log, ListCacheManager listCacheManager,
                        FileCacheManager fileCacheManager,
                        Provider<AtpMSISDNLookup> msisdnLookupProvider,
                        Provider<AtpRequestPIN> requestPinProvider,
                        Provider<AtpVerifyAndRegisterDetails> verifyAndRegisterProvider,
                        @Named("global") ATPOperationFactory globalOperationFactory,
                        @Named("local") ATPOperationFactory localOperationFactory,
                        LcidChangeListener lcidChangeListener,
                        DebugProperties debugProps,
                        AuthenticationStorage authenticationStorage) {
        super(apiConfigManager, apiConfigUpdater, log, listCacheManager, fileCacheManager, msisdnLookupProvider,
              requestPinProvider, verifyAndRegisterProvider, globalOperationFactory, localOperationFactory,
              lcidChangeListener, debugProps, authenticationStorage);
        this.log.debug("AtpHelper", "NabAtpHelper created");
    }

    @Override
    public final boolean isAuthenticated() {
        // Always true for this variant, whatever is stored.
        return true;
    }

    /**
     * Returns a token, or null without error when nothing should be reported. Otherwise it throws
     * NabException or AtpLoginFailedException, both passed on undeclared through sneakyThrow.
     */
    @Override
    public final SnsAuthToken authenticateWithContext(Context ctx) {
        // checked exceptions are passed on to the caller undeclared
        try {
            SnsAuthToken token = null;
            NabException abortException = null;
            // Cleared when silence is the right answer, such as a timeout or a showing UI, so a
            // null token is returned instead of a failure.
            boolean reportFailure = true;
            log.debug("AtpHelper", "NabAtpHelper fallback => NAB auth");

            // This flag is set by the deactivated branch below, so once an account has hit that
            // error every later call returns null at once, without binding the SyncManager.
            if (authenticationStorage.isAuthEnabled()) {
                log.debug("AtpHelper", "DV account is already deactivated, not reporting failure, just sending back null");
                return null;
            }

            SyncManagerClientHelper clientHelper = new SyncManagerClientHelper(ctx);
            AuthResult result = new AuthResult();

            try {
                SyncManager syncManager = clientHelper.getSyncManager();
                if (syncManager != null) {
                    // The location URI is read before the token request so the value from before
                    // this login can be passed on as excisitingAtpLocUri alongside the new one.
                    SharedPreferences pref = ctx.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                    String excisitingAtpLocUri = pref.getString("location.uri", null);
                    log.debug("AtpHelper", "NabAtpHelper: before sync block");
                    // The lock is held from the request through the wait. complete() needs the
                    // same monitor, so the callback cannot mark completion between the isCompleted
                    // check and wait(); wait releases the lock while blocked.
                    synchronized (result) {
                        try {
                            log.debug("AtpHelper", "NabAtpHelper: calling getTokens");
                            syncManager.getAppTokens(null, result, null);
                            if (result.isCompleted() == false) {
                                log.debug("AtpHelper", "NabAtpHelper: before waiting");
                                // The timeout is in milliseconds: 300000 ms is five minutes.
                                // notifyAll in complete() ends the wait earlier.
                                result.wait(300000);
                                log.debug("AtpHelper", "NabAtpHelper: after waiting");
                            }
                        } catch (InterruptedException e) {
                            log.debug("AtpHelper", "NAB operation interrupted");
                            e.printStackTrace();
                        } catch (NabException e) {
                            e.printStackTrace();
                            if (result.isCompleted() == false) {
                                throw new NabException(e.getErrorCode());
                            }
                        }

                    }
                    log.debug("AtpHelper", "NabAtpHelper: after sync block");
                    clientHelper.unbindSyncManager();

                    // The branches are exclusive and checked in order: timeout, success, UI
                    // showing, deactivated. Any other failure code falls through with
                    // reportFailure still true.
                    if (result.isCompleted() == false) {
                        log.debug("AtpHelper", "NAB operation did not complete in time. Login UI might be " +
                                "showing or the thread got interrupted on purpose.");
                        reportFailure = false;
                    } else if (result.isSuccess()) {
                        // Read only after success, since the values are expected to have been
                        // written to the preferences by then.
                        String lcid = pref.getString("lcid", null);
                        String slToken = pref.getString("sl_token", null);
                        String refreshToken = pref.getString("refresh_token", null);
                        String locationUri = pref.getString("location.uri", null);

                        // lcid and slToken are required; the refresh token and location URI may be
                        // missing. Without the two required values token stays null and a failure
                        // is reported.
                        if (!TextUtils.isEmpty(lcid) && !TextUtils.isEmpty(slToken)) {
                            token = authenticateWithTokens(lcid, slToken, refreshToken, locationUri,
                                    excisitingAtpLocUri, true);
                        } else {
                            log.debug("AtpHelper", "LCID or SL Token is null or empty in shared preferences");
                        }
                    } else if (result.isUiShowing()) {
                        log.debug("AtpHelper", "NAB UI is showing, not reporting failure.");
                        reportFailure = false;
                    } else if (result.isDvDeactivatedError()) {
                        log.debug("AtpHelper", "DV account deactivated error");
                        authenticationStorage.setShortLivedToken("sltdvdeactivated");
                        authenticationStorage.setAuthEnabled(true);
                        // abortException takes precedence over the login-failed report below, so
                        // the caller sees the NAB error code instead.
                        abortException = new NabException(result.mErrorCode);
                    }
                }
            } catch (NabException e) {
                e.printStackTrace();
            }
            if (abortException != null) {
                throw abortException;
            }
            // For example, a success whose preferences lack an lcid reaches here with token null
            // and reportFailure true, and throws. A timeout reaches here with reportFailure false
            // and returns null.
            if (token == null && reportFailure == true) {
                log.debug("AtpHelper", "Reporting failure");
                throw new AtpExceptions$AtpLoginFailedException();
            }
            return token;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Stores the given tokens in authentication storage and returns a new, empty SnsAuthToken; the
     * caller learns nothing from its fields. When doCache is true, the inherited
     * maintainConfigAndCache runs before any token is stored.
     */
    public final SnsAuthToken authenticateWithTokens(String lcid, String slToken, String refreshToken,
            String locationUri, String excisitingAtpLocUri, boolean doCache) throws ModelException {
        if (doCache) {
            maintainConfigAndCache(lcid, excisitingAtpLocUri, locationUri);
        }
        authenticationStorage.setShortLivedToken(slToken);
        // The expiry is a fixed string, whatever slToken came with.
        authenticationStorage.setTokenExpiry("1209599");
        SnsAuthToken token = new SnsAuthToken();
        authenticationStorage.setDvUserUid(lcid);
        // An empty or null refresh token leaves the stored context token as it was rather than
        // clearing it.
        if (!TextUtils.isEmpty(refreshToken)) {
            log.debug("AtpHelper", "doAuth: refresh token found");
            authenticationStorage.setContextToken(refreshToken);
        } else {
            log.debug("AtpHelper", "doAuth: refresh token not found");
        }
        return token;
    }

    /**
     * Skips the config and cache step and swallows ModelException, so a failure shows up only as a
     * null return.
     */
    public final SnsAuthToken authenticateQuietly(String lcid, String slToken, String refreshToken) {
        SnsAuthToken token = null;
        try {
            token = authenticateWithTokens(lcid, slToken, refreshToken, null, null, false);
        } catch (ModelException e) {
            e.printStackTrace();
        }
        return token;
    }

    @Override
    public final SnsAuthToken authenticate() {
        log.debug("AtpHelper", "NabAtpHelper does not support MSISDN enriched auth");
        return null;
    }

    @Override
    public final SnsAuthToken authenticateWithToken(String ssoAuthToken) {
        log.debug("AtpHelper", "NabAtpHelper does not support SSO auth");
        return null;
    }

    @Override
    public final SnsAuthToken authenticateWithCredentials(String username, String password, String pin) {
        log.debug("AtpHelper", "NabAtpHelper does not support auth based on user credentials");
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Completion callback handed to getAppTokens. Its monitor is what authenticateWithContext
     * waits on, and its fields hold the single outcome, or stay at their defaults until a callback
     * arrives.
     */
    static class AuthResult implements IAuthInterface {

        private boolean mCompleted = false;
        private boolean mSuccess = false;
        /**
         * Package-visible so authenticateWithContext can read it directly when building the
         * deactivation exception; it stays 0 after success.
         */
        int mErrorCode = 0;

        public boolean isSuccess() {
            return mSuccess;
        }

        public boolean isCompleted() {
            return mCompleted;
        }

        @Override
        public void success() {
            complete(true, 0);
        }

        @Override
        public void failure(int errorCode) {
            complete(false, errorCode);
        }

        private void complete(boolean success, int errorcode) {
            // The fields are set under the lock the caller holds while checking completion, so it
            // never sees completed without the outcome.
            synchronized (this) {
                mCompleted = true;
                mSuccess = success;
                mErrorCode = errorcode;
                notifyAll();
            }
        }

        public boolean isUiShowing() {
            // Error code 37 is read as the login UI being on screen, which the caller treats as no
            // failure.
            return mErrorCode == 37;
        }

        public boolean isDvDeactivatedError() {
            // Both 4546 and 4547 count as the deactivation case handled in
            // authenticateWithContext.
            return mErrorCode == 4546 || mErrorCode == 4547;
        }
    }
}

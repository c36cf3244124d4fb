/*
 * Obtains an SnsAuthToken for the data layer by trying, in order, cached tokens, a refresh with
 * the stored long-lived context token, a carrier header-enriched login over mobile data, and
 * finally an interactive login. That last step either starts an activity or calls the helper with
 * the Context. authenticate runs the whole flow under a static lock, reads and clears tokens in
 * AuthenticationStorage, and reports the outcome to AuthenticationListener once it gets past the
 * logged-out check. getAuthToken and refreshAuthTokenIfNeeded both lead into it. Cancellation and
 * thread interrupts are polled between steps, and a retry activity may be started when a login
 * fails while the app is in the foreground.
 */
package com.bridato.syncdrive.android.model.auth.atp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpAccountReadOnlyTerminated;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpLoginFailedException;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpLoginRedirectToTariffsException;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpLoginUnauthorizedException;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class ATPAuthenticationManagerImpl implements Constants, AuthenticationManager {

    /* Allow only one authentication at a time */
    private static final Object LOCK = new Object();

    private static final String TAG = "datalayer.api.sng.impl.ATPAuthenticationManagerImpl";
    /**
     * Number of refresh-token login attempts made in one authenticate call. Only an
     * AtpLoginFailedException leads to another attempt; every other ATP exception stops the loop
     * at once.
     */
    private static final int AUTH_RETRY_COUNT_ATP = 2;

    /**
     * Volatile because cancel() may set it from another thread while authenticate is running.
     * authenticate resets it to false on entry, so a cancel only affects a call that is already in
     * progress.
     */
    private volatile boolean cancelled = false;

    private final AtpHelper atpHelper;
    private final ApiConfigManager apiConfigManager;
    private final Context context;
    private final Log log;
    private final WifiStatusProvider wifiStatusProvider;
    /**
     * Gates the refresh-token loop in authenticate. In refreshAuthTokenIfNeeded it also makes a
     * missing context token a reason to authenticate.
     */
    private final boolean refreshAuthEnabled;
    private final AuthenticationListener authenticationListener;
    private final PreferencesEndPoint preferencesEndPoint;
    private final DeviceDetails deviceDetails;
    private final AuthenticationStorage authenticationStorage;
    /**
     * When true, an interactive login for a user who has never authenticated opens the wizard
     * instead of the auth screen.
     */
    private final boolean wizardFlowEnabled;

    @Inject
    public ATPAuthenticationManagerImpl(AtpHelper atpHelper, ApiConfigManager apiConfigManager,
            Context context, Log log, WifiStatusProvider wifiStatusProvider,
            AuthenticationListener authenticationListener,
            PreferencesEndPoint preferencesEndPoint, DeviceDetails deviceDetails,
            AuthenticationStorage authenticationStorage,
            @Named("refreshAuthEnabled") boolean refreshAuthEnabled,
            @Named("wizardFlowEnabled") boolean wizardFlowEnabled) {
        this.atpHelper = atpHelper;
        this.apiConfigManager = apiConfigManager;
        this.context = context;
        this.log = log;
        this.wifiStatusProvider = wifiStatusProvider;
        this.authenticationListener = authenticationListener;
        this.preferencesEndPoint = preferencesEndPoint;
        this.deviceDetails = deviceDetails;
        this.authenticationStorage = authenticationStorage;
        this.refreshAuthEnabled = refreshAuthEnabled;
        this.wizardFlowEnabled = wizardFlowEnabled;
    }

    @Override
    public final SnsAuthToken getAuthToken() {
        // Uses cached tokens when they are still valid, and allows the retry dialog to be shown if
        // a login fails.
        return authenticate(false, true);
    }

    @Override
    public final SnsAuthToken authenticate(boolean forceAuthentication, boolean allowRetry) {

        log.debug(TAG, "> getAuthenticationToken");

        // Clears any earlier cancel so that only cancel() calls made during this run are seen by
        // isInterrupted.
        cancelled = false;

        SnsAuthToken tokens = null;
        // Checked before the lock is taken: when apiConfigManager reports logged out, null is
        // returned and neither listener callback fires.
        if (!canPerformAuth()) {
            return tokens;
        }

        // LOCK is static, so authentications are serialised across all instances. Java monitors
        // are reentrant, which lets refreshAuthTokenIfNeeded call this method while already
        // holding LOCK.
        synchronized (LOCK) {

            // When the storage's isAuthEnabled returns true, the first branch below is taken: no
            // login is attempted, tokens stay null and the failure callback fires.
            boolean isAuthDisabledForDvAccount = authenticationStorage.isAuthEnabled();

            String llt = authenticationStorage.getContextToken();
            String slt = authenticationStorage.getShortLivedToken();
            String dvUserId = authenticationStorage.getDvUserUid();
            String locationUri = apiConfigManager.getSncLocationUri();

            boolean hasDvUserId = !TextUtils.isEmpty(dvUserId);
            boolean hasContextToken = !TextUtils.isEmpty(llt);
            boolean hasShortLivedToken = !TextUtils.isEmpty(slt);

            // Expiry is only checked when a short-lived token exists; an absent token already
            // forces the login path.
            boolean isSLTExpired = false;
            if (hasShortLivedToken) {
                isSLTExpired = authenticationStorage.isAccessTokenExpired(slt);
            }

            boolean hasLocationUri = !TextUtils.isEmpty(locationUri);
            if (!hasLocationUri) {
                log.debug(TAG,
                        "locationUri is not set yet. Refresh auth will not be attempted as it must be" +
                                " done against the local ATP instance (unknown).");
            }
            log.debug(TAG, "Tokens: hasDvUserId=%b hasRefreshToken=%b, hasShortLivedToken=%b; "
                    + "SLTExpired=%b, hasLocationUri=%b", hasDvUserId, hasContextToken,
                    hasShortLivedToken, isSLTExpired, hasLocationUri);

            if (isAuthDisabledForDvAccount) {
                log.debug(TAG, "DV Account is deactivated, returning null #authflow");
            } else if (!forceAuthentication && hasLocationUri && hasDvUserId &&
                hasShortLivedToken && !isSLTExpired) {
                final boolean isInterrupted = isInterrupted();
                log.debug(TAG, "isInterrupted=%b before returning cached tokens", isInterrupted);
                // An interrupt or cancel at this point leaves tokens null, so the failure callback
                // fires even though valid tokens are stored.
                if (!isInterrupted) {
                    log.debug(TAG, "Returning cached tokens #authflow");
                    // A newly constructed object is returned here. The stored token strings remain
                    // in authenticationStorage, which getShortLivedToken and getUserUid read.
                    tokens = new SnsAuthToken();
                }
            } else {
                //drop slt
                log.debug(TAG, "Performing auth (can not use cached tokens) #authflow");
                apiConfigManager.loadConfigIfNeeded();

                // The stored short-lived token is emptied before any login. If every step below
                // fails it stays empty, so a later refreshAuthTokenIfNeeded sees isSltNull and
                // authenticates again.
                authenticationStorage.setShortLivedToken("");
                boolean isInterrupted = isInterrupted();

                log.debug(TAG, "isInterrupted=%b before possibly(!) attempting auth with the " +
                    "refreshToken", isInterrupted);

                // if no valid short-lived token is found, try the long-lived contextToken instead
                boolean hasRetriedRefreshAuth = false;
                // The refresh login needs a known location URI and a stored context token, and is
                // skipped when refresh auth is disabled or the run was already interrupted.
                if (refreshAuthEnabled && hasLocationUri && hasContextToken && !isInterrupted) {
                    for (int retry = 0; retry < AUTH_RETRY_COUNT_ATP; retry++) {
                        try {
                            log.debug(TAG, "refreshToken auth attempt %d of %d", retry + 1,
                                AUTH_RETRY_COUNT_ATP);
                            // Reads the context token from storage on each attempt instead of
                            // using the llt value captured earlier.
                            tokens = atpHelper.authenticateWithRefreshToken(
                                authenticationStorage.getContextToken());
                            break;
                        } catch (AtpExceptions$AtpLoginRedirectToTariffsException e) {
                            e.printStackTrace();
                            break;
                        } catch (AtpExceptions$AtpAccountReadOnlyTerminated e) {
                            e.printStackTrace();
                            break;
                        } catch (AtpExceptions$AtpLoginUnauthorizedException e) {
                            e.printStackTrace();
                            log.debug(TAG, "AtpLoginUnauthorizedException received, clearing " +
                                "invalid refreshToken, e: %s", e);
                            // The rejected context token is cleared, so later calls find
                            // hasContextToken false and skip this loop.
                            authenticationStorage.setContextToken("");
                            break;
                        } catch (AtpExceptions$AtpLoginFailedException e) {
                            e.printStackTrace();
                            log.debug(TAG, "Something went wrong, let us see if we can retry, " +
                                "e: %s", e);
                            // Uses the non-short-circuit | so isInterrupted() is always called.
                            // Thread.interrupted clears the thread's flag, so the local variable
                            // keeps any interrupt already seen.
                            isInterrupted = isInterrupted | isInterrupted();
                            log.debug(TAG, "isInterrupted=%b after a failed auth attempt with the " +
                                "refreshToken, allowedRetry: %b", isInterrupted, allowRetry);
                            if (isInterrupted) {
                                break;
                            }
                            // With AUTH_RETRY_COUNT_ATP at 2, attempts run for retry 0 and 1, and
                            // this check passes only after the second failure.
                            if (retry == (AUTH_RETRY_COUNT_ATP - 1)) {
                                if (allowRetry && apiConfigManager.isAppInForeground()) {
                                    log.debug(TAG, "The last attempt has failed to log in with " +
                                        "the refreshToken. Displaying the retry dialog...");
                                    // Once the retry dialog is shown, the header-enriched and
                                    // interactive steps below are skipped. tokens stays null and
                                    // the failure callback fires.
                                    hasRetriedRefreshAuth = true;
                                    showRetryDialog(0);
                                } else {
                                    log.debug(TAG, "retry is not allowed, just ignore");
                                }
                            }
                        }
                    }
                }

                if (!hasRetriedRefreshAuth) {
                    // try to authenticate with the magic msisdn
                    isInterrupted = isInterrupted() | isInterrupted;
                    log.debug(TAG, "isInterrupted=%b before possibly(!) attempting header enriched" +
                        " auth", isInterrupted);
                    // Header enrichment is only tried off Wi-Fi, and only when no earlier step
                    // produced tokens.
                    if (tokens == null && !isInterrupted && !wifiStatusProvider.isWifiConnected()) {
                        // The device's getMcc value is compared with each carrier's getId to pick
                        // the carrier entry.
                        int carrierId = deviceDetails.getMcc();
                        List<CarrierDetails> carriers = apiConfigManager.getCarriers();
                        if (carriers != null) {
                            for (CarrierDetails carrierDetails : carriers) {
                                if (carrierDetails.getId() == carrierId) {
                                    if (carrierDetails.isMsisdnEnrichmentEnabled()) {
                                        try {
                                            String newOpco = carrierDetails.getOpcoCode();
                                            // The preferred and selected opco are set before the
                                            // login call and stay set even if it throws.
                                            apiConfigManager.setPreferredOpco(newOpco);
                                            apiConfigManager.setSelectedOpco(newOpco);
                                            tokens = atpHelper.authenticate();
                                            // Success leaves the carrier loop; any ATP exception
                                            // below leaves tokens null so the interactive step can
                                            // run.
                                            break;
                                        } catch (AtpExceptions$AtpLoginRedirectToTariffsException e) {
                                            // Intentionally let fall-through interactive auth
                                        } catch (AtpExceptions$AtpLoginFailedException e) {
                                            // Intentionally let fall-through interactive auth
                                        } catch (AtpExceptions$AtpLoginUnauthorizedException e) {
                                            // Intentionally let fall-through interactive auth
                                        } catch (AtpExceptions$AtpAccountReadOnlyTerminated e) {
                                            // Intentionally let fall-through interactive auth
                                        }
                                    } else {
                                        log.debug(TAG, "MSISDN Enrichment is disabled for this " +
                                            "carrier");
                                    }
                                    // only the first matching carrier is used
                                    break;
                                }
                            }
                        }
                    }

                    isInterrupted = isInterrupted() | isInterrupted;
                    log.debug(TAG, "isInterrupted=%b before possibly(!) attempting interactive " +
                        "auth", isInterrupted);
                    if (tokens == null && !isInterrupted) {
                        // When the helper is not authenticated, an activity is started and tokens
                        // stays null for this call. Otherwise authenticateWithContext is tried
                        // directly.
                        if (!atpHelper.isAuthenticated()) {
                            log.debug(TAG, "doAuth interactively");
                            // Rechecked here because the logged-out state may have changed during
                            // the earlier steps.
                            if (canPerformAuth()) {
                                String opco = apiConfigManager.getSncLocale();
                                boolean isLoggedIn = !TextUtils.isEmpty(
                                    authenticationStorage.getDvUserUid());
                                // For example, a stored opco "de" with a stored user id skips the
                                // welcome screen; an empty opco or "default" goes to welcome.
                                boolean startAuthWithoutWelcome = !TextUtils.isEmpty(opco)
                                    && !"default".equals(opco) && isLoggedIn;

                                List<CarrierDetails> carriers = apiConfigManager.getCarriers();
                                // A single carrier whose self-registration is not NATIVE overrides
                                // the opco and always skips the welcome screen.
                                if (carriers != null && carriers.size() == 1) {
                                    CarrierDetails details = carriers.get(0);
                                    if (details.getSelfReg() != CarrierDetails.SelfReg.NATIVE) {
                                        // set the opco here for brands that have only one carrier
                                        // and want to be registered in browser not within the app
                                        opco = details.getOpcoCode();
                                        startAuthWithoutWelcome = true;
                                    }
                                }
                                Intent intent;
                                if (startAuthWithoutWelcome) {
                                    // we are trying to authenticate, but there is no valid token available,
                                    // let us start from the beginning
                                    if (wizardFlowEnabled &&
                                        !preferencesEndPoint.getSharedPreferences().contains("authenticated_once")) {
                                        // However, if the user has never logged in before, let us show the wizard
                                        intent = new Intent("com.bridato.syncdrive.intent.action.WIZARD");
                                        intent.putExtra("lastSelectedOpco", opco);
                                    } else {
                                        intent = new Intent("com.bridato.syncdrive.intent.action.AUTH");
                                        CarrierDetails carrierDetails =
                                            apiConfigManager.getCarrierDetails(opco);
                                        // The native-registration extra is only added when carrier
                                        // details are found for the opco.
                                        if (carrierDetails != null) {
                                            intent.putExtra("isInAppNativeRegistration",
                                                carrierDetails.getSelfReg()
                                                    == CarrierDetails.SelfReg.NATIVE);
                                        }
                                        intent.putExtra("lastSelectedOpco", opco);
                                    }
                                } else {
                                    intent = new Intent("com.bridato.syncdrive.intent.action.WELCOME");
                                    // The welcome path resets the selected opco to "default"
                                    // before the screen opens.
                                    apiConfigManager.setSelectedOpco("default");
                                }
                                // NEW_TASK is needed because the activity is started from a
                                // Context that may not be an Activity. SINGLE_TOP and NO_HISTORY
                                // keep repeated requests from stacking copies of the screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                // Limits the intent to activities in this app's own package.
                                intent.setPackage(context.getPackageName());
                                context.startActivity(intent);
                            }
                        } else {
                            boolean hasInteractiveFailed = false;
                            // Only a NabException supplies an error code; the ATP exceptions leave
                            // it at 0 for the retry dialog.
                            int AtpLoginFailedExceptionErrorCode = 0;
                            try {
                                tokens = atpHelper.authenticateWithContext(context);
                            } catch (AtpExceptions$AtpLoginFailedException e) {
                                hasInteractiveFailed = true;
                                e.printStackTrace();
                            } catch (AtpExceptions$AtpLoginUnauthorizedException e) {
                                hasInteractiveFailed = true;
                                e.printStackTrace();
                            } catch (AtpExceptions$AtpLoginRedirectToTariffsException e) {
                                hasInteractiveFailed = true;
                                e.printStackTrace();
                            } catch (AtpExceptions$AtpAccountReadOnlyTerminated e) {
                                hasInteractiveFailed = true;
                                e.printStackTrace();
                            } catch (NabException e) {
                                AtpLoginFailedExceptionErrorCode = e.getErrorCode();
                                hasInteractiveFailed = true;
                                e.printStackTrace();
                            }

                            if (hasInteractiveFailed) {
                                isInterrupted = isInterrupted() | isInterrupted;
                                // The retry dialog is only shown when retry is allowed, the run
                                // was not cancelled or interrupted, and the app is in the
                                // foreground.
                                if (allowRetry && !isInterrupted && apiConfigManager.isAppInForeground()) {
                                    showRetryDialog(AtpLoginFailedExceptionErrorCode);
                                } else {
                                    log.debug(TAG, "retry is not allowed, ignore 2, " +
                                            "interrupted: %b, appForeground: %b", isInterrupted,
                                            apiConfigManager.isAppInForeground());
                                }
                            }
                            if (tokens == null) {
                                log.debug(TAG, "hasCustomAuthFallback==true, result is null after " +
                                    "calling fallback");
                            }
                        }
                    }
                }
            }
            // Exactly one callback fires for each call that passes the logged-out check, including
            // the deactivated and interrupted-cache cases. It fires while LOCK is still held.
            if (tokens != null) {
                authenticationListener.onAuthenticationSucceeded();
            } else {
                authenticationListener.onAuthenticationFailed();
            }
        }
        return tokens;
    }

    private boolean isInterrupted() {
        // Thread.interrupted clears the current thread's interrupt flag, so a second call returns
        // false unless cancelled is set; callers therefore OR the result into a local variable.
        return Thread.interrupted() || cancelled;
    }

    private boolean canPerformAuth() {
        // Authentication is allowed only while apiConfigManager does not report the user as logged
        // out.
        boolean canPerformAuth = !apiConfigManager.isLoggedOut();
        log.debug(TAG, "canPerformAuth: %b", canPerformAuth);
        return canPerformAuth;
    }

    /**
     * The error code is passed on as the "errorCode" extra; the refresh-token path always passes
     * 0.
     */
    private void showRetryDialog(int AtpLoginFailedExceptionErrorCode) {
        log.debug(TAG, "showRetryDialog");
        // Nothing is started when the user is logged out, so a failure then produces no dialog.
        if (canPerformAuth()) {
            Intent intent = new Intent("com.bridato.syncdrive.intent.action.AUTH_RETRY");
            intent.setPackage(context.getPackageName());
            intent.putExtra("errorCode",
                    AtpLoginFailedExceptionErrorCode);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
        }
    }

    @Override
    public final boolean refreshAuthTokenIfNeeded() {
        boolean hasPerformedAuth = false;
        log.debug(TAG, "> getAuthTokenIfNeeded()");

        synchronized (LOCK) {
            // These null-or-empty checks match the TextUtils.isEmpty tests used in authenticate.
            boolean isUserUidNull =
                    authenticationStorage.getDvUserUid() == null
                    || authenticationStorage.getDvUserUid().length() == 0;
            boolean isLltNull =
                    authenticationStorage.getContextToken() == null
                    || authenticationStorage.getContextToken().length() == 0;
            boolean isSltNull =
                    authenticationStorage.getShortLivedToken() == null
                    || authenticationStorage.getShortLivedToken().length() == 0;

            // Authenticate again if slt or userUid is missing, or if refresh auth is enabled
            // and the refresh token is missing
            if (isSltNull || isUserUidNull || (refreshAuthEnabled && isLltNull)) {
                log.debug(TAG, "isSltNull = %b, isUserUidNull = %b, isLltNull = %b", isSltNull,
                        isUserUidNull, isLltNull);
                // The returned token is ignored. hasPerformedAuth is true whenever an
                // authentication was started, even if it failed or returned null.
                authenticate(false, true);
                hasPerformedAuth = true;
            }
            log.debug(TAG, "< getAuthTokenIfNeeded(): %b", hasPerformedAuth);
        }
        return hasPerformedAuth;
    }

    @Override
    public final String getShortLivedToken() {
        // Reads storage directly, so it returns whatever the last authenticate left there,
        // including the empty string after a failed run.
        return authenticationStorage.getShortLivedToken();
    }

    @Override
    public final String getUserUid() {
        return authenticationStorage.getDvUserUid();
    }

    @Override
    public final void cancel() {
        log.debug(TAG, "cancel.called");
        cancelled = true;
    }
}

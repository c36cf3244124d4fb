/*
 * Drives ATP login for subclasses. Each authenticate variant, including
 * authenticateWithRefreshToken here, ends in performLogin. performLogin runs an access-token
 * operation chosen by grant type with a LoginResult callback, then maps the recorded outcome to a
 * token or to one of the login exceptions. On success, handleSuccess validates the returned lcid
 * and access token, settles the SNC location URI, calls maintainConfigAndCache, and stores the
 * token, expiry, user id and refresh token in AuthenticationStorage. The remaining public methods
 * delegate MSISDN lookup, PIN requests and registration to objects fetched from their providers on
 * each call.
 */
package com.bridato.syncdrive.android.model.atp;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.lcc.atp.ATPOperationFactory;
import com.bridato.lcc.atp.model.AccessToken;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Provider;

public abstract class AtpHelper implements Constants {
    protected final ApiConfigManager apiConfigManager;
    protected final ApiConfigUpdater apiConfigUpdater;
    protected final AuthenticationStorage authenticationStorage;
    private final DebugProperties debugProperties;
    protected final FileCacheManager fileCacheManager;
    protected final LcidChangeListener lcidChangeListener;
    protected final Log log;
    protected final ListCacheManager listCacheManager;
    protected final ATPOperationFactory operationFactory;
    /**
     * In performLogin this factory is used only for the "refresh_token" grant type, and
     * operationFactory for every other grant.
     */
    protected final ATPOperationFactory refreshOperationFactory;
    protected final Provider<AtpMSISDNLookup> msisdnLookupProvider;
    protected final Provider<AtpRequestPIN> requestPinProvider;
    protected final Provider<AtpVerifyAndRegisterDetails> verifyAndRegisterProvider;

    public abstract SnsAuthToken authenticate() throws AtpExceptions$AtpAccountReadOnlyTerminated, AtpExceptions$AtpLoginFailedException, AtpExceptions$AtpLoginRedirectToTariffsException, AtpExceptions$AtpLoginUnauthorizedException;

    public abstract SnsAuthToken authenticateWithContext(Context context) throws AtpExceptions$AtpAccountReadOnlyTerminated, AtpExceptions$AtpLoginFailedException, AtpExceptions$AtpLoginRedirectToTariffsException, AtpExceptions$AtpLoginUnauthorizedException, NabException;

    public abstract SnsAuthToken authenticateWithCredentials(String username, String password, String deviceId) throws AtpExceptions$AtpAccountReadOnlyTerminated, AtpExceptions$AtpLoginFailedException, AtpExceptions$AtpLoginRedirectToTariffsException, AtpExceptions$AtpLoginUnauthorizedException;

    public abstract SnsAuthToken authenticateWithToken(String token) throws AtpExceptions$AtpAccountReadOnlyTerminated, AtpExceptions$AtpLoginFailedException, AtpExceptions$AtpLoginRedirectToTariffsException, AtpExceptions$AtpLoginUnauthorizedException;

    public final SnsAuthToken authenticateWithRefreshToken(String refreshToken) throws AtpExceptions$AtpAccountReadOnlyTerminated, AtpExceptions$AtpLoginFailedException, AtpExceptions$AtpLoginRedirectToTariffsException, AtpExceptions$AtpLoginUnauthorizedException {
        this.log.debug("AtpHelper", "doAuth with refreshToken", new Object[0]);
        // The stored user uid goes in the lcid position and the refresh token in the password
        // position, and the grant type "refresh_token" makes performLogin pick
        // refreshOperationFactory.
        return performLogin(this.authenticationStorage.getDvUserUid(), null, refreshToken, null, "refresh_token", null, null);
    }

    public abstract boolean isAuthenticated();

    public AtpHelper(ApiConfigManager apiConfigManager, ApiConfigUpdater apiConfigUpdater, Log log, ListCacheManager listCacheManager, FileCacheManager fileCacheManager, Provider<AtpMSISDNLookup> msisdnLookupProvider, Provider<AtpRequestPIN> requestPinProvider, Provider<AtpVerifyAndRegisterDetails> verifyAndRegisterProvider, ATPOperationFactory operationFactory, ATPOperationFactory refreshOperationFactory, LcidChangeListener lcidChangeListener, DebugProperties debugProperties, AuthenticationStorage authenticationStorage) {
        this.apiConfigManager = apiConfigManager;
        this.apiConfigUpdater = apiConfigUpdater;
        this.log = log;
        this.listCacheManager = listCacheManager;
        this.fileCacheManager = fileCacheManager;
        this.msisdnLookupProvider = msisdnLookupProvider;
        this.requestPinProvider = requestPinProvider;
        this.verifyAndRegisterProvider = verifyAndRegisterProvider;
        this.operationFactory = operationFactory;
        this.refreshOperationFactory = refreshOperationFactory;
        this.lcidChangeListener = lcidChangeListener;
        this.debugProperties = debugProperties;
        this.authenticationStorage = authenticationStorage;
    }

    /**
     * Returns a non-null token or throws. The operation's run() must finish calling back into
     * result before it returns, because the outcome is read immediately afterwards.
     */
    protected final SnsAuthToken performLogin(String lcidParam, String username, String password, String deviceID, String grantType, String assertionOpco, String opco) throws AtpExceptions$AtpLoginRedirectToTariffsException, AtpExceptions$AtpAccountReadOnlyTerminated, AtpExceptions$AtpLoginUnauthorizedException, AtpExceptions$AtpLoginFailedException {
        SnsAuthToken auth = null;
        AtpHelper$LoginResult result = new AtpHelper$LoginResult(this);
        String currentOpco = this.apiConfigManager.getSncLocale();
        AtpAdditionalHttpParams param = null;
        // A null opco falls back to the current SNC locale; the sso_token branch below overrides
        // it either way.
        String targetOpco = opco == null ? currentOpco : opco;
        // The ccoe grant sends additional params with the flag set, and the debug property
        // fake.msisdn, when non-empty, is sent as the calling-line header.
        if ("http://purl.oclc.org/webdata/auth/ccoe".equals(grantType)) {
            param = new AtpAdditionalHttpParams();
            param.setFlag(true);
            String fakeMsisdn = this.debugProperties.getRawProperty("fake.msisdn");
            if (!TextUtils.isEmpty(fakeMsisdn)) {
                param.addHeader("x-up-calling-line-id", fakeMsisdn);
            }
        } else if ("http://purl.oclc.org/webdata/auth/sso_token".equals(grantType)) {
            // For sso_token, even an explicitly passed opco is replaced by the carrier's opco code
            // for the current locale.
            targetOpco = this.apiConfigManager.getCarrierDetails(currentOpco).getOpcoCode();
        }
        ATPOperationFactory operationFactory = "refresh_token".equals(grantType) ? this.refreshOperationFactory : this.operationFactory;
        operationFactory.createAccessTokenOperation(lcidParam, username, grantType, null, null, password, assertionOpco, null, targetOpco, deviceID, param, result).run();
        if (result.isSuccess()) {
            this.log.debug("AtpHelper", "doAuth: seems to be success", new Object[0]);
            try {
                // The operation's response object is expected to be an AccessToken.
                AccessToken auth2 = (AccessToken) result.getResponse().getObject();
                if (auth2 == null) {
                    auth = null;
                    this.log.debug("AtpHelper", "doAuth: failure, auth is null", new Object[0]);
                } else {
                    this.log.debug("AtpHelper", "doAuth: auth object found", new Object[0]);
                    // handleSuccess returns null when the lcid or access token is empty, and that
                    // null falls through to the LoginFailedException below.
                    auth = handleSuccess(auth2);
                }
            } catch (ModelException e) {
                // a ModelException reaches the caller unchecked
                throw sneakyThrow(e);
            }
        } else {
            this.log.errorWithThrowable("AtpHelper", "doAuth: failure exception", result.getException(), new Object[0]);
            // The unauthorized flag is checked first, so any 4xx status yields
            // UnauthorizedException whatever exception was stored.
            if (result.isUnauthorized()) {
                throw new AtpExceptions$AtpLoginUnauthorizedException();
            }
            Throwable e2 = result.getException();
            // Other failures, such as a stored 500 LCCException or a null response with no
            // exception, fall through to LoginFailedException.
            if (e2 instanceof AtpExceptions$AtpLoginRedirectToTariffsException) {
                throw ((AtpExceptions$AtpLoginRedirectToTariffsException) e2);
            } else if (e2 instanceof AtpExceptions$AtpAccountReadOnlyTerminated) {
                throw ((AtpExceptions$AtpAccountReadOnlyTerminated) e2);
            }
        }
        if (auth != null) {
            return auth;
        }
        // Reached when the success path produced no token or the failure matched no specific case.
        throw new AtpExceptions$AtpLoginFailedException();
    }

    /**
     * Returns null without storing anything when the lcid or access token is empty; otherwise it
     * stores the session and returns a new SnsAuthToken. It throws ModelException when no SNC
     * location URI can be established.
     */
    private SnsAuthToken handleSuccess(AccessToken auth) throws ModelException {
        SnsAuthToken snsAuthToken = null;
        String lcid = auth.getLcid();
        String accessToken = auth.getAccessToken();
        String tokenExpiry = auth.getTokenExpiry();
        String sncLocationUriFromAuth = auth.getSncLocationUri();
        if (TextUtils.isEmpty(lcid) || TextUtils.isEmpty(accessToken)) {
            this.log.debug("AtpHelper", "doAuth: failure, lcid or access token is empty", new Object[0]);
        } else {
            this.log.debug("AtpHelper", "doAuth: lcid and access token found", new Object[0]);
            String oldSncLocationUri = this.apiConfigManager.getSncLocationUri();
            // The default URI is used only when both the stored URI and the returned URI are
            // empty. Otherwise the returned one is taken, even if empty: with stored "a" and
            // nothing returned, the value is empty, so the next check leaves "a" in place.
            String sncLocationUri = (TextUtils.isEmpty(oldSncLocationUri) && TextUtils.isEmpty(sncLocationUriFromAuth)) ? getDefaultSncLocationUri() : sncLocationUriFromAuth;
            if (TextUtils.isEmpty(sncLocationUri)) {
                this.log.debug("AtpHelper", "handleSuccess: sncLocationUri is null after auth!", new Object[0]);
            } else {
                this.apiConfigManager.setSncLocationUri(sncLocationUri);
                this.log.debug("AtpHelper", "handleSuccess: sncLocationUri set to %s", sncLocationUri);
            }
            // This must run before setDvUserUid below, because maintainConfigAndCache compares the
            // new lcid with the uid still held in storage to detect a user change.
            maintainConfigAndCache(auth.getLcid(), oldSncLocationUri, sncLocationUri);
            this.authenticationStorage.setShortLivedToken(accessToken);
            this.authenticationStorage.setTokenExpiry(tokenExpiry);
            lcid = auth.getLcid();
            snsAuthToken = new SnsAuthToken();
            this.authenticationStorage.setDvUserUid(lcid);
            String refreshToken = auth.getRefreshToken();
            // An empty refresh token leaves any previously stored context token untouched.
            if (TextUtils.isEmpty(refreshToken)) {
                this.log.debug("AtpHelper", "handleSuccess: refresh token not found", new Object[0]);
            } else {
                this.log.debug("AtpHelper", "handleSuccess: refresh token found", new Object[0]);
                this.authenticationStorage.setContextToken(refreshToken);
            }
            // A last guard on the stored value after all updates; the session fields above are
            // already written when it throws.
            if (TextUtils.isEmpty(this.apiConfigManager.getSncLocationUri())) {
                this.log.debug("AtpHelper", "handleSuccess: there is no sncLocationUri set at all, the flow can not continue", new Object[0]);
                throw new ModelException("err_url", "sncLocationUri is empty in AtpHelper.handleSuccess");
            }
        }
        return snsAuthToken;
    }

    /**
     * Subclasses override this to supply a fallback URI. The base returns null, so a first login
     * must then get a URI from the server.
     */
    protected String getDefaultSncLocationUri() {
        return null;
    }

    protected final void maintainConfigAndCache(String newLcid, String oldSncLocationUri, String newSncLocationUri) throws ModelException {
        // This reads the previous user's uid, because handleSuccess has not stored the new lcid
        // yet.
        String currentLcid = this.authenticationStorage.getDvUserUid();
        // A change counts only when both ids are non-empty and differ. Stored "A" with new "B" is
        // a change; an empty stored id, as on first login, is not.
        boolean lcidChanged = (TextUtils.isEmpty(currentLcid) || TextUtils.isEmpty(newLcid) || newLcid.equals(currentLcid)) ? false : true;
        if (lcidChanged) {
            this.log.debug("AtpHelper", "LCID change detected", new Object[0]);
            this.lcidChangeListener.onLcidChanged();
        }
        // A URI change counts only when both URIs are non-empty, differ and the lcid did not
        // change. A user change therefore notifies the listener but does not clear these caches
        // here.
        boolean sncLocationUriChanged = (TextUtils.isEmpty(newSncLocationUri) || TextUtils.isEmpty(oldSncLocationUri) || newSncLocationUri.equals(oldSncLocationUri) || lcidChanged) ? false : true;
        if (sncLocationUriChanged) {
            this.listCacheManager.clear();
            this.fileCacheManager.clear();
        }
        boolean downloadGlobal = lcidChanged || sncLocationUriChanged;
        // Config is downloaded after any change, and also when no URI was stored before, as on
        // first login with downloadGlobal false.
        if (downloadGlobal || TextUtils.isEmpty(oldSncLocationUri)) {
            // With no previous URI and no new one there is nothing to download from, so the login
            // flow stops with err_url.
            if (TextUtils.isEmpty(newSncLocationUri)) {
                this.log.debug("AtpHelper", "maintainConfigAndCache: The new sncLocationUri is null and it has never been set before, can not download local config, the flow can not continue", new Object[0]);
                throw new ModelException("err_url", "sncLocationUri is empty in AtpHelper.maintainConfigAndCache");
            }
            if (downloadGlobal) {
                // On first login handleSuccess has already stored the URI, so it is only written
                // here after a change.
                this.apiConfigManager.setSncLocationUri(newSncLocationUri);
            }
            this.log.debug("AtpHelper", "downloadConfig(downloadGlobal=%b)", Boolean.valueOf(downloadGlobal));
            // A download needs a real locale: null and "default" are both rejected with
            // err_illegalargument before any fetch.
            if (this.apiConfigManager.getSncLocale() == null) {
                throw new ModelException("err_illegalargument", "OpCo is null in AtpHelper.downloadConfig");
            } else if ("default".equals(this.apiConfigManager.getSncLocale())) {
                throw new ModelException("err_illegalargument", "Default OpCo is set in AtpHelper.downloadConfig");
            } else {
                if (downloadGlobal) {
                    // The global config is fetched only after a change, and a null result aborts
                    // before the locale config is refreshed.
                    if (this.apiConfigUpdater.fetchGlobalConfig() == null) {
                        throw new ModelException("err_illegalargument", "Could not download global config in AtpHelper.downloadConfig");
                    }
                }
                this.apiConfigUpdater.refreshConfig2(this.apiConfigManager.getSncLocale(), true);
            }
        }
    }

    /**
     * Passes the IMSI from the current configuration along with the given MSISDN.
     */
    public final AtpMSISDNLookup$AtpMSISDNLookupReturnData lookupMsisdn(String msisdn) throws ModelException, AtpExceptions$AtpExistingAccountException {
        return this.msisdnLookupProvider.get().lookupMsisdn(msisdn, this.apiConfigManager.getImsi());
    }

    /**
     * Fetches a request object from the provider on each call and returns its result unchanged.
     */
    public final AtpRequestPIN$AtpRequestPINReturnData requestPin(String serviceName, String msisdn) throws ModelException, AtpExceptions$AtpExistingAccountException, AtpRequestPIN$AtpInvalidMSISDNException, AtpRequestPIN$AtpMSISDNInUseException {
        return this.requestPinProvider.get().requestPin(serviceName, msisdn);
    }

    public final AtpVerifyAndRegisterDetails.VerifyAndRegReturnData verifyAndRegister(String pin, String serviceName, String msisdn, String appIdentifier, String clientVersion) {
        return this.verifyAndRegisterProvider.get().verifyAndRegister(pin, serviceName, msisdn, appIdentifier, clientVersion);
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is erased, so any throwable
     * propagates without a throws clause. The RuntimeException return type lets callers write
     * throw sneakyThrow(e), so the compiler treats that branch as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * An AtpHelper variant that authenticates through the inherited performLogin, choosing per entry
 * point which of its arguments to fill. The SSO path passes the stored user id and the token. The
 * header-enrichment path passes no credentials at all. The credentials path passes username,
 * password and PIN under an auth method key read from configuration. This variant reports itself
 * as not authenticated, returns null for context-based authentication, and supplies a default SNC
 * location only when configuration turns that on.
 */
package com.bridato.syncdrive.android.model.atp;

import android.content.Context;

import com.bridato.lcc.atp.ATPOperationFactory;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpAccountReadOnlyTerminated;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpLoginFailedException;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpLoginRedirectToTariffsException;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpLoginUnauthorizedException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DefaultAtpHelper extends AtpHelper {

    @Inject
    public DefaultAtpHelper(ApiConfigManager apiConfigManager,
                            final ApiConfigUpdater apiConfigUpdater, final Log log, ListCacheManager listCacheManager,
                            FileCacheManager fileCacheManager, Provider<AtpMSISDNLookup> msisdnLookupProvider,
                            Provider<AtpRequestPIN> requestPinProvider,
                            Provider<AtpVerifyAndRegisterDetails> verifyAndRegisterProvider,
                            @Named("global") ATPOperationFactory globalOperationFactory,
                            @Named("local") ATPOperationFactory localOperationFactory,
                            LcidChangeListener lcidChangeListener,
                            final DebugProperties debugProps,
                            AuthenticationStorage authenticationStorage) {
        // All dependencies go unchanged to the base class; the fields used below, such as log,
        // authenticationStorage and apiConfigManager, come from there.
        super(apiConfigManager, apiConfigUpdater, log, listCacheManager, fileCacheManager, msisdnLookupProvider,
              requestPinProvider, verifyAndRegisterProvider, globalOperationFactory, localOperationFactory,
              lcidChangeListener, debugProps, authenticationStorage);

        this.log.debug("AtpHelper", "DefaultAtpHelper created");
    }

    @Override
    public final boolean isAuthenticated() {
        return false;
    }

    @Override
    public final SnsAuthToken authenticateWithToken(String ssoAuthToken)
            throws AtpExceptions$AtpAccountReadOnlyTerminated, AtpExceptions$AtpLoginFailedException, AtpExceptions$AtpLoginRedirectToTariffsException,
                   AtpExceptions$AtpLoginUnauthorizedException {
        this.log.debug("AtpHelper", "doAuth with ssoAuthToken");
        // The user id saved earlier in authentication storage is sent with the token, so this path
        // relies on a prior login having stored it.
        String guid = authenticationStorage.getDvUserUid();
        // Only the user id, the token and the SSO method key are filled; username, password, PIN
        // and the enrichment marker are null.
        return performLogin(guid, null, null, ssoAuthToken, "http://purl.oclc.org/webdata/auth/sso_token", null,
                            null);
    }

    @Override
    public final SnsAuthToken authenticate()
            throws AtpExceptions$AtpAccountReadOnlyTerminated, AtpExceptions$AtpLoginFailedException, AtpExceptions$AtpLoginRedirectToTariffsException,
                   AtpExceptions$AtpLoginUnauthorizedException {
        this.log.debug("AtpHelper", "doAuth with header enrichment");
        // Sends no user id, username, password, token or PIN; only the method key and the
        // "enriched" marker.
        return performLogin(null, null, null, null, "http://purl.oclc.org/webdata/auth/ccoe", "enriched", null);
    }

    @Override
    public final SnsAuthToken authenticateWithCredentials(String username, String password, String pin)
            throws AtpExceptions$AtpAccountReadOnlyTerminated, AtpExceptions$AtpLoginFailedException, AtpExceptions$AtpLoginRedirectToTariffsException,
                   AtpExceptions$AtpLoginUnauthorizedException {
        this.log.debug("AtpHelper", "doAuth with user credentials");
        // The auth method key comes from configuration rather than a constant like the other two
        // paths, so what gets used depends on the loaded config.
        String configKey = apiConfigManager.getUserCredentialsAuthMethod();
        return performLogin(null, username, password, null, configKey, null, pin);
    }

    @Override
    public final SnsAuthToken authenticateWithContext(Context ctx) {
        // Context-based authentication is not used by this variant and always yields null.
        return null;
    }

    @Override
    protected final String getDefaultSncLocationUri() {
        // Stays null unless configuration enables the default location, so callers get null rather
        // than a URI in that case.
        String configKey = null;
        if (apiConfigManager.useDefaultSncLocation()) {
            configKey = apiConfigManager.getDefaultSncLocationUri();
            this.log.debug("AtpHelper", "getDefaultLocalSncConfigurationUrl returns: %s", configKey);
        }
        return configKey;
    }
}

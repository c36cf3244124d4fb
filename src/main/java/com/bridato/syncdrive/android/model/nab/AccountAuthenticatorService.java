/*
 * The service only hands out the authenticator's binder, and only for the system's authenticator
 * intent. The nested Authenticator answers the account calls. addAccount sends the caller to the
 * app's launch activity. Token requests always come back with an error. hasFeatures succeeds only
 * when no features are asked for, and the other calls return null or throw.
 */
package com.bridato.syncdrive.android.model.nab;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;

/**
 * The authenticator of the app's contacts account type, which the sign-up flow adds with
 * AccountManager.addAccountExplicitly. The account carries no password or tokens of its own (sign
 * in goes through the NAB service), so adding one from the system settings opens the app.
 */
public class AccountAuthenticatorService extends InjectedService {

    private static final String TAG = "AccountAuthenticatorService";

    @Inject
    Log mLog;

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate, which runs before onBind, so onBind always finds it set.
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null intent or any other action gets a null binder, so the bind yields no interface.
        if (intent != null && AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return authenticator.getIBinder();
        }
        mLog.debug(TAG, "onBind: not an authenticator intent: %s", intent);
        return null;
    }

    static class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            Bundle result = new Bundle();
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // that case falls to the error branch.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // Under KEY_INTENT the account framework starts this activity instead of creating
                // the account here.
                result.putParcelable(AccountManager.KEY_INTENT, intent);
            } else {
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Open the app to add the account");
            }
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Throws rather than returning a bundle, so the failure reaches the caller as an
            // exception.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            Bundle result = new Bundle();
            // Every token request gets this same error, whatever the account or token type.
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "The account has no auth tokens");
            return result;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // True only when no features are asked for: null or an empty array gives true, and any
            // requested feature gives false.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
            return result;
        }
    }
}

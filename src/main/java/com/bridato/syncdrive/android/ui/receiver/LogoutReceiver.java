/*
 * Handles the app's logout broadcast, but only when the sender supplies certificate bytes matching
 * the app's own signature. Extras then choose one of three paths. A standalone logout runs a
 * logout task that keeps the app open and, when the task reports back, resets authentication, sync
 * and quick-start preferences. A logout-and-relogin only disables authentication and stores the
 * account status code for later; any other request runs the full logout task. The first two paths
 * end either on the splash screen or in a SyncListener callback.
 */
package com.bridato.syncdrive.android.ui.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;

import javax.inject.Inject;

public class LogoutReceiver extends InjectedBroadcastReceiver {

    @Inject
	PackageSignatureHelper mPackageSignatureHelper;
	@Inject
	PackageNameHelper mPackageNameHelper;
	@Inject
	Log mLog;
	@Inject
	NabUiUtils mNabUiUtils;
	@Inject
	SyncListener mSyncListener;
	@Inject
	LogOutTaskFactory mLogOutTaskFactory;
    @Inject
    ApiConfigManager mApiConfigManager;
	@Inject
	AuthenticationStorage mAuthenticationStorage;
	@Inject
	SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
	@Inject
	PreferencesEndPoint mPreferencesEndPoint;
	@Inject
    PreferencesEndPoint mPep;

	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);
        // Computed once on receipt. The result callback later uses this captured value even if the
        // app has since left the foreground.
        boolean gotoSplash = mApiConfigManager.isAppInForeground()
                || intent.getBooleanExtra("PARAM_GET_TOKEN_FROM_WIFI_SCREEN", false);
		 // The action must equal the package name plus .LOGOUT, compared ignoring case; any other
		 // action is ignored.
		 if (intent.getAction().equalsIgnoreCase(mPackageNameHelper.getPackageName() + ".LOGOUT")) {
             byte[] reqCert = intent.getByteArrayExtra("cert_bytes");
             // Check if the cert file bytes matches with our cert file
             if (mPackageSignatureHelper.matchesSignature(reqCert)) {
                  mLog.debug(getClass().getName(), "onReceive Invoked");
                 if (intent.getBooleanExtra("standalone_logout", false)) {
                     // No Handler is given, so the ResultReceiver runs onReceiveResult on the
                     // thread that sends the result.
                     mLogOutTaskFactory.createLogOutTaskWithoutExit(context, true , new ResultReceiver(null) {

                         @Override
                         protected void onReceiveResult(int resultCode, Bundle resultData) {
                             super.onReceiveResult(resultCode, resultData);
                             mPreferencesEndPoint.putBoolean("authenticated_once", true);
                             // The contacts sync setting is copied from the ch_prefs flag, which
                             // defaults to off when missing.
                             mSyncConfigurationPrefHelper.setSettingEnabled("contacts.sync", context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getBoolean("IS_CONTACTS_DATACLASS_SELECTED", false));
                             mAuthenticationStorage.setAuthEnabled(true);
                             mSyncConfigurationPrefHelper.disableMediaSyncs(true);
                             SharedPreferences.Editor editor = mNabUiUtils.getNabPreferences().edit();
                             editor.putInt("quick_start_view_status", 1);
                             editor.commit();
                             // The quick-start status is written to both the NAB preferences and
                             // the preferences end point.
                             mPep.putInt("quick_start_view_status", 1);
                             if (gotoSplash) {
                                 startSplashActivity(context);
                             } else {
                                 // Reports the stored status code, or -1 when none is saved.
                                 mSyncListener.onItemCountChanged(getAccountStatusCode());
                             }
                         }

                     }, false).execute();
                 } else {
                     if (intent.getBooleanExtra("app_logout_and_relogin", false)) {
                         // Read before the key is removed below; otherwise the stored reset code
                         // would always be -1.
                         int statusCode = getAccountStatusCode();
                         mAuthenticationStorage.setAuthEnabled(false);
                         mNabUiUtils.getNabPreferences().edit().remove("dvAccountStatusCode").commit();
                         mNabUiUtils.getNabPreferences().edit().putInt("resetPendingWithStatusCode",statusCode).commit();
                         if (gotoSplash) {
                             startSplashActivity(context);
                         } else {
                             mSyncListener.onErrorCode(statusCode);
                         }
                     } else {
                         mLogOutTaskFactory.createLogOutTask(context, false, null).execute();
                     }
                 }
         }
       }
	}

    static void startSplashActivity(Context context) {
        Intent intent = new Intent(context.getApplicationContext(),
                NabSplashLogoActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting from the application context. On newer
        // releases CLEAR_TASK also clears the existing task, so the splash screen becomes its only
        // activity.
        boolean isLessThanHONeycomb = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB);
        if (isLessThanHONeycomb) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.getApplicationContext().startActivity(intent);
    }

	final int getAccountStatusCode() {
		// Returns -1 when no status code is stored.
		return mNabUiUtils.getNabPreferences().getInt("dvAccountStatusCode", -1);
	}

}

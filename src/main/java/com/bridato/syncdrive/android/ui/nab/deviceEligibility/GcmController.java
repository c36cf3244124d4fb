/*
 * Registers the device for Google Cloud Messaging and reports the id to the back end.
 * checkForGCMAndGetRegistrationId first checks Play services, then reads the stored id. An empty
 * result, whether from no stored id or from an app version change, starts a background
 * registration. That task registers with the sender id from the system.properties asset, sends the
 * id through a NabSyncServiceHandler, and then stores it with the current version code in
 * PreferencesEndPoint.
 */
package com.bridato.syncdrive.android.ui.nab.deviceEligibility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.nab.EmptyNabResultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GcmController {

	private static final String GCM_SENDER_ID = "gcm_sender_id";
	/**
	 * Fetched lazily, either during the check or inside the background task.
	 */
	GoogleCloudMessaging googleCloudMessaging;

	Context mContext;

	private Log mLog;
	private static final String LOG_TAG = GcmController.class.getSimpleName();
	private PreferencesEndPoint mPreferencesEndPoint;
	@Inject
	NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;
	private final static String SYSTEM_INFO_FILE_NAME = "system.properties";

	@Inject
	GcmController(Context context, Log log, PreferencesEndPoint preferencesEndPoint) {
		this.mContext = context;
		this.mLog = log;
		this.mPreferencesEndPoint = preferencesEndPoint;
	}

	@SuppressLint("NewApi")
	public void checkForGCMAndGetRegistrationId() {
		// Without usable Play services nothing happens.
		if (checkPlayServices()) {
			googleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
			String registrationId = getRegistrationId(mContext);
			if (registrationId.isEmpty()) {
				registerinBackGround();
			} else {
				mLog.d(LOG_TAG, "No valid Google Play Services APk Found");
			}
		}
	}

	public boolean checkPlayServices() {
		final int playServicesResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (playServicesResultCode != ConnectionResult.SUCCESS) {
			// Recoverable errors return false without logging. Only unsupported devices are
			// logged.
			if (GooglePlayServicesUtil.isUserRecoverableError(playServicesResultCode)) {
				return false;
			} else {
				mLog.d(LOG_TAG, "This device is not supported.");
				return false;
			}
		}
		return true;
	}

	@SuppressLint("NewApi")
	private String getRegistrationId(Context context) {
		String registrationId = mPreferencesEndPoint.getString("gcm_registration_id", "");
		if (registrationId.isEmpty()) {
			mLog.d(LOG_TAG, "Registration not found.");
			return "";
		} 
		// A missing stored version reads as Integer.MIN_VALUE, so it differs from a real version
		// code and forces a new registration.
		int registeredVersion = mPreferencesEndPoint.getInt("property_app_version", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			mLog.d(LOG_TAG, "App version changed.");
			return "";
		} 
		return registrationId;
	}

	private int getAppVersion(Context context) {
		try {
			int versionCode;
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
			return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The checked exception is rethrown unchecked, so callers see a RuntimeException.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerinBackGround() {
		new AsyncTask(mLog) {
			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				if (googleCloudMessaging == null) {
					googleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
				}
				String senderId = getSenderId(mContext.getApplicationContext());
				// The id is sent to the back end before it is stored. On an IOException nothing is
				// stored, so the next check registers again.
				try {
					String registrationId = googleCloudMessaging.register(senderId);
					msg = "Device registered, ANd its registration Id is =" + registrationId;
					sendRegistrationIdToBackEnd(registrationId);
					storeRegistrationId(registrationId);
				} catch (IOException ex) {
					msg = "Error:" + ex.getMessage();
				}
				return msg;
			}
		}.execute(null, null, null);
	}

	final String getSenderId(Context context) {
		Properties properties = new Properties();
		AssetManager assetManager = context.getResources().getAssets();
		InputStream systemPropertiesInputStream;
		try {
			systemPropertiesInputStream = assetManager.open(SYSTEM_INFO_FILE_NAME);
			// A missing asset or unreadable file is only printed. The properties then stay empty,
			// and this returns null.
			if (systemPropertiesInputStream != null) {
				properties.load(systemPropertiesInputStream);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return properties.getProperty(GCM_SENDER_ID);
	}

	final void storeRegistrationId(String regId) {
		mPreferencesEndPoint.putString("gcm_registration_id",regId);
		// Storing the version code lets getRegistrationId drop the id after an app update.
		mPreferencesEndPoint.putInt("property_app_version", getAppVersion(mContext));
	}

	final void sendRegistrationIdToBackEnd(String registrationId) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("gcm_registration_id", registrationId);
		NabSyncServiceHandler nabSyncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(new EmptyNabResultHandler());
		// The reply is passed to an EmptyNabResultHandler, and nothing here waits on it.
		nabSyncServiceHandler.makeServiceCall(16, map);
	}
}

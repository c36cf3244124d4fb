/*
 * Application object that starts the app's process-wide services and turns callbacks from the
 * sync, backup, message, transfer and sign-in layers into notifications, broadcasts and warning
 * screens. onCreate reads debug settings, migrates stored settings, registers connectivity and
 * clock receivers, starts the message looper thread, fills ApiConfigManager, chains the crash
 * handlers, builds the static extension icon map, repairs backup states left by an ended process,
 * records version upgrades and sets up ACRA and Appenrich. Most methods read or write
 * mPreferencesEndPoint, so keys such as backup_status that one method writes are seen by the later
 * callbacks. getIconForExtension and getFileIconResId depend on onCreate having filled
 * extensionIconMap first. The logout and wipe methods clear the shared state, and
 * initializeApplication and restartSync mark the app live again.
 */
package com.bridato.syncdrive.android.ui.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.DefaultRepositoryManager;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.application.MctListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.application.TimeChange;
import com.bridato.syncdrive.android.model.application.TimeChangeReceiver;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.exceptions.ApplicationUncaughtExceptionHandler;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.SyncManagerService;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.Util.AsyncTaskHandler;
import com.bridato.syncdrive.android.model.nab.Util.NabConstants;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mctService.MediaTransferService;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileContentMapper;
import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ClearNotifsBroadcastReceiver;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils.BACKUP_INFO;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils.BACKUP_STATE;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreOptionsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningButtonsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.nab.AppUpdateActivity;
import com.bridato.syncdrive.android.ui.nab.ContactSnapshotFoundActivity;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.nab.NabTabletSplashActivity;
import com.bridato.syncdrive.android.ui.nab.SelectsProgramActivity;
import com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTask;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.p2p.activities.MctTargetIntroActivity;
import com.bridato.syncdrive.android.ui.util.ACRAHttpSender;
import com.bridato.syncdrive.android.ui.util.ACRAUtils;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.MotorolaHotPatch;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

/**
 * SyncDrive is the singleton class for managing the access to the application context.
 */
@ReportsCrashes(
        formKey = "",
        customReportContent = { ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE, ReportField.PACKAGE_NAME,
                ReportField.USER_CRASH_DATE, ReportField.BUILD, ReportField.DISPLAY, ReportField.AVAILABLE_MEM_SIZE,
                ReportField.USER_APP_START_DATE, ReportField.BRAND, ReportField.TOTAL_MEM_SIZE, ReportField.REPORT_ID,
                ReportField.PHONE_MODEL, ReportField.DEVICE_ID, ReportField.SHARED_PREFERENCES, ReportField.IS_SILENT,
                ReportField.ANDROID_VERSION, ReportField.STACK_TRACE})
public class SyncDrive extends InjectedApplicationImpl implements
		DefaultRepositoryManager, ErrorListener, LcidChangeListener, MctListener, NotificationCreator, SyncListener,
		ThumbnailCacheManagerProvider, AuthenticationListener, MmSyncValueMigrationListener {

	// One Intent instance is reused for every sync-state broadcast sent by onSyncStarted,
	// onCountChanged and onBackupStarted. It carries no extras, so receivers learn only that the
	// state changed and must query the current state themselves.
	private Intent syncStateIntent = new Intent("com.verizon.contacts.SYNC_STATE_CHANGED");
	// Log tag for this class. It is also passed as the caller tag to the DataStorage clearing
	// calls in onTerminate and clearAppData.
	protected static final String TAG = "application.SyncDrive";

	// Volatile because getThumbnailCacheManager writes it under the object lock, while onCreate
	// and releaseThumbnailCache read and write it without that lock. A null written by
	// releaseThumbnailCache therefore becomes visible to the next caller on another thread, and
	// that caller then builds a fresh manager.
	private volatile ThumbnailCacheManager thumbnailCacheManager;
	// Static map from a lower-case extension without its dot to a drawable id. It stays null until
	// onCreate fills it, so icon lookups before that point fail. A key with a null value marks a
	// known extension that has no icon of its own, and such a key resolves to the caller's default
	// icon.
	private static HashMap<String, Integer> extensionIconMap;

	// Set when the instance is constructed, which happens before onCreate runs. The timing logs in
	// onCreate measure their elapsed milliseconds from this point.
	private long creationTime = System.currentTimeMillis();

	// Action string of the exit broadcast. sendExitBroadcast sends it, and both onLogOut and
	// handleBackPressed go through sendExitBroadcast.
	public static final String ACTION_APPLICATION_EXIT = "com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT";

	// Kept in a field so onTerminate can unregister exactly this receiver instance. onTerminate
	// then nulls it, which makes a second unregister attempt skip.
	private TimeChangeReceiver timeChangeReceiver;

	// The fields marked @Inject below are filled from the module list that getModules returns.
	// Fields typed as Provider postpone the lookup until get() is called, so those objects are
	// resolved only at the point of use, not when the application is created.
	@Inject
	Client mClient;
	@Inject
	ApiConfigManager mApiConfigManager;
	@Inject
	AuthenticationStorage mAuthenticationStorage;
	@Inject
	NotificationUtils mNotificationUtils;
	@Inject
	SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
	@Inject
	PackageNameHelper mPackageNameHelper;
	@Inject
	NetworkSwitchingDialogs mNetworkSwitchingDialogs;
	@Inject
	BatteryState mBatteryState;
	@Inject
	TelephonyState mTelephonyState;
	@Inject
	PreferenceManager mPreferenceManager;
	@Inject
	Log mLog;
	@Inject
	MessageLooperThread mMessageLooperThread;
	@Inject
	ThumbnailCacheManagerProvider mThumbnailCacheManagerProvider;
	@Inject
	ApplicationSettingsMigrationHelper mApplicationSettingsMigrationHelper;
	// The "mm" binding selects one particular SharedPreferences store. onCreate keeps the ACRA
	// installation id in it, and clearAppData wipes the whole store.
	@Inject
    @Named("mm")
	SharedPreferences mMessageManagerSharedPreferences;
	@Inject
	UploadFileActionFactory mUploadFileActionFactory;
	@Inject
	NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;
	@Inject
	Provider<DownloadQueue> mDownloadQueueProvider;
	@Inject
	Provider<UploadQueue> mUploadQueueProvider;
	@Inject
	Converter mConverter;
	@Inject
	Provider<LocalDescriptionFactory> mLocalDescriptionFactoryProvider;
	@Inject
	Provider<Resources> mResourcesProvider;
	@Inject
	Provider<ThumbnailCachingConfig> mThumbnailCachingConfigProvider;
	@Inject
	Provider<DataStorage> mDataStorageProvider;
	@Inject
	Provider<RemoteDescriptionFactory> mRemoteDescriptionFactoryProvider;
	@Inject
	Provider<PictureHelper> mPicturesHelperProvider;
	@Inject
	Provider<FileContentMapper> mFileContentMapperProvider;
	@Inject
	Provider<IntentActivityManager> mIntentActivityManagerProvider;
	@Inject
	Provider<OfflineModeManager> mOfflineModeManagerProvider;
	@Inject
	Provider<VaultDatabase> mVaultDatabaseProvider;
	// The "non-sync" binding of RepositoryManager. Only ensureDefaultRepository uses it, to
	// refresh the repositories once per install.
	@Inject
	@Named("non-sync")
	Provider<RepositoryManager> mRepositoryManagerProvider;
	@Inject
	Provider<PlaylistManager> mPlaylistManagerProvider;
	@Inject
	Provider<ListCacheManager> mListCacheManagerProvider;
	@Inject
	Provider<FileCacheManager> mFileCacheManagerProvider;
	@Inject
	Provider<SncConfiguration> mSncConfigurationProvider;
	@Inject
	Provider<HashtableWrapper> mHashtableWrapperProvider;
	// The three MessageStateStore bindings are told apart only by name: sms, mms and call.
	// clearAppData clears each of them through its own helper method.
	@Inject
    @Named("sms")
	Provider<MessageStateStore> mSmsMessageSyncStateStoreProvider;
	@Inject
    @Named("mms")
	Provider<MessageStateStore> mMmsMessageSyncStateStoreProvider;
	@Inject
    @Named("call")
	Provider<MessageStateStore> mCallMessageSyncStateStoreProvider;
	@Inject
	DateHelper mDateHelper;
	@Inject
	ConnectivityState mConnectivityState;
	@Inject
	UploadStatusActivityUtils mUploadStatusActivityUtils;
	@Inject
	Provider<GroupDescriptionItemManager> mGroupDescriptionItemManagerProvider;
	@Inject
	Provider<ThumbnailRetryHash> mThumbnailRetryHashProvider;
	@Inject
	Provider<PackageSignatureHelper> mPackageSignatureHelperProvider;
	@Inject
	Provider<ThumbnailCacheManager.Downloader> mDownloaderProvider;
	@Inject
	Provider<UploadStatusUiUpdater> mUploadStatusUiUpdaterProvider;
	// Registry of downloaders. getThumbnailCacheManager registers "media_downloader" into it
	// before it builds a new cache manager around it.
	@Inject
    ThumbnailCacheManager.Downloaders mDownloaders;
	@Inject
	TimeChange mTimeChange;
	@Inject
	WifiConnectionStateListener mWifiConnectionStateListener;
	@Inject
    LocalMediaScanner mLocalMediaScanner;
	@Inject
	DeviceDetails mDeviceDetails;
	@Inject
	DebugProperties mDebugProperties;
	@Inject
	NabUiUtils mNabUiUtils;
	@Inject
	protected NabUtil mNabUtil;
	@Inject
	LogOutTaskFactory mLogOutTaskFactory;
	@Inject
	Provider<PlayNowHandler> mPlayNowHandlerProvider;
	@Inject
	Provider<Appenrich> mAppenrichProvider;
	@Inject
	AsyncTaskHandler mAsyncTaskHandler;
	@Inject
	protected BaseActivityUtils mBaseActivityUtils;
	@Inject
	Provider<ActivityStateHandler> mActivityStateHandlerProvider;
	@Inject
	Provider<ShareStateManager> mShareStateManagerProvider;
	@Inject
	PreferencesEndPoint mPreferencesEndPoint;
	@Inject
	Provider<LocalDescriptionChecker> mLocalDescriptionCheckerProvider;
	@Inject
	ActivityRuntimeState mActivityRuntimeState;
	// Used only as an argument to the ApplicationUncaughtExceptionHandler that onCreate installs.
	@Inject
	ConnectivityManager connectivityManager;
	@Inject
	Provider<DeviceProperties> mDevicePropertiesProvider;
	@Inject
	Provider<SyncUtils> mSyncUtilsProvider;
	@Inject
	Provider<LogOutTaskFactory> mLogOutTaskFactoryProvider;
	@Inject
	DialogFactory mDialogFactory;
	@Inject
	Provider<WarningFactory> mWarningFactoryProvider;
	@Inject
	Provider<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactoryProvider;
	// checkInProgressStates cancels notifications through this injected creator rather than
	// calling this object's cancelNotification directly.
	@Inject
	NotificationCreator mNotificationCreator;

	// Assigned only when onCountChanged receives id 45. Until then it stays null.
	SharedPreferences chPreferences;

	@Override
	public void onCreate() {
		super.onCreate();
		// Time at which the superclass onCreate returned. The first timing log subtracts
		// creationTime from it, so it splits the start-up time into the part spent before this
		// method's body and the total.
		final long prevTime = System.currentTimeMillis();

		new AsyncTask(mLog) {
			@Override
			protected Object doInBackground(Object[] objects) {
				return null;
			}
		}.execute();

		// Logcat output is turned on when the package is built debuggable. Otherwise it follows
		// the "log.to.logcat" debug property, which defaults to false. The same flag is reused
		// later in this method for Appenrich logging.
		boolean debugLogcat = false;
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			debugLogcat = true;
		} else if (mDebugProperties.getBoolean("log.to.logcat", false)) {
			debugLogcat = true;
		}
        mLog.setEnabled(debugLogcat);
		// The device and manufacturer strings are used only by the hot-patch check that follows.
		String deviceName = Build.DEVICE;
		String brandName = Build.MANUFACTURER;

		// The name reads inverted: true here means the patch is skipped. The patch runs only when
		// the stored "moto_hot_patch" flag is false and both the brand and the device name match
		// the compared strings, ignoring case. For example, a matching brand with device "smq" and
		// no stored flag gives false, and applyHotPatch runs. Any other brand gives true, and the
		// patch is skipped.
		boolean moto_hot_patch = mPreferencesEndPoint.getBoolean("moto_hot_patch") || !brandName.equalsIgnoreCase("Motorola")
				|| !deviceName.equalsIgnoreCase("smq");
		if (!moto_hot_patch) {
			MotorolaHotPatch.applyHotPatch(getContentResolver(), mLog, mPreferencesEndPoint);
		}

		// The settings migration runs before onMigrationComplete, so the date-key conversion works
		// on preferences that are already migrated. Both calls run on every start.
		// onMigrationComplete returns early once "mms_migrated" has been stored as true.
		mApplicationSettingsMigrationHelper.attemptMigrationIfNecessary();
		onMigrationComplete();

		// enable menu button always
		try {
			// Uses reflection to set the private sHasPermanentMenuKey field of this
			// ViewConfiguration to false, so the framework treats the device as having no hardware
			// menu key. Any exception, such as NoSuchFieldException when the field does not exist,
			// is swallowed, and start-up continues without this change.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}

		// All three listener receivers use the same CONNECTIVITY_ACTION filter, so each network
		// change reaches all three of them. They are registered on this application object.
		// onTerminate unregisters them through getApplicationContext(), which for an Application
		// returns the application itself.
		registerReceiver(mWifiConnectionStateListener.getWifiConnectionReceiver(), new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(mWifiConnectionStateListener.getMobileConnectionReceiver(), new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(mWifiConnectionStateListener.getWifiStateReceiver(), new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		// One receiver handles both a manual clock change and a time zone change. It is kept in
		// timeChangeReceiver so that onTerminate can remove it.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		timeChangeReceiver = new TimeChangeReceiver();
		getApplicationContext().registerReceiver(timeChangeReceiver, filter);

		// The looper thread gets a short name and a priority of MIN_PRIORITY + 1, which is 2, so
		// its work yields to normal threads. start() may be called only once per Thread object; a
		// second call throws IllegalThreadStateException. onTerminate ends the thread with quit().
		mMessageLooperThread.setName("MLT");
		mMessageLooperThread.setPriority(Thread.MIN_PRIORITY + 1);
		mMessageLooperThread.start();

		// Each listen() call here is paired with a forget() call in onTerminate.
		// mBatteryState.listen() is called further down and is paired the same way.
		mConnectivityState.listen();
		mTelephonyState.listen();

		mNetworkSwitchingDialogs.register();

		// Logs two durations: the time spent before this method's body ran, and the total time
		// since construction.
		mLog.debug(TAG, "onCreate(), before onCreate, took: %dms, already took: %dms", prevTime - creationTime, System.currentTimeMillis() - creationTime);
		mTimeChange.updateChangeTimestamps();

		// The album-art size is read from the dimension resource named here, converted to pixels
		// for the current screen density.
		mApiConfigManager.setAlbumArtSize(getResources().getDimensionPixelSize(
				R.dimen.subsystemcrash_errorcount_threshold));
		mApiConfigManager.setApplicationIdentifier(getString(R.string.resumable_default_location, mDeviceDetails.getDeviceName()));
		
		// A resource integer selects an index into {3, 1, 2}. Any value at or beyond the array
		// length falls back to index 0. For example, a resource value of 1 sets thumbnail kind 1,
		// and a value of 5 becomes index 0 and sets kind 3.
		int[] temp = { 3, 1, 2 };
		int def = getResources()
				.getInteger(R.integer.sncapi_pending_flags);
		if (def >= temp.length) {
			def = 0;
		}
		mLog.debug(TAG, "index: %d", def);
		mApiConfigManager.setThumbnailKind(temp[def]);
		
		// Same index scheme for the video thumbnail kind names. A resource value of 2 gives
		// "FULL_SCREEN_KIND". A value of 3 or more falls back to "MICRO_KIND".
		String[] temp2 = { "MICRO_KIND", "MINI_KIND", "FULL_SCREEN_KIND" };
		def = getResources().getInteger(R.integer.sncapi_pending_token);
		if (def >= temp2.length) {
			def = 0;
		}
		mLog.debug(TAG, "index: %d", def);
		mApiConfigManager.setVideoThumbnailKind(temp2[def]);
		// setCurrentAddress and setApplicationIdentifier are each called twice in this method. The
		// later calls in the method set the values that are in effect when onConfigChanged runs.
		mApiConfigManager.setCurrentAddress(mDevicePropertiesProvider.get().getAddress());
		mApiConfigManager.setApplicationIdentifier(mDevicePropertiesProvider.get().getAddress());

		// The preview size is the default display's width and height in pixels, measured once at
		// start in whatever orientation the device has at that moment.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mApiConfigManager.setPreviewWidth(display.getWidth());
		mApiConfigManager.setPreviewHeight(display.getHeight());
		mApiConfigManager.setAppId(getString(R.string.sncvalueA));
		mApiConfigManager.setCurrentAddress(String.format(getString(R.string.sncvalueC_fmt), mDeviceDetails.getDeviceName()));

		// The NATIVE change event fires only after all the setters above have run, so every
		// listener registered so far sees the full set of values at once. The ACRA listener is
		// added later in this method, so it misses this first event; that is why the ACRA block
		// sets its URL directly.
		mApiConfigManager.onConfigChanged(ConfigChangedType.NATIVE);
		// The user agent is built once per process start. A locale change after that point does
		// not alter it until the next start.
		mClient.setUserAgent( buildUserAgent());
		// Paired with unregisterObservers in onTerminate.
		mSyncConfigurationPrefHelper.registerObservers();

		// The new handler wraps the handler that was the default before this call. When ACRA is
		// enabled, ACRAExceptionHandler is constructed after this point and captures this wrapper
		// as its delegate. The resulting chain is ACRA reporting, then this handler, then the
		// earlier default.
		Thread.setDefaultUncaughtExceptionHandler(new ApplicationUncaughtExceptionHandler(
				Thread.getDefaultUncaughtExceptionHandler(), this, mPreferencesEndPoint,
				getApplicationContext(), mApiConfigManager, mPreferenceManager, connectivityManager));

		// Fills the cache field eagerly at start. If the provider is this object,
		// getThumbnailCacheManager builds the manager here. After releaseThumbnailCache nulls the
		// field, the next getThumbnailCacheManager call builds a new one.
		thumbnailCacheManager = mThumbnailCacheManagerProvider.getThumbnailCacheManager();

		// The map is built as an anonymous HashMap subclass whose instance initializer calls put
		// for each entry. Keys are lower-case and have no dot. Several extensions share another
		// format's icon; for example, "dotx" uses the doc icon and "pot" uses the pps icon.
		extensionIconMap = new HashMap<String, Integer>() {
			{

				// Application
				put("pdf", Integer.valueOf(R.drawable.image_pdf)); // pdf
				put("rar", Integer.valueOf(R.drawable.image_rar)); // rar
				put("rdf", null); // rdf

				put("rss", null);// rss
				put("zip", Integer.valueOf(R.drawable.image_zip)); // zip

				// Microsoft Word
				put("doc", Integer.valueOf(R.drawable.image_doc));
				put("dot", Integer.valueOf(R.drawable.image_dot));

				// Microsoft Word 2007
				put("docx", Integer.valueOf(R.drawable.image_docx));
				put("dotx", Integer.valueOf(R.drawable.image_doc));

				// Microsoft Excel
				put("xls", Integer.valueOf(R.drawable.image_xls));
				put("xlt", Integer.valueOf(R.drawable.image_xls));

				// Microsoft Excel 2007
				put("xlsx", Integer.valueOf(R.drawable.image_xlsx));
				put("xltx", Integer.valueOf(R.drawable.image_xls));

				// Microsoft Powerpoint
				put("pps", Integer.valueOf(R.drawable.image_pps));
				put("ppt", Integer.valueOf(R.drawable.image_ppt));

				// Microsoft Powerpoint 2007
				put("pptx", Integer.valueOf(R.drawable.image_pptx));
				put("pot", Integer.valueOf(R.drawable.image_pps));
				put("potx", Integer.valueOf(R.drawable.image_pps));
				put("ppsx", Integer.valueOf(R.drawable.image_pps));

				// postscript
				put("ps", Integer.valueOf(R.drawable.image_ps));

				// rtf
				put("rtf", Integer.valueOf(R.drawable.image_rtf));

				// Audio
				put("xhtml", null);// xhtml
				put("xmf", null);// xmf
				put("mxmf", null);// mxmf
				put("mpga", null);// mpga
				put("mpega", null);// mpega
				put("mp2", null);// mp2
				// Among the audio keys only "mp3" has an icon of its own. The other audio keys are
				// null, so getIconForExtension returns the caller's default for them.
				put("mp3", Integer.valueOf(R.drawable.image_mp3));// mp3
				put("m4a", null);// m4a
				put("wav", null); // wav

				// Images
				// --------------

				// Bitmap format
				put("bmp", Integer.valueOf(R.drawable.image_bmp)); // bmp

				// GIF
				put("gif", Integer.valueOf(R.drawable.image_gif)); // gif

				// JPEG formats
				put("jpeg", Integer.valueOf(R.drawable.image_jpeg)); // jpeg
				put("jpg", Integer.valueOf(R.drawable.image_jpg)); // jpg
				put("jpe", null); // jpe

				// Portable Network Graphics
				put("png", Integer.valueOf(R.drawable.image_png)); // png

				// Text and XML
				// ------------

				put("csv", Integer.valueOf(R.drawable.image_csv));// csv
				put("css", null);// css
				put("htm", Integer.valueOf(R.drawable.image_htm));// htm
				put("html", Integer.valueOf(R.drawable.image_html)); // html
				put("323", null);// 323
				put("uls", null);// uls

				put("txt", Integer.valueOf(R.drawable.image_txt)); // txt
				put("asc", null);// asc
				put("text", Integer.valueOf(R.drawable.image_txt));
				put("diff", null);// diff
				put("po", null);// po
				put("rtx", null);// rtx
				put("phps", null);// phps
				put("tsv", null);// tsv
				put("xml", Integer.valueOf(R.drawable.image_xml)); // xml
				put("cls", null);// cls
				put("vcs", null);
				put("vcf", null);// vcf

				// Video
				// --------------
				put("3g2", Integer.valueOf(R.drawable.image_3gp)); // 3g2
				put("dv", null);// dv
				put("m4v", null);// m4v
				put("mpeg", null);// mpeg
				put("mpg", null);// mpg
				put("mpe", null);// mpe
				put("mp4", Integer.valueOf(R.drawable.image_mp4));// mp4
				put("wm", null);// wm
				put("wmv", null);// wmv
				put("wmx", null);// wmx
				put("wvx", null);// wvx
				put("avi", null);

				put("wpd", Integer.valueOf(R.drawable.image_wpd)); // wpd
				put("wps", Integer.valueOf(R.drawable.image_wps)); // wps
				put("wpt", Integer.valueOf(R.drawable.image_wpt)); // wpt

				// OpenDocument files
				put("odp", Integer.valueOf(R.drawable.image_odp)); // odp
				put("ods", Integer.valueOf(R.drawable.image_ods)); // ods
				put("odt", Integer.valueOf(R.drawable.image_odt)); // odt

			}
		};
		
		// The boolean resource sets the timeline's time format once at start.
		final boolean is24TimeFormatEnabled = getResources().getBoolean(R.bool.TWELVE_TWENTY_FOUR_TIME_TOGGLER);
		mDateHelper.setTimelineMode(is24TimeFormatEnabled);

		int backupStatus = mPreferencesEndPoint.getInt("backup_status");
		int mmBackupStatus = mPreferencesEndPoint.getInt("mm_backup_status");
		int contactsBackupStatus = mPreferencesEndPoint.getInt("contacts_backup_status");
		// Ensures that "initial_sync_key" exists once any backup status has been stored. A
		// non-zero status with the key missing writes 0L. A zero status, or a key that already
		// exists, leaves the store unchanged.
		if (backupStatus != 0
				&& !mPreferencesEndPoint.getSharedPreferences().contains("initial_sync_key")) {
			mPreferencesEndPoint.putLong("initial_sync_key", 0L);
			mLog.debug(TAG, "update INITIAL_SYNC_KEY, status: %d", backupStatus);
		}

		// 1 = backup in progress, 3 = backup error
		if (backupStatus == 1) {
			// A status of 1 read at process start belongs to a run that ended while a backup was
			// still going, because no backup of this process can have begun yet. It becomes 3, so
			// later readers do not report a backup that is still in progress.
			mLog.debug(TAG, "Stuck BACKUP_STATUS detected! Resetting "
					+ "BACKUP_STATUS_IN_PROGRESS to BACKUP_STATUS_ERROR");
			mPreferencesEndPoint.putInt("backup_status", 3);
		} else {
			mLog.debug(TAG, "Valid BACKUP_STATUS detected: %d", backupStatus);
		}

		// The same repair applies to the message backup status, without the log line for the valid
		// case.
		if (mmBackupStatus == 1) {
			mLog.debug(TAG, "Stuck MM_BACKUP_STATUS detected! Resetting "
					+ "BACKUP_STATUS_IN_PROGRESS to BACKUP_STATUS_ERROR");
			mPreferencesEndPoint.putInt("mm_backup_status", 3);
		}

		// The same repair applies to the contacts backup status.
		if (contactsBackupStatus == 1) {
			mLog.debug(TAG, "Stuck CONTACT_BACKUP_STATUS detected! Resetting "
					+ "CONTACT_BACKUP_IN_PROGRESS to BACKUP_STATUS_ERROR");
			mPreferencesEndPoint.putInt("contacts_backup_status", 3);
		}

		// The stored version code defaults to -1 when it is missing. On a first install that makes
		// the comparison below unequal, and it marks the case in which no earlier version existed.
		try {
			int currVersionCode = mPackageNameHelper.getVersionCode();
			int prevVersionCode = mPreferencesEndPoint.getInt("app_version_code", -1);
			String currVersionName = mPackageNameHelper.getVersionName();

			if (currVersionCode != prevVersionCode) { // Upgrade
				// The crash flag is cleared and the state is set to RUNNING for both a first
				// install and an upgrade, because each of them differs from the stored code.
				mPreferencesEndPoint.putBoolean("applicationCrashed", false);

				mApiConfigManager.setApplicationState(ApplicationState.RUNNING);

				// Users who were logged in before the upgrade are given NAB auth status true.
				// Their restore-notification check is also marked as already attempted.
				if (mPreferenceManager.isUserLoggedIn()) {
					// User was already logged in so set nabAuthStatus to true
					mPreferenceManager.setNabAuthStatus(true);
					mLog.debug(TAG, "update nabAuthStatus and RESTORE_NOTIFICATION_CHECK_ATTEMPTED "
							+ "for already logged in user");
					mPreferencesEndPoint.putBoolean("restore_notif_chk_attempted",
							true);
				}

				if (!mPreferenceManager.isTermsOfServiceAccepted()) {
					// The prevVersionCode != -1 test limits this to real upgrades. On a first
					// install the terms-of-service values are left as they are, even when they
					// have not been accepted.
					if (prevVersionCode != -1) {
						mLog.debug(
								TAG,
								"SyncDrive : saveTermsOfServiceDefaults(tosVersion=null,tosDate=null,tosAccepted=false)");
						mPreferenceManager.saveTermsOfService(null, null,
								false);
					}
				}
			}

			// The current version is written on every start that reaches this line. The next start
			// compares against these values, so the upgrade branch runs once per version change.
			mPreferencesEndPoint.putInt("app_version_code", currVersionCode);
			mPreferencesEndPoint.putString("app_version_name", currVersionName);
		} catch (Exception e) {
			// Any exception in the block above is only logged. If it is thrown before the two
			// writes, the stored version stays old, and the upgrade branch runs again on the next
			// start.
			mLog.errorWithThrowable(TAG, "ex: %s", e);
		}
		// Paired with mBatteryState.forget() in onTerminate.
		mBatteryState.listen();
		mNotificationUtils.updateTextColor();
		mLog.debug(TAG, "onCreate, after notification, took: %dms", System.currentTimeMillis() - creationTime);

		if (getResources().getBoolean(R.bool.is_acra_enabled)) {
			try {
				mLog.debug(TAG, "#===>>>> ACRA is instantiating!");
				// Order matters: ACRA is initialised before the client info, the report sender and
				// the URL are attached to its reporter.
				ACRA.init(this);
				ACRAUtils.initClientInfo(this);
				ACRA.getErrorReporter().setReportSender(new ACRAHttpSender());
				// Reports go to the crash server the settings and then the client config name.
				ACRAUtils.setCustomUrl(mApiConfigManager.getAcraServerUrl());
				// Keeps the ACRA URL in step with later configuration changes. This method set the
				// URL once directly because the NATIVE event had already fired before this
				// listener was added.
				mApiConfigManager.addChangeListener(new ApiConfigManager.ApiConfigManagerChangeListener() {
					@Override
					public void onConfigChanged(ConfigChangedType type) {
						ACRAUtils.setCustomUrl(mApiConfigManager.getAcraServerUrl());
					}
				});
				// The installation id is written only when the "mm" store lacks it. clearAppData
				// empties that store, so the next start after a wipe writes it again.
				if (!mMessageManagerSharedPreferences.contains("pref_key_acraInstall")) {
					final String installId = ACRAUtils.getInstallationId(this);
					mMessageManagerSharedPreferences.edit().putString("pref_key_acraInstall", installId).commit();
					mLog.debug(TAG, "#===>>>> ACRA Installation ID: %s", installId);
				}
				mLog.debug(TAG, "#===>>>> ACRA is instantiated!");
			} catch (IllegalStateException e) {
				// An IllegalStateException from ACRA set-up is logged, and start-up continues. The
				// handler at the next line is installed even in that case.
				mLog.error(TAG, "#===>>>> ACRA IllegalStateException while initializing, %s", e.getMessage());
			}
			// Installed outside the try block. The constructor captures the current default
			// handler, the ApplicationUncaughtExceptionHandler set above, and the new handler
			// delegates to it.
			Thread.setDefaultUncaughtExceptionHandler(new ACRAExceptionHandler());
		} else {
			mLog.debug(TAG, "#===>>>> ACRA is Disabled!");
		}

		// The flag is passed on whether it is true or false. The extra set-up runs only when it is
		// true.
		boolean appenrichEnabled = getResources().getBoolean(R.bool.is_appenrich_enabled);
		mAppenrichProvider.get().setAppenrichEnabled(appenrichEnabled);
		if (appenrichEnabled) {
			mAppenrichProvider.get().setLogToLogCatEnabled(debugLogcat);
			// The rating rule and the event names are handed to Appenrich as plain strings.
			// syncConfigAndEvents is called last, after the events have been registered.
			mAppenrichProvider.get().setRatingLogic("total[ALL] >= 100");
			mAppenrichProvider.get().registerAppEvents("RESTORE", "UPGRADE", "MULTI_FILE_DOWNLOAD",
				"HOMESCREEN_LAUNCH", "MANUAL_SYNC_COMPLETED", "NEW_ALBUM", "ADD_PICTURE_TO_ALBUM",
				"SETTINGS_OFF_TO_ON", "SETTINGS_CHANGED", "SCHEDULED_BACKUP", "MUSIC_PLAYBACK", "VIDEO_PLAYBACK",
				"VIEW_PICTURE", "MANUAL_UPLOAD_MEDIA", "MCT_COMPLETED", "CLOUD_APP_INTERACTIONS",
				"DELETE_CONTENT_FROM_CLOUD");
			mAppenrichProvider.get().syncConfigAndEvents();
		}
		mLog.debug(TAG, "onCreate, after appenrich, took: %dms", System.currentTimeMillis() - creationTime);
		// The initial login is triggered only when background initial sync is set, the user is logged in, the
		// vault cache is enabled and the initial sync has not been done. Every other combination only logs
		// the three values.
		if (mApiConfigManager.isBackgroundInitialSync()) {
			// When a check is skipped, the log reports its flag as false. For example, a
			// logged-out user logs syncEnabled and initSyncDone as false even though neither value
			// was read.
			boolean userLogin = mPreferenceManager.isUserLoggedIn();
			boolean syncEnabled = false;
			boolean initSyncDone = false;
			
			if (userLogin) {
				syncEnabled = mApiConfigManager.isVaultCacheEnabled();
				
				if (syncEnabled) {
					initSyncDone = mPreferenceManager.isVaultSyncEnabled();
					if (!initSyncDone) {
						mLog.debug(TAG, "init login triggered");
						mIntentActivityManagerProvider.get().doAuthIfNeeded();
					}else {
						mLog.debug(TAG, "init login ignored, userLogin: %b, syncEnabled: %b, initSyncDone: %b", 
								userLogin, syncEnabled, initSyncDone);
					}
				}else {
					mLog.debug(TAG, "init login ignored, userLogin: %b, syncEnabled: %b, initSyncDone: %b", 
							userLogin, syncEnabled, initSyncDone);
				}
			}else {
				mLog.debug(TAG, "init login ignored, userLogin: %b, syncEnabled: %b, initSyncDone: %b", 
						userLogin, syncEnabled, initSyncDone);
			}
		}
		mLog.debug(TAG, "onCreate, finished, took: %dms", System.currentTimeMillis() - creationTime);
	}

	// Starts a LocalContentsTask and then asks the NAB service for RESET_APP. On success it logs
	// out and then posts the notice for callCode. A failed call is ignored, and nothing is shown.
	private void resetNabApp(final int callCode) {
		mAsyncTaskHandler.executeAsyncTask(
				new LocalContentsTask(getApplicationContext(), mLog, mLocalDescriptionCheckerProvider,	null));
		final NabCallback callback = new NabCallback() {

			@Override
			public void onNabCallSuccess(int requestCode, Map<String, Object> data) {
				switch (requestCode) {
				// Only the RESET_APP request code is handled. Any other code reaching this
				// callback does nothing.
				case NabActions.RESET_APP: {

					// The logout runs asynchronously. The two preference edits below therefore
					// happen while it may still be running, not after it ends. Storing
					// "MDN_CHANGED_RESET_APP" makes later id-15 events show the splash notice
					// instead of resetting again.
					logOutWithCallback(callCode);
					mNabUiUtils.getNabPreferences().edit().putBoolean("MDN_CHANGED_RESET_APP", true).commit();
					mNabUiUtils.getNabPreferences().edit().remove("phoneNumber").commit();
					break;
				}
				}
			}

			@Override
			public void onNabCallFail(NabException ex) {

			}
		};

		NabSyncServiceHandler nabSyncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(callback);
		nabSyncServiceHandler.makeServiceCall(NabActions.RESET_APP, null);

	}
	
	// Logs out without exiting the app. The ResultReceiver is created with a null Handler, so
	// onReceiveResult runs on whichever thread sends the result, and it posts the notice for the
	// code once the logout reports back.
	protected final void logOutWithCallback(final int code) {
	    mLogOutTaskFactory.createLogOutTaskWithoutExit(getApplicationContext(), true, new ResultReceiver(null) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                showSplashNotification(code);
            }
        }, false).execute();
	}
	
	// Maps a NAB code to its notice, always under notification id 6. Code 15 opens the phone or
	// the tablet splash screen depending on screen size. Code 4551 posts the text that an upgrade
	// is not allowed. Any other code posts nothing.
	final void showSplashNotification(int callCode) {
		switch (callCode) {
		case 15: {
			if(!mBaseActivityUtils.isLargeScreen()){
				showActivityNotification(
						6,
						getResources().getString(R.string.nab_notification_text_ok),
						createActivityIntent(NabSplashLogoActivity.class),
						2);
			}else{
				showActivityNotification(
						6,
						getResources().getString(R.string.nab_notification_text_ok),
						createActivityIntent(NabTabletSplashActivity.class),
						2);
			}
			break;
		}
		case 4551: {
			showNotificationText(
					6,
					getResources().getString(R.string.nab_upgraded_not_allowed_notification_text));
			break;
		}
		}
	}

	// Converts the stored last-sync values for calls and messages from date strings to millisecond
	// longs, once per install. A non-digit string that parses is rewritten as a long. A digit-only
	// string, an empty string, a missing value or one that fails to parse is removed. When the
	// stored value is already a long, getString throws ClassCastException, and the value is left
	// as it is.
	@Override
    public final void onMigrationComplete() {
		SharedPreferences pref = mPreferencesEndPoint.getSharedPreferences();

		// The flag must be present and true to skip. A stored false runs the migration again.
		if (pref.contains("mms_migrated") && pref.getBoolean("mms_migrated", true)) {
			mLog.debug(TAG, "already migrated");
			return;
		}

		boolean resetCalllis = true;

		try {
			String calls = pref.getString("call_logs_last_sync_key", null);

			// For example, a stored date string that mConverter parses becomes date.getTime(). A
			// string such as "1500" counts as digits only, so it skips parsing and is removed
			// below.
			if (!TextUtils.isEmpty(calls) && !TextUtils.isDigitsOnly(calls)) {
				try {
					Date date = mConverter.parseDate(calls);
					// The String value is removed before the long is written under the same key.
					mPreferencesEndPoint.remove("call_logs_last_sync_key");
					mPreferencesEndPoint.putLong("call_logs_last_sync_key", date.getTime());
					resetCalllis = false;
				} catch (ParseException e) {
					mLog.debug(TAG, "can't convert, calls: %s", calls);
				}
			}

			if (resetCalllis) {
				mPreferencesEndPoint.remove("call_logs_last_sync_key");
			}
		} catch (ClassCastException ex) {

		}

		boolean resetMmsLis = true;

		try {
			String msgs = pref.getString("message_last_sync_key", null);

			if (!TextUtils.isEmpty(msgs) && !TextUtils.isDigitsOnly(msgs)) {
				try {
					Date date = mConverter.parseDate(msgs);
					mPreferencesEndPoint.remove("message_last_sync_key");
					mPreferencesEndPoint.putLong("message_last_sync_key", date.getTime());
					resetMmsLis = false;
				} catch (ParseException e) {
					mLog.debug(TAG, "can't convert, mms: %s", msgs);
				}
			}

			if (resetMmsLis) {
				mPreferencesEndPoint.remove("message_last_sync_key");
			}
		} catch (ClassCastException ex) {

		}

		// The flag is written even when values were removed rather than converted, so the
		// migration does not repeat.
		mPreferencesEndPoint.putBoolean("mms_migrated", true);
	}

	// Supplies the single module from which the @Inject fields of this application are resolved.
	@Override
	protected final Object[] getModules() {
		return new Object[] { new SyncDriveModule(this) };
	}

	// Formats R.string.user_agent with four arguments: the app version name, the default locale,
	// the platform and the device model. The version name is null when the package lookup fails.
	// The platform is "Android", followed by the OS release when the resource flag asks for it.
	// The model is MANUFACTURER, a slash, and then MODEL, falling back to DEVICE and then PRODUCT
	// when each is empty. For example, an empty MODEL with DEVICE "p1" gives "ABC/p1" for
	// manufacturer "ABC".
	private String buildUserAgent() {
		String appVersion = null;

		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Locale.toString() gives a value such as "en_US": the language, an underscore, then the
		// country.
		final String osLocale = Locale.getDefault().toString();

		StringBuilder platform = new StringBuilder("Android");
		if (getResources().getBoolean(R.bool.appversion_includes_os_version)) {
			platform.append(" ").append(Build.VERSION.RELEASE);
		}

		StringBuilder model = new StringBuilder().append(Build.MANUFACTURER).append("/");
		String modelName = Build.MODEL;
		if (modelName.length() != 0) {
			model.append(modelName);
		} else {
			String deviceName = Build.DEVICE;
			if (deviceName.length() != 0) {
				model.append(deviceName);
			} else {
				model.append(Build.PRODUCT);
			}
		}

		String userAgent = getString(R.string.user_agent, appVersion, osLocale, platform, model);
		mLog.verbose(TAG, userAgent);
		return userAgent;
	}

	// Undoes the registrations made in onCreate. The platform calls onTerminate only in emulated
	// processes, so on a device a killed process skips this cleanup.
	@Override
	public void onTerminate() {
		mLog.debug(TAG, "onTerminate()");
		mNetworkSwitchingDialogs.unregister();
		mOfflineModeManagerProvider.get().unregisterTelephonyReceiver();
		mSyncConfigurationPrefHelper.unregisterObservers();
		mTelephonyState.forget();
		mBatteryState.forget();
		mConnectivityState.forget();
		getApplicationContext().unregisterReceiver(mWifiConnectionStateListener.getWifiConnectionReceiver());
		getApplicationContext().unregisterReceiver(mWifiConnectionStateListener.getMobileConnectionReceiver());
		getApplicationContext().unregisterReceiver(mWifiConnectionStateListener.getWifiStateReceiver());
		// Guarded by the null check so that a second onTerminate does not unregister the time
		// receiver twice, which would throw IllegalArgumentException.
		if(timeChangeReceiver != null) {
			getApplicationContext().unregisterReceiver(timeChangeReceiver);
			timeChangeReceiver = null;
		}

		mLocalMediaScanner.destroy();

		if (mMessageLooperThread != null) {
			mMessageLooperThread.quit();
		}
		mDataStorageProvider.get().clearPreviewCache(TAG);
		// Cancels every notification this app has posted, whatever its id.
		cancelNotification();
	}

	/**
	 * Registers a receiver of the app's own broadcasts (such as the exit broadcast): on Android 13
	 * and later as not exported, so other apps can't send to it, which Android 14 requires to be
	 * said.
	 */
	public static Intent registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED and the three-argument registerReceiver exist only from API 33.
		// Older versions fall back to the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return context.registerReceiver(receiver, filter);
	}

	// Sent as an ordinary broadcast with no extras. onLogOut and handleBackPressed both end the
	// app's screens through it.
	public static void sendExitBroadcast(Context context) {
		context.sendBroadcast(new Intent(ACTION_APPLICATION_EXIT));
	}

	// Clears all app data and also asks the NAB service to reset, provided the NAB feature flag is
	// on.
	public final void resetAppData(boolean clearHashtable) {
		clearAppData(clearHashtable, true);
	}

	// The order of the steps matters. The account and caches are cleared first, then the syncs are
	// disabled and the main preferences are cleared. The two counters are set to 0 after that
	// clear, so they are written again rather than left missing. The NAB reset runs only when both
	// the feature flag and loginRegisterNab are true. The remaining steps clear config files,
	// storage folders, databases, message stores and the two other preference stores.
	public final void clearAppData(boolean clearHashtable, boolean loginRegisterNab) {
		mApiConfigManager.resetAccount();
		try {
			// A ModelException from the list cache is swallowed, so the rest of the clearing still
			// runs.
			mListCacheManagerProvider.get().clear();
		} catch (ModelException e) {
		}
		mFileCacheManagerProvider.get().clear();
		mSyncConfigurationPrefHelper.disableAllSyncs(false);
		mPreferencesEndPoint.clear();
		mPreferenceManager.setSyncCounter(0);
		mPreferenceManager.setBackupCounter(0);
		
		final boolean nabEnabled = getResources().getBoolean(R.bool.nab_feature_flag);
		if(nabEnabled && loginRegisterNab) {
			mPreferenceManager.setNabAuthStatus(false);
			NabCallback dummyClearCallback = new NabCallback() {
				@Override
				public void onNabCallSuccess(int requestCode, Map<String, Object> data) {
				}

				@Override
				public void onNabCallFail(NabException ex) {
				}

			};

			// The callback ignores both success and failure, so this reset request is
			// fire-and-forget.
			NabSyncServiceHandler nabSyncServiceHandler = mNabSyncServiceHandlerFactoryProvider.get().newNabSyncServiceHandler(dummyClearCallback);
			nabSyncServiceHandler.makeServiceCall(NabActions.RESET_APP, null);
		}
		mSncConfigurationProvider.get().deleteConfigFiles();

		mDataStorageProvider.get().clearPreviewDirectory(TAG, false);
		mDataStorageProvider.get().cleanDirectory(mDataStorageProvider.get().getTempCachePath(), false);
		mDataStorageProvider.get().generateFileWithGivenSize(TAG, "tempupload",
				mApiConfigManager.getPreviewWidth(), "ALL", true, true, true);
		// The hash table database is kept when clearHashtable is false. The thumbnail retry
		// database below is cleared either way.
		if (clearHashtable) {
			mHashtableWrapperProvider.get().clearDb();
		}
		mThumbnailRetryHashProvider.get().clearDb();
		mPlayNowHandlerProvider.get().closeDatabase();
		mActivityStateHandlerProvider.get().clearState();
		// The provider is asked twice, and clear runs only when it returns an object.
		if (mGroupDescriptionItemManagerProvider.get() != null) {
			mGroupDescriptionItemManagerProvider.get().clear();
		}
		mVaultDatabaseProvider.get().clear();
		clearCallStateStore();
		clearSmsStateStore();
		clearMmsStateStore();
		// commit() writes synchronously, so the "mm" store is empty when this method returns.
		SharedPreferences.Editor messageManagerPreferencesEditor = mMessageManagerSharedPreferences.edit();
		messageManagerPreferencesEditor.clear();
		messageManagerPreferencesEditor.commit();
		// The "sync.prefs" file is opened by name in private mode and emptied the same way.
		SharedPreferences.Editor bridatoSharedSyncPrefsEditor = getApplicationContext()
				.getSharedPreferences("sync.prefs", Context.MODE_PRIVATE).edit();
		bridatoSharedSyncPrefsEditor.clear();
		bridatoSharedSyncPrefsEditor.commit();
		mShareStateManagerProvider.get().clearShareTokens();

	}

    // Each of the three message stores is cleared in its own method with its own try block. A
    // MessageException from one store is printed, and the stores after it are still cleared.
    private void clearMmsStateStore() {
        try {
	        mMmsMessageSyncStateStoreProvider.get().clear();
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    private void clearSmsStateStore() {
        try {
	        mSmsMessageSyncStateStoreProvider.get().clear();
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    private void clearCallStateStore() {
        try {
	        mCallMessageSyncStateStoreProvider.get().clear();
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Prepares the app for a start from its launcher screen: a logout of an earlier run no longer
	 * holds, the data storage is marked ready with its cache folders, and the persisted transfer
	 * states are reconciled with the queues.
	 */
	public final void initializeApplication() {
		mLog.debug(TAG, "initializeApplication()");
		mApiConfigManager.setLoggedOut(false);
		// The check followed by the assignment has the same effect as setting appAlive to true.
		// resetApplicationState sets it back to false.
		if (!mDataStorageProvider.get().appAlive) {
			mDataStorageProvider.get().appAlive = true;
		}
		// Unlike restartSync, this also resets the data storage cache paths and leaves the
		// application state as it is.
		mDataStorageProvider.get().resetCachePaths(TAG, false);
		checkInProgressStates();
		mApiConfigManager.storeImsiHash();
	}

	/**
	 * Puts the app back into its starting state after the user was logged out.
	 */
	public final void resetApplicationState() {
		// The thumbnail cache is shut down and nulled first, so the next getThumbnailCacheManager
		// builds a fresh one. The state returns to STARTING, and the storage is marked not alive
		// until initializeApplication runs.
		mLog.debug(TAG, "resetApplicationState()");
		releaseThumbnailCache(true);
		mApiConfigManager.setApplicationState(ApplicationState.STARTING);
		mDataStorageProvider.get().appAlive = false;
	}

	/**
	 * The user has been logged out.
	 */
	public final void onLogout() {
		// The logged-out flag is set before the reset, so code that reacts to the reset already
		// sees the user as logged out.
		setLoggedOut(true);
		resetApplicationState();
	}

	public final void setLoggedOut(boolean loggedOut) {
		mApiConfigManager.setLoggedOut(loggedOut);
	}

	/**
	 * Wipes the user's data right away (logout from a screen): the data, the thumbnail cache and
	 * the contacts sync service.
	 */
	public final void wipeData(boolean clearHashtable, boolean resetNab) {
		// The data is cleared first, then the thumbnail cache is released, then the NAB sync
		// service is stopped, and finally the app is marked logged out and STARTING.
		clearAppData(clearHashtable, resetNab);
		releaseThumbnailCache(true);
		stopNabService(this);
		onWipeComplete();
	}

	/**
	 * The user's data is gone: the app counts as logged out until its next start.
	 */
	public final void onWipeComplete() {
		mLog.debug(TAG, "onWipeComplete()");
		setLoggedOut(true);
		mApiConfigManager.setApplicationState(ApplicationState.STARTING);
	}

	// Stops SyncManagerService through an explicit component Intent. When the service is not
	// running, stopService only returns false.
	public static void stopNabService(Context context) {
		context.stopService(new Intent(context, SyncManagerService.class));
	}

	/**
	 * After a logout from a screen every screen of the app closes.
	 */
	public static void onLogOut(Context context) {
		sendExitBroadcast(context);
	}

	/**
	 * Leaving the contacts start screen with back leaves the app.
	 */
	public static void handleBackPressed(Activity activity) {
		// The crash-safe EXITING state is set only when the application context is a SyncDrive.
		// The exit broadcast is sent either way.
		Context application = activity.getApplicationContext();
		if (application instanceof SyncDrive) {
			((SyncDrive) application).mApiConfigManager.setAppStateIfNotCrashed(ApplicationState.EXITING);
		}
		sendExitBroadcast(activity);
	}

	/**
	 * Closes the app's tasks with all their screens.
	 */
	public static void clearTask(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getAppTasks lists only this app's own tasks. Each task is finished and removed from the
		// recent-tasks list.
		for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
			task.finishAndRemoveTask();
		}
	}

	/**
	 * The name shown for a repository or folder: the default repository shows as "my files",
	 * contacts names show as the app names them.
	 */
	public final String getDisplayName(String name) {
		// A name equal to the default repository name becomes the "my files" string. Any other
		// non-null name goes through translateName, and null stays null.
		if (name != null && name.equals(mApiConfigManager.getDefaultRepoName())) {
			return getString(R.string.menu_my_files);
		}
		return name == null ? null : translateName(name);
	}

	public final String getRepositoryName(String repoName) {
		// A null or empty repository name is replaced by the default name, which getDisplayName
		// then shows as "my files".
		return getDisplayName(TextUtils.isEmpty(repoName) ? mApiConfigManager.getDefaultRepoName() : repoName);
	}

	/**
	 * The string resource of that name, or the name itself when there is none.
	 */
	public final String getLocalizedString(String key) {
		// getIdentifier returns 0 when no string resource has that name, and in that case the key
		// itself comes back. For example, "menu_my_files" yields its text, "no_such_key" yields
		// "no_such_key", and a null key yields null.
		int resId = key == null ? 0 : getResources().getIdentifier(key, "string", getPackageName());
		return resId != 0 ? getString(resId) : key;
	}

	/**
	 * The icon of a file by the extension of its name.
	 */
	public static int getFileIconResId(String fileName, int defaultIcon) {
		// The extension is taken after the last dot, and only when at least one character follows
		// it. "a.tar.gz" gives "gz", ".png" gives "png", while "file." and "file" give null, which
		// falls back to defaultIcon.
		String extension = null;
		if (fileName != null) {
			int dot = fileName.lastIndexOf('.');
			if (dot >= 0 && dot < fileName.length() - 1) {
				extension = fileName.substring(dot + 1);
			}
		}
		return getIconForExtension(extension, defaultIcon);
	}

	// Shuts the current manager down and nulls the field. It does not take the lock that
	// getThumbnailCacheManager holds, and the next getThumbnailCacheManager call builds a new
	// manager.
	public final void releaseThumbnailCache(final boolean fullClean) {
		if (null != thumbnailCacheManager) {
			thumbnailCacheManager.shutdown(true);
			thumbnailCacheManager = null;
		}
	}

	// Runs a NAB RESET_APP call. On success it clears the stored update-check time, logs out
	// without exiting, and once the logout reports back it stops the media scan and starts the
	// app's launcher activity again. A failed call does nothing.
	@Override
	public final void onLcidChanged() {
		mLog.debug(TAG, "lcidChanged");

		final NabSyncServiceHandler nabSyncServiceHandler = mNabSyncServiceHandlerFactory
				.newNabSyncServiceHandler(new NabCallback() {
					@Override
					public void onNabCallSuccess(int requestCode, Map<String, Object> data) {
                        	mLog.debug(TAG, "lcidChanged onNabCallSuccess");
                        	mNabUiUtils.getNabPreferences().edit().remove("UpdateCheckUtilsTask/updatesLastCheck").commit();
                        	mLogOutTaskFactoryProvider.get().createLogOutTaskWithoutExit(getApplicationContext(), false, new ResultReceiver(null) {
                        	    protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
                        	        super.onReceiveResult(resultCode, resultData);
                        	        mLocalMediaScanner.stopScanning();
                        	        Intent intent = SyncDrive.this.getPackageManager()
                        	                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
                        	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        	        startActivity(intent);
                        	    }
                        	}, false).execute();
					}

					@Override
					public void onNabCallFail(NabException ex) {
					}

				});

		mLog.debug(TAG, "lcidChanged calling RESET_APP  ");
		nabSyncServiceHandler.makeServiceCall(NabActions.RESET_APP, null);

	}

	// Item syncs post under id 47857 and other backups under id 3. ABORT_SILENTLY cancels both and
	// posts nothing. A FINISHED notice is left out while "backup_status" is still 1. A backup that
	// is not an item sync also cancels any item-sync notice.
	@Override
	public final void onBackupStateChanged(BACKUP_STATE state, BACKUP_INFO reason, boolean isItemSync) {
		int notifyId = isItemSync ? 47857 : 3;
		if (BACKUP_INFO.ABORT_SILENTLY == reason) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(47857);
		} else {
			if (BACKUP_STATE.FINISHED == state) {
				if (mPreferencesEndPoint.getInt("backup_status") != 1) {
					NotificationUtils.notifyWithVisibility((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), notifyId,
							buildBackupNotification(this, state, reason, notifyId));
				}
			} else {
				NotificationUtils.notifyWithVisibility((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), notifyId,
						buildBackupNotification(this, state, reason, notifyId));
			}

			if (!isItemSync) {
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(47857);
			}
		}
	}

	@Override
	public final void onSyncStateChanged(boolean state) {
		// A true state shows the last_cancelled_msg_prefix string, and false shows sync_disabled.
		int sid = state ? R.string.last_cancelled_msg_prefix : R.string.sync_disabled;
		mUploadStatusActivityUtils.showStatus(getString(sid));

	}

	@Override
	public final void onSyncComplete() {
		// Clears the cancelled flag that the upload status UI keeps, so the next run starts
		// uncancelled.
		mUploadStatusUiUpdaterProvider.get().setCancelled(false);
	}

	@Override
	public final FileAction createFileAction(boolean showNotification, boolean checkVaultItem) {
		return mUploadFileActionFactory.create(this, showNotification, checkVaultItem);
	}

	@Override
	public final FileAction getFileAction(boolean checkVaultItem) {
		// The network settings are reset only while the upload queue is idle, so a running upload
		// keeps its current settings. checkVaultItem chooses the first allowed-networks value: 2
		// when true and -1 when false.
		final UploadFileAction implementationByInterface = mUploadFileActionFactory.createUploadFileAction(this, true);
		if (!mUploadQueueProvider.get().isUploading()) {
			mUploadQueueProvider.get().setMobileOverridden(false);
			mUploadQueueProvider.get().setAllowedNetworks(
					checkVaultItem ? 2 : -1, 0);
		}
		return implementationByInterface;
	}

	@Override
	public final void cancelNotification() {
		// cancelAll also removes notices with unrelated ids, such as the transfer and NAB notices.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	// The message text comes from the reason, and NONE or any unlisted reason gives an empty
	// string. The state then picks the factory method, the title and the content intent. FINISHED
	// and CANCELLED use a broadcast to ClearNotifsBroadcastReceiver carrying the notice id, with
	// notifyId as the request code, so ids 3 and 47857 keep separate PendingIntents.
	private Notification buildBackupNotification(Context context, BACKUP_STATE state, BACKUP_INFO reason, int notifyId) {
		CharSequence message;
		switch (reason) {
		case NONE:
			message = "";
			break;
		case NO_DATA:
			message = getString(R.string.not_begun);
			break;
		case NO_WIFI:
			message = getString(R.string.no_wifi);
			break;
		case NO_WIFI_OR_MOBILE:
			message = getString(R.string.no_wifi_or_network);
			break;
		case BATTERY_LOW:
			message = getString(R.string.battery_low);
			break;
		case NOT_ALLOWED_WHILE_ROAMING:
			message = getString(R.string.not_allowed_when_roaming);
			break;
		case NO_DATA_TYPES:
			message = getString(R.string.no_data_type_selected);
			break;
		case NO_STORAGE:
			message = getString(R.string.no_storage);
			break;
		case WIFI_CANCELED:
			message = getString(R.string.canceled);
			break;
		default:
			message = "";
			break;
		}

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_status_view);
		Notification notification = null;
		switch (state) {
		case STARTED:
			// Only STARTED shows the second text line. Its content intent opens an empty Intent,
			// so tapping it starts nothing specific.
			notification = NotificationFactory.getInstance().createStartedNotification(context);
			contentView.setImageViewResource(R.id.notification_icon, R.drawable.ic_sync_orange);
			contentView.setTextColor(R.id.notification_title, mNotificationUtils.getTextColor());
			contentView.setTextColor(R.id.notification_percent, mNotificationUtils.getTextColor());
			contentView.setTextColor(R.id.text_notification_line2, mNotificationUtils.getTextColor());
			contentView.setViewVisibility(R.id.text_notification_line2, View.VISIBLE);
			notification.contentView = contentView;
			notification.setLatestEventInfo(context,
					context.getText(R.string.title_itemsync_progress), message,
					PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
			notification.tickerText = context.getText(R.string.title_itemsync_progress);
			break;

		case FINISHED:
			notification = NotificationFactory.getInstance().createFinishedNotification(context);

			contentView.setImageViewResource(R.id.notification_icon, R.drawable.ic_sync_orange);
			contentView.setTextColor(R.id.notification_title, mNotificationUtils.getTextColor());
			contentView.setTextColor(R.id.notification_percent, mNotificationUtils.getTextColor());
			notification.contentView = contentView;
			notification.setLatestEventInfo(context,
					context.getText(R.string.last_backup_msg_prefix), message,
					PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
			notification.tickerText = context.getText(R.string.last_backup_msg_prefix);
			Intent intent = new Intent(context, ClearNotifsBroadcastReceiver.class);
			intent.putExtra("notifid", notifyId);
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code,
			// so the extra always carries the current id.
			notification.contentIntent = PendingIntent.getBroadcast(context, notifyId, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			break;

		case CANCELLED:
			notification = NotificationFactory.getInstance().createCancelledNotification(context);

			contentView.setImageViewResource(R.id.notification_icon, R.drawable.ic_sync_orange);
			contentView.setTextColor(R.id.notification_title, mNotificationUtils.getTextColor());
			contentView.setTextColor(R.id.notification_percent, mNotificationUtils.getTextColor());
			notification.contentView = contentView;
			notification.setLatestEventInfo(context,
					context.getText(R.string.last_cancelled_msg_prefix), message,
					PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
			notification.tickerText = context.getText(R.string.last_cancelled_msg_prefix);
			Intent clearIntent = new Intent(context, ClearNotifsBroadcastReceiver.class);
			clearIntent.putExtra("notifid", notifyId);
			notification.contentIntent = PendingIntent
					.getBroadcast(context, notifyId, clearIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			break;
		}

		return notification;

	}

	@Override
	public void onError(String message) {
		// Called on the application, not an activity, so the warning is opened in a new task.
		mWarningFactoryProvider.get().showWarningNewTask(this, message);
	}

	/**
	 * Returns the icon resource id for a given extension. If the extension is not known, it sends back the default icon
	 * specified as the argument to the method.
	 * 
	 * @param extension the file extension, case-insensitive
	 * @param defaultIcon the icon to return when no specific icon is mapped
	 * @return the icon resource id
	 */
	public static int getIconForExtension(String extension, int defaultIcon) {
		int ret = defaultIcon;

		if (extension != null && !extension.equals("")) {
			// The extension is lower-cased before the lookup, so "PDF" finds "pdf". Both a null
			// value and the image_unknown drawable give defaultIcon, the same result as an
			// extension that is not in the map.
			extension = extension.toLowerCase();
			if (extensionIconMap.containsKey(extension)) {
				Integer resourceId = extensionIconMap.get(extension);

				if (resourceId == null) {
					ret = defaultIcon;
				} else if (resourceId == R.drawable.image_unknown) {
					ret = defaultIcon;
				} else {
					ret = resourceId;
				}
			}
		}

		return ret;
	}

	// Builds the notice for a notification id. Known ids set their own title, body, icon and
	// content intent. Any other id describes which message syncs are enabled. The ticker falls
	// back to the body when it is empty. 53657 and 42732 cannot be cleared, and the restore, MCT
	// and contact-snapshot ids cancel themselves when tapped.
	@Override
	public final Notification createNotification(int id) {
		Intent notificationIntent = new Intent(this, ClearNotifsBroadcastReceiver.class);
		CharSequence title = getText(R.string.appNameFull);
		PendingIntent contentIntent;
		CharSequence ticker;
		int iconId;
		CharSequence body;

		if (id == 17325) {
			title = getText(R.string.nab_notification_title);
			body = getText(R.string.nab_notification_text);
			notificationIntent.putExtra("notifid", id);
			contentIntent = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			ticker = title;
			iconId = R.drawable.ic_launcher_syncdrive;

		} else if (id == 17903) {
			// Id 17903 calls addAccount as a side effect and returns a notice with no body and no
			// content intent.
			mNabUiUtils.addAccount();
			iconId = R.drawable.ic_launcher_syncdrive;
			contentIntent = null;
			body = null;
			ticker = null;
		} else if (id == 2) {
			body = getString(R.string.contact_toast_sync_start);
			contentIntent = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			iconId = R.drawable.ic_launcher_syncdrive;
			ticker = null;
		} else if (id == 20750) {
			ticker = getString(R.string.backup_notification_contacts_text);
			body = getString(R.string.restore_notification_body);
			Intent restoreIntent = new Intent(this, RestoreActivity.class);
			restoreIntent.putExtra("called_from_notification", true);
			// The restore screens opened from this notice receive "called_from_notification" and
			// the app's signature bytes as extras.
			restoreIntent.putExtra("cert_bytes", mPackageSignatureHelperProvider.get().getSignature());
			contentIntent = PendingIntent.getActivity(this, id, restoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			iconId = R.drawable.ic_launcher_syncdrive;
			title = ticker;
		} else if (id == 62250) {
			ticker = getString(R.string.backup_options_notification_contacts_text);
			body = getString(R.string.restore_notification_body);
			Intent restoreOptionsIntent = new Intent(this, RestoreOptionsActivity.class);
			restoreOptionsIntent.putExtra("called_from_notification", true);
			restoreOptionsIntent.putExtra("cert_bytes", mPackageSignatureHelperProvider.get().getSignature());
			contentIntent = PendingIntent.getActivity(this, id, restoreOptionsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			iconId = R.drawable.ic_launcher_syncdrive;
			title = ticker;
		} else if (id == 42220) {

			ticker = getString(R.string.mct_notification_text);
			body = getString(R.string.mct_notification_body);
			Intent mctIntent = new Intent(this, MctTargetIntroActivity.class);
			mctIntent.putExtra("called_from_notification", true);
			mctIntent.putExtra("cert_bytes", mPackageSignatureHelperProvider.get().getSignature());
			contentIntent = PendingIntent.getActivity(this, id, mctIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			iconId = R.drawable.ic_launcher_syncdrive;
			title = ticker;

		} else if (id == 42732) {
			title = getString(R.string.app_expired_text);
			body = getString(R.string.app_expired_notification_text);
			iconId = R.drawable.ic_actionbar_selects;
			// The expired notice starts EligibilityCheckService with the action "check_expired"
			// and the simple class name of the screen it should lead to.
			Intent expiredIntent = new Intent(this, EligibilityCheckService.class);
			expiredIntent.setAction("check_expired");
			expiredIntent.putExtra("action_to_do", SelectsProgramActivity.class
					.getSimpleName());
			expiredIntent.putExtra("notifid", id);
			contentIntent = PendingIntent.getService(this, id, expiredIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			ticker = title;

		} else if (id == NabConstants.CONTACT_SNAPSHOT_NOTIFICATION_ID) {
			ticker = getString(R.string.snap_rec);
			body = getString(R.string.snap_contact_dialog_message);
			final Intent contactSnapshotFoundAction = new Intent(this, ContactSnapshotFoundActivity.class);
			contactSnapshotFoundAction.putExtra("cert_bytes",
					mPackageSignatureHelperProvider.get().getSignature());
			contentIntent = PendingIntent.getActivity(this, id, contactSnapshotFoundAction,
					PendingIntent.FLAG_UPDATE_CURRENT);
			iconId = R.drawable.ic_launcher_syncdrive;
			title = ticker;
		} else if (id == 53657) {
			// ACRA handler
			body = getString(R.string.pref_key_acraFailButtonTitle);
			contentIntent = PendingIntent.getBroadcast(this, id, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			iconId = R.drawable.ic_launcher_syncdrive;
			ticker = null;
		} else {
			// Enabled calls add one entry, and enabled messages add two entries, SMS and MMS, so
			// the size is 0, 1, 2 or 3. For example, calls and messages both enabled give 3, which
			// picks the calls_messages_contacts string. Messages alone give 2, which picks
			// calls_messages.
			final List<MessageType> syncTypes = new ArrayList<MessageType>();
			if (mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync")
					&& mApiConfigManager.isCallsEnabled()) {
				syncTypes.add(MessageType.CALL);
			}

			if (mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync")
					&& mApiConfigManager.isMessagesEnabled()) {
				syncTypes.add(MessageType.SMS);
				syncTypes.add(MessageType.MMS);
			}

			switch (syncTypes.size()) {
			case 0:
				body = getResources().getString(R.string.notification_content_text_syncing);
				break;
			case 1:
				body = getResources().getString(R.string.notification_content_text_calls);
				break;
			case 2:
				body = getResources().getString(R.string.notification_content_text_calls_messages);
				break;
			case 3:
				body = getResources().getString(R.string.notification_content_text_calls_messages_contacts);
				break;
			default:
				body = getResources().getString(R.string.notification_content_text_syncing);
				break;
			}
			contentIntent = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			iconId = R.drawable.ic_launcher_syncdrive;
			ticker = null;
		}

		Notification notification;
		// When the ticker is empty, the body is used as the ticker text. For example, id 2 scrolls
		// the contact sync start text.
		if (TextUtils.isEmpty(ticker)) {
			notification = new Notification(iconId, body, System.currentTimeMillis());
		} else {
			notification = new Notification(iconId, ticker, System.currentTimeMillis());
		}

		notification.setLatestEventInfo(this, title, body, contentIntent);
		// Only the listed ids get an extra flag. Other notices keep whatever defaults the
		// Notification constructor sets.
		if (id == 53657 || id == 42732) {
			notification.flags |= Notification.FLAG_NO_CLEAR;
		} else if (id == 20750 || id == 42220 || id == 62250) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		} else if (id == NabConstants.CONTACT_SNAPSHOT_NOTIFICATION_ID) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		return notification;
	}

	// Reason 4 is paused only on queues that check networks. onAuthenticationSucceeded resumes the
	// same reason on the same condition, so a pause and its resume match by code.
	@Override
	public final void onAuthenticationFailed() {
		// 4 = pause reason: authentication failed
		if (mUploadQueueProvider.get().shouldCheckNetworks()) {
			mUploadQueueProvider.get().pauseFor(4);
		}
		if (mDownloadQueueProvider.get().shouldCheckNetworks()) {
			mDownloadQueueProvider.get().pauseFor(4);
		}
	}

	@Override
	public final void onAuthenticationSucceeded() {
		// Stores the signed-in state before handing ACRA the current token and user id, and only
		// then resumes the queues paused for reason 4.
		mPreferencesEndPoint.putBoolean("authenticated_once", true);
		mAuthenticationStorage.setLoggedIn(true);
		mPreferenceManager.setNabAuthStatus(true);
		// Crash reports are sent only with the signed-in user's token and id.
		ACRAUtils.setCredentials(mAuthenticationStorage.getShortLivedToken(), mAuthenticationStorage.getDvUserUid());
		if (mUploadQueueProvider.get().shouldCheckNetworks()) {
			mUploadQueueProvider.get().resumeFor(4);
		}
		if (mDownloadQueueProvider.get().shouldCheckNetworks()) {
			mDownloadQueueProvider.get().resumeFor(4);
		}
	}

	// Reconciles the stored in-progress flags with what is actually running. For example, a stored
	// upload flag of true while the queue is not uploading is reset to false. A backup marked in
	// progress but not active gets status 3. If any flag changed, all notifications are cancelled.
	public final void checkInProgressStates() {
		boolean downInProgress = mPreferencesEndPoint.getBoolean("is_download_in_progress_key");
		boolean upInProgress = mPreferencesEndPoint.getBoolean("is_upload_in_progress_key");

		boolean backupInProgress = mSyncUtilsProvider.get().isBackupInProgress();
		mLog.debug(TAG, "isDownInProgress: %b, isUpInProgress: %b, isBackupInProgress: %b", downInProgress,
				upInProgress, backupInProgress);

		boolean ret = false;
		if (downInProgress && !mDownloadQueueProvider.get().isActive()) {
			mPreferencesEndPoint.putBoolean("is_download_in_progress_key", false);
			ret = true;
		}

		if (upInProgress && !mUploadQueueProvider.get().isUploading()) {
			mPreferencesEndPoint.putBoolean("is_upload_in_progress_key", false);
			ret = true;
		}

		if (backupInProgress && !mSyncUtilsProvider.get().isBackupActive()) {
			mPreferencesEndPoint.putInt("backup_status", 3);
			ret = true;
		}
		if (ret) {
			mNotificationCreator.cancelNotification();
		}
	}

	// Like initializeApplication, but it sets the state to STARTING and leaves the cache paths as
	// they are.
	public final void restartSync() {
		mApiConfigManager.setLoggedOut(false);
		if (!mDataStorageProvider.get().appAlive) {
			mDataStorageProvider.get().appAlive = true;
		}
		mApiConfigManager.setApplicationState(ApplicationState.STARTING);
		checkInProgressStates();
		mApiConfigManager.storeImsiHash();
	}

	// Posts an auto-cancelling notice with the given title prefix. The message is used both as the
	// ticker and as the body. Posting under an id that is already shown replaces that notice.
	private void showNotification(int id, CharSequence prefix, String message) {
		Notification notification = NotificationFactory.getInstance().buildFlaggedNotification(
				R.drawable.ic_launcher_syncdrive, message, System.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL);
		notification.setLatestEventInfo(this, prefix, message, null);
		notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationUtils.notifyWithVisibility((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), id, notification);
	}

	// Uses the full app name as the title.
	private void showNotificationText(int id, String message) {
		CharSequence prefix = getText(R.string.appNameFull);
		showNotification(id, prefix, message);
	}

	// The update screen is reached by an implicit action: the package name followed by
	// ".updateScreen". The update URL is added only when it is non-null. The notice is insistent
	// and auto-cancelling, and it is posted under id 1, which it shares with the restore, transfer
	// and contacts notices.
	@Override
	public final void onStatusMessage(String updateUrl) {
		String className = mPackageNameHelper.getPackageName() + ".updateScreen";
		String message = getString(R.string.newVersionAvailable);
		Intent notificationIntent = new Intent(className);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		if (updateUrl != null) {
			notificationIntent.putExtra("failure.updUrl", updateUrl);
		}

		Notification notification = NotificationFactory.getInstance().buildFlaggedNotification(
				R.drawable.ic_launcher_syncdrive, message, System.currentTimeMillis(),
				Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL);
		notification.setLatestEventInfo(this, getText(R.string.update_notification_title), message, null);
		notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationUtils.notifyWithVisibility((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE),
				1, notification);
	}

	// The warning screen receives four string ids as extras. It is started from the application,
	// so it needs NEW_TASK, and CLEAR_TOP with SINGLE_TOP brings an open copy of that screen
	// forward instead of stacking another one.
	@Override
	public final void onNotEnoughSpace() {
		mLog.verbose(TAG, "onNotEnoughSpace");
		Bundle bundle = new Bundle();
		bundle.putInt("TITLE", R.string.not_enough_space_title);
		bundle.putInt("HEAD", R.string.not_enough_space_head);
		bundle.putInt("BODY", R.string.not_enough_space_body);
		bundle.putInt("BUTTON", R.string.not_enough_space_button);
		Intent intent = new Intent(this, WarningButtonsActivity.class);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

	}

	@Override
	public final void onSyncCancelled() {
	}

	/**
	 * A sync run began (for example a contacts service call): the screens that follow the sync
	 * state hear of it.
	 */
	@Override
	public final void onSyncStarted() {
		sendBroadcast(syncStateIntent);
	}

	/**
	 * A restore to the device began: the ongoing restore notice shows.
	 */
	@Override
	public final void onRestoreStarted() {
		// Notices under id 1 replace one another, so the restore, upload, download and most
		// contacts notices show one at a time.
		showNotificationText(1, getResources().getString(R.string.restoring_in_progress));
	}

	/**
	 * The restore ended: the notice says the files were received.
	 */
	@Override
	public final void onRestoreFinished() {
		showNotificationText(1, getResources().getString(R.string.notification_content_text_receive_ok));
	}

	// Id 3 is shared with the message notices and the backup notices that are not item syncs.
	@Override
	public final void onUploadStarted() {
		showNotificationText(3, getResources().getString(
				R.string.notification_content_text_sending));

	}

	// The text is chosen by the number of types, not by which types they are. A size of 0, or more
	// than 3, posts nothing.
	@Override
	public final void onMessagesAdded(List<MessageType> types) {
		switch (types.size()) {
		case 1:
			showNotificationText(3, getResources().getString(
					R.string.notification_content_text_calls));
			break;
		case 2:
			showNotificationText(3, getResources().getString(
					R.string.notification_content_text_calls_messages));
			break;
		case 3:
			showNotificationText(3, getResources().getString(
					R.string.notification_content_text_calls_messages_contacts));
			break;
		}
	}

	@Override
	public final void onMessagesRemoved(List<MessageType> types) {
		switch (types.size()) {
		case 1:
			showNotificationText(3, getResources().getString(
					R.string.notification_content_text_calls_deleted));
			break;
		case 2:
			showNotificationText(3, getResources().getString(
					R.string.notification_content_text_calls_messages_deleted));
			break;
		case 3:
			showNotificationText(3, getResources().getString(
					R.string.notification_content_text_calls_messages_contacts_deleted));
			break;
		}
	}

	@Override
	public final void onUploadFinished() {
		showNotificationText(1, getResources().getString(
				R.string.notification_content_text_send_ok));
	}

	@Override
	public final void onDownloadFinished() {
		showNotificationText(1, getResources().getString(
				R.string.notification_content_text_receive_ok));
	}

	// The sync-state broadcast is sent first. The id then picks the notice, and the local
	// "com.sync.contacts.failure" broadcast at the end runs after every branch.
	@Override
	public final void onCountChanged(int countChangedId) {
		sendBroadcast(syncStateIntent);
		// For id 15 on a provisioned state, the first event resets the app, and resetNabApp stores
		// "MDN_CHANGED_RESET_APP". Later id-15 events find that key and only show the splash
		// notice.
		if (countChangedId == 15) {
			if (mNabUtil.isStateProvisioned()
					&& !mNabUiUtils.getNabPreferences().contains("MDN_CHANGED_RESET_APP")) {
				resetNabApp(countChangedId);
			} else {
				showSplashNotification(countChangedId);
			}
		} else if (countChangedId == 5) {
			showNotificationText(1, getResources().getString(
					R.string.notification_content_text_wipe_ok));
		} else if (countChangedId == 45) {
			// Stores "GoogleRetry" as true in "ch_prefs" before posting a notice that opens the
			// splash screen.
			chPreferences = getApplicationContext().getSharedPreferences("ch_prefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = chPreferences.edit();
			editor.putBoolean("GoogleRetry", true);
			editor.commit();
			String body = getString(R.string.nab_google_contact_body);
			Intent intent = createActivityIntent(NabSplashLogoActivity.class);
			showNotificationWithIntent(1, getString(R.string.appNameFull), body,
					intent, Notification.FLAG_AUTO_CANCEL);
		} else if (countChangedId == 14) {
			showNotificationText(4, getResources().getString(
					R.string.notification_content_text_second_backup_ok));
		} else if (countChangedId == 13) {
			// Posts under id 4, which it shares with the second-backup notice. Tapping opens
			// AppUpdateActivity with "mandatory_update" set to true.
			String text = getResources().getString(R.string.nab_update_available_notification_text);
			Notification notification = NotificationFactory.getInstance().buildFlaggedNotification(R.drawable.ic_launcher_syncdrive, text, System.currentTimeMillis(),
					Notification.FLAG_AUTO_CANCEL);
			notification.setLatestEventInfo(this, getText(R.string.appNameFull), text, null);
			notification.contentIntent = PendingIntent.getActivity(this, 0, createActivityIntent(AppUpdateActivity.class).putExtra("mandatory_update", true),
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationUtils.notifyWithVisibility((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE),
					4, notification);
		} else if (countChangedId == 32235) {
			String text = getString(R.string.mdn_not_found_title);
			showNotification(1, text, getString(R.string.nab_notification_text));
		} else {
			showNotificationText(1, getResources().getString(
					R.string.notification_content_text_contacts_fail));
		}
		broadcastAction("com.sync.contacts.failure");
	}

	// Sends the global sync-state broadcast, posts the notice and then sends the local success
	// broadcast.
	@Override
	public final void onBackupStarted() {
		sendBroadcast(syncStateIntent);
		showNotificationText(1, getResources().getString(
				R.string.notification_content_text_sync));
		broadcastAction("com.sync.contacts.success");
	}

	@Override
	public final void onBackupFinished() {
		// A contacts backup status of 2 suppresses the "contacts ok" notice. Any other value posts
		// it.
		if (mPreferencesEndPoint.getInt("contacts_backup_status") != 2) {
			showNotificationText(1, getResources().getString(
					R.string.notification_content_text_contacts_ok));
		}
	}

	// LocalBroadcastManager delivers only within this process, unlike the global syncStateIntent
	// broadcast.
	private void broadcastAction(String action) {
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	@Override
	public final void onMessageSyncNotice() {
		showNotificationText(3, getResources().getString(R.string.message_sync_notice));
	}

	@Override
	public final void onMessageSyncAlert() {
		showNotificationText(3, getResources().getString(R.string.message_sync_alert));
	}

	// Activities started from notices or from the application need NEW_TASK. Above HONEYCOMB,
	// CLEAR_TASK also clears an existing task, so the screen opens alone.
	@SuppressWarnings("rawtypes")
	private Intent createActivityIntent(Class componentClass) {
		Intent intent = new Intent(getApplicationContext(), componentClass);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		return intent;
	}

	// Runs once per install through the "repoandfoldercreatedkey" flag. The flag is set only after
	// refresh returns, so a ModelException leaves it unset, and the next call tries again.
	@Override
	public final void ensureDefaultRepository() throws ModelException {
		if (!mPreferencesEndPoint.getBoolean("repoandfoldercreatedkey")) {
			mLog.debug(TAG, "creating default repo");
			mApiConfigManager.loadConfigIfNeeded();
			mRepositoryManagerProvider.get().refresh();
			mPreferencesEndPoint.putBoolean("repoandfoldercreatedkey", true);
		}
	}

	// Id 15 behaves as in onCountChanged. Id 4551 always resets, and after the logout it posts the
	// "upgrade not allowed" text. Any other id posts a text notice under id 3.
	@Override
	public final void onProgressChanged(int progressChangedId) {
		if (progressChangedId == 15) {

			if (mNabUtil.isStateProvisioned()
					&& !mNabUiUtils.getNabPreferences().contains("MDN_CHANGED_RESET_APP")) {
				resetNabApp(progressChangedId);
			} else {
				showSplashNotification(progressChangedId);
			}
		} else if (progressChangedId == 4551) {
			resetNabApp(progressChangedId);
		} else {
			showNotificationText(3, getResources().getString(
					R.string.last_cancelled_msg_prefix));
		}
	}

	private void showActivityNotification(int notificationId, String message, Intent intent, int flags) {
		showNotificationWithIntent(6,
				getString(R.string.nab_app_name_title), message, intent, Notification.FLAG_ONGOING_EVENT);
	}

	// The body doubles as the ticker. The flags passed in are the notification flags, and tapping
	// opens the given intent.
	private void showNotificationWithIntent(int notificationId, String title, String body, Intent intent, int flags) {
		Notification notification = NotificationFactory.getInstance().buildFlaggedNotification(
				R.drawable.ic_launcher_syncdrive, body, System.currentTimeMillis(), flags);
		notification.setLatestEventInfo(this, title, body, null);
		notification.contentIntent = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationUtils.notifyWithVisibility((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), notificationId, notification);
	}

	// Synchronized so that two threads cannot both see null and build two managers. A new manager
	// is built only after releaseThumbnailCache has nulled the field, and each build registers the
	// media downloader again before creating the manager.
	@Override
	public final synchronized ThumbnailCacheManager getThumbnailCacheManager() {
		if (thumbnailCacheManager == null) {
			mDownloaders.register("media_downloader", mDownloaderProvider.get());
			thumbnailCacheManager = new ThumbnailCacheManagerImpl(this, mLog, mApiConfigManager,
					mLocalDescriptionFactoryProvider.get(), mDevicePropertiesProvider.get(), mDownloaders,
					mPlaylistManagerProvider.get(), mOfflineModeManagerProvider.get(), mResourcesProvider.get(),
					mThumbnailCachingConfigProvider.get(), mDataStorageProvider.get(),
					mRemoteDescriptionFactoryProvider.get(), mPicturesHelperProvider.get(),
					mFileContentMapperProvider.get(), mThumbnailRetryHashProvider.get());
		}

		return thumbnailCacheManager;
	}

	// The two string arrays are read as parallel lists. For example, if nab_names[2] matches the
	// name, ignoring case, then sync_names[2] is returned. When the arrays differ in length, or
	// nothing matches, the name comes back unchanged.
	public final String translateName(String nabName) {
		String[] nabList = getResources().getStringArray(R.array.nab_names);
		String[] syncList = getResources().getStringArray(R.array.sync_names);

		if (nabList.length == syncList.length) {
			for (int i = 0; i < nabList.length; i++) {
				if (nabList[i].equalsIgnoreCase(nabName)) {
					return syncList[i];
				}
			}
			return nabName;
		}

		return nabName;

	}

	// Notices under id 22340 replace one another, so the finished, progress and paused transfer
	// notices show one at a time. setProgress(0, 0, false) removes any bar left by a progress
	// notice.
	@Override
	public final void onStateChanged(int type, int count) {
		@SuppressWarnings("deprecation")
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContentTitle(getString(R.string.multi_file_upload_complete))
				.setContentText(getString(R.string.multi_file_upload_content, count)).setProgress(0, 0, false)
				.setSmallIcon(R.drawable.ic_launcher_syncdrive);
		Notification notif = builder.build();
		notif.contentIntent =  PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationUtils.notifyWithVisibility((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE),
				22340, notif);
	}

	// The bar shows fileCount out of totalFiles; for example, 3 of 10 fills 30%. Tapping sends
	// "confirm_cancel" to MediaTransferService.
	@Override
	public final void onProgressUpdated(int linesReadInCsv, int fileCount, int totalFiles) {
		@SuppressWarnings("deprecation")
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContentTitle(getString(R.string.multi_file_packaging_progress, fileCount, totalFiles))
				.setContentText(getString(R.string.multi_file_packaging_files)).setProgress(totalFiles, fileCount, false)
				.setSmallIcon(R.drawable.ic_launcher_syncdrive);
		Notification notif = builder.build();
		
		Intent intent = new Intent(this, MediaTransferService.class);
		intent.setAction("confirm_cancel");
		notif.contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationUtils.notifyWithVisibility((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE),
				22340, notif);
	}

	// The confirm screen opens only when the resource flag is set. The notice is posted in either
	// case. Tapping it sends "confirm_resume" with the remaining count, and the plural form of the
	// text follows that count.
	@Override
	public final void onTransferPaused(int errorCode, int remainingCount) {
		if (getResources().getBoolean(R.bool.confirm_resume_on_media_transfer_failure)) {
			Intent warningActivity = new Intent(this, WarningActivity.class);
			warningActivity.putExtra("TITLE", R.string.multi_file_packaging_confirm_resume_header);
			warningActivity.putExtra("BODY", R.string.multi_file_packaging_confirm_resume_body);
			warningActivity.putExtra("BUTTON", R.string.multi_file_packaging_confirm);
			warningActivity.putExtra("checking_initial_sync", false);
			warningActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(warningActivity);
		}
		@SuppressWarnings("deprecation")
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContentTitle(getString(R.string.multi_file_packaging_remaining_files_prompt))
				.setContentText(getResources().getQuantityString(R.plurals.multi_file_packaging_remaining_files,
						remainingCount, remainingCount)).setSmallIcon(R.drawable.ic_launcher_syncdrive);
		Notification notif = builder.build();
		
		Intent intent = new Intent(this, MediaTransferService.class);
		intent.setAction("confirm_resume");
		intent.putExtra("remaining_count", remainingCount);		
		notif.contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationUtils.notifyWithVisibility((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE),
				22340, notif);
	}

	// Returns true while ActivityRuntimeState reports the MCT activity as showing.
	@Override
	public final boolean isCancelled() {
		return mActivityRuntimeState.isInMctActivity();
	}

	// Code 4548 picks the licence-expired title, 4546 the licence-invalid title, and any other
	// code the app name. Each posts under id 5 and opens the splash screen.
	@Override
	public final void onErrorCode(int errorCode) {
		if (errorCode == 4548) {
			showNotificationWithIntent(5, getString(R.string.
							notification_generic_error_title_licence_expired), getResources()
					.getString(R.string.nab_notification_text_error),
					createActivityIntent(NabSplashLogoActivity.class), Notification.FLAG_AUTO_CANCEL);
		} else if (errorCode == 4546) {
			showNotificationWithIntent(5, getString(
							R.string.notification_generic_error_title_licence_invalid), getResources()
					.getString(R.string.nab_notification_text_error),
					createActivityIntent(NabSplashLogoActivity.class), Notification.FLAG_AUTO_CANCEL);
		} else {
			showNotificationWithIntent(5, getString(
					R.string.appNameFull), getResources().getString(R.string.nab_notification_text_error),
					createActivityIntent(NabSplashLogoActivity.class), Notification.FLAG_AUTO_CANCEL);
		}
	}

	// The same choice of title by code as onErrorCode, but with the expired body text.
	@Override
	public final void onItemCountChanged(int count) {
		if (count == 4548) {
			showNotificationWithIntent(5, getString(R.string.notification_generic_title_licence_expired),
					getResources().getString(R.string.nab_notification_text_expired),
					createActivityIntent(NabSplashLogoActivity.class), Notification.FLAG_AUTO_CANCEL);
		} else if (count == 4546) {
			showNotificationWithIntent(5, getString(R.string.notification_generic_title_licence_invalid),
					getResources().getString(R.string.nab_notification_text_expired),
					createActivityIntent(NabSplashLogoActivity.class), Notification.FLAG_AUTO_CANCEL);
		} else {
			showNotificationWithIntent(5, getString(R.string.appNameFull),
					getResources().getString(R.string.nab_notification_text_expired),
					createActivityIntent(NabSplashLogoActivity.class), Notification.FLAG_AUTO_CANCEL);
		}
	}

	// The default handler is captured at construction. In onCreate this instance is built after
	// ApplicationUncaughtExceptionHandler is installed, so that handler becomes the delegate.
	static class ACRAExceptionHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		public ACRAExceptionHandler() {
		}

		/**
		 * Does everything required for client to interact with crash
		 * 
		 * @param thread
		 * - the active thread when an uncaughtException occurs
		 * @param throwable
		 * - Thrown exception
		 */
		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			// Both handlers are cleared before reporting, so an exception thrown while logging
			// does not come back into this handler. The exception is then passed to the captured
			// delegate.
			thread.setUncaughtExceptionHandler(null);
			Thread.setDefaultUncaughtExceptionHandler(null);
			ACRAUtils.logUncaughtException(thread, throwable);
			defaultHandler.uncaughtException(thread, throwable);
		}
	}

}

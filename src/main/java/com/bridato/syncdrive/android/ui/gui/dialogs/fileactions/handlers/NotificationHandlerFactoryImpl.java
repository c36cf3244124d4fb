/*
 * Builds a NotificationHandler for a download action and hands it the collaborators this factory
 * received through injection. The container supplies every dependency once, to the constructor.
 * Each call to createProgressHandler then pairs those shared objects with the one
 * DownloadFileAction passed in, so the handlers differ only in the action they report on.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.content.Context;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileAction;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * As a singleton, the container keeps one factory, so every handler it builds receives the same
 * preference, queue, log and notification instances.
 */
@Singleton
public class NotificationHandlerFactoryImpl implements NotificationHandlerFactory {
	private final PreferencesEndPoint preferences;
	private final NotificationUtils notificationUtils;
	private final DownloadDescriptionItemHolder downloadDescriptionItemHolder;
	private final Log log;
	private final DownloadQueue downloadQueue;
	private final WifiConnectionStateListener wifiConnectionStateListener;
	private final WifiStatusProvider wifiStatusProvider;
	private final WarningFactory warningFactory;
	private final DownloadStatusActivityUtils downloadStatusActivityUtils;
	/**
	 * Context passed to each handler; the singleton factory holds it for its whole life.
	 */
	private final Context context;
	private final PackageSignatureHelper packageSignatureHelper;
	private final IntentStrings intentStrings;

	/**
	 * Filled by the dependency injection container. The fields are final, so the set of
	 * collaborators stays fixed for as long as the factory lives.
	 */
	@Inject
	public NotificationHandlerFactoryImpl(PreferencesEndPoint preferences,
			NotificationUtils notificationUtils,
			DownloadDescriptionItemHolder downloadDescriptionItemHolder,
			Log log,
			DownloadQueue downloadQueue,
			WifiConnectionStateListener wifiConnectionStateListener,
			WifiStatusProvider wifiStatusProvider,
			WarningFactory warningFactory,
			DownloadStatusActivityUtils downloadStatusActivityUtils,
			Context context,
			PackageSignatureHelper packageSignatureHelper,
			IntentStrings intentStrings) {
		this.preferences = preferences;
		this.notificationUtils = notificationUtils;
		this.downloadDescriptionItemHolder = downloadDescriptionItemHolder;
		this.log = log;
		this.downloadQueue = downloadQueue;
		this.wifiConnectionStateListener = wifiConnectionStateListener;
		this.wifiStatusProvider = wifiStatusProvider;
		this.warningFactory = warningFactory;
		this.downloadStatusActivityUtils = downloadStatusActivityUtils;
		this.context = context;
		this.packageSignatureHelper = packageSignatureHelper;
		this.intentStrings = intentStrings;
	}

	/**
	 * Returns a new handler on every call, never a cached one. The argument order must match the
	 * NotificationHandler constructor, where downloadFileAction sits between the context and the
	 * signature helper.
	 */
	@Override
	public final NotificationHandler createProgressHandler(DownloadFileAction downloadFileAction) {
		return new NotificationHandler(preferences, notificationUtils, downloadDescriptionItemHolder,
				log, downloadQueue, wifiConnectionStateListener, warningFactory, downloadStatusActivityUtils,
				context, downloadFileAction, packageSignatureHelper, intentStrings);
	}
}

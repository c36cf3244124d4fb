/*
 * Injected factory that builds MmNotificationHandler instances from the services it stores. create
 * passes only six of them on: the notification utilities, the status-screen helper, the log, the
 * context, the signature helper and the intent strings.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.content.Context;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MmNotificationHandlerFactoryImpl implements MmNotificationHandlerFactory {
	
    private final PreferencesEndPoint preferences;
    private final NotificationUtils notificationUtils;
    private final DownloadStatusActivityUtils statusActivityUtils;
    private final Log log;
    private final WifiConnectionStateListener wifiListener;
    private final WifiStatusProvider wifiStatusProvider;
    private final WarningFactory warningFactory;
    private final Context context;
    private final PackageSignatureHelper signatureHelper;
    private final IntentStrings intentStrings;
	
	/**
	 * Each argument is stored unchanged for create to use.
	 */
	@Inject
	public MmNotificationHandlerFactoryImpl(PreferencesEndPoint preferences, NotificationUtils notificationUtils,
            Log log, WifiConnectionStateListener wifiListener,
            DownloadStatusActivityUtils statusActivityUtils,WifiStatusProvider wifiStatusProvider,
            WarningFactory warningFactory, Context context,
            PackageSignatureHelper signatureHelper, IntentStrings inIntentStrings) {
        super();
        this.preferences = preferences;
        this.notificationUtils = notificationUtils;
        this.statusActivityUtils = statusActivityUtils;
        this.log = log;
        this.wifiListener = wifiListener;
        this.wifiStatusProvider = wifiStatusProvider;
        this.warningFactory = warningFactory;
        this.context = context;
        this.signatureHelper = signatureHelper;
        intentStrings = inIntentStrings;
    }

	@Override
	public final MmNotificationHandler create() {
		return new MmNotificationHandler(notificationUtils,statusActivityUtils,
	                log,context,signatureHelper,intentStrings);
	}

}

/*
 * Singleton factory that holds the shared services a restore needs and, on each create call,
 * combines them with the caller's choices into a new RestoreTask. The download helper comes
 * through a Provider and is fetched once for each created task, not once when the factory is
 * built.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class RestoreTaskFactoryImpl implements RestoreTaskFactory {

    private final Context context;

    private final Log log;

    private final PackageManager packageManager;

    private final PreferencesEndPoint preferences;

    private final MessageManager messageManager;

    private final Provider<DownloadHelper> downloadHelperProvider;

    private final SyncUtils syncUtils;

    private final PowerManager powerManager;

    private final DownloadDescriptionItemHolder descriptionItemHolder;

    private final MessageLooperThread messageLooperThread;

    /**
     * One listener shared by every task this factory creates, so all runs report to the same
     * receiver.
     */
    private final RestoreTask$RestoreTaskListener listener;

    private final DefaultSmsAppUtils smsAppUtils;

    @Inject
    public RestoreTaskFactoryImpl(Context context, Log log, PackageManager packageManager,
            PreferencesEndPoint preferences, MessageManager messageManager,
            Provider<DownloadHelper> downloadHelperProvider, DownloadDescriptionItemHolder descriptionItemHolder,
            SyncUtils syncUtils, PowerManager powerManager, MessageLooperThread messageLooperThread,
            RestoreTask$RestoreTaskListener listener, DefaultSmsAppUtils smsAppUtils) {
        this.context = context;
        this.log = log;
        this.packageManager = packageManager;
        this.preferences = preferences;
        this.messageManager = messageManager;
        this.downloadHelperProvider = downloadHelperProvider;
        this.syncUtils = syncUtils;
        this.powerManager = powerManager;
        this.descriptionItemHolder = descriptionItemHolder;
        this.messageLooperThread = messageLooperThread;
        this.listener = listener;
        this.smsAppUtils = smsAppUtils;
    }

    @Override
    public final RestoreTask create(List<DescriptionItem> mediaItems, MessagesCounts messagesCounts,
            boolean restoreMessages, boolean restoreCallsLog, boolean replaceExisting) {
        // The argument order differs from create's own. mediaItems moves after the restore flags,
        // smsAppUtils goes before messageManager, and restoreCallsLog feeds the constructor's
        // restoreCallLogs. Keep these aligned whenever either signature changes.
        return new RestoreTask(context, log, packageManager, preferences, smsAppUtils, messageManager,
                downloadHelperProvider.get(), syncUtils, powerManager, descriptionItemHolder, messageLooperThread,
                listener, messagesCounts, restoreMessages, restoreCallsLog, mediaItems, replaceExisting);
    }

}

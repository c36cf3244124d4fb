/*
 * Turns a batch request id into a ready DownloadFileAction by passing it along with a fixed set of
 * injected collaborators. The injector builds one instance of this class, since it is a singleton,
 * and the constructor fills every field once. The fields are final and are only read afterwards,
 * so create does nothing but assemble arguments. Two dependencies, the download queue and the file
 * download controller, are held as Providers and resolved on each create call. Every other
 * collaborator is the same object for every action built.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.content.Context;

import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.NotificationHandlerFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Builds the download actions of a batch; each one gets the app's shared download queue and the
 * batch's request id.
 */
@Singleton
public class DownloadFileActionFactoryImpl implements DownloadFileActionFactory {

    private final Log log;
    private final Converter converter;
    private final TypeRecognizationUtils typeUtils;
    private final DownloadDescriptionItemHolder descriptionHolder;
    private final ApiConfigManager apiConfigManager;
    /**
     * Resolved per create rather than at injection, so the DownloadQueue binding's scope decides
     * whether actions share one queue or each get their own.
     */
    private final Provider<DownloadQueue> downloadQueueProvider;
    private final DataStorage dataStorage;
    /**
     * Looked up on each create call, like the queue provider above, never in the constructor.
     */
    private final Provider<FileDownloadController> downloadControllerProvider;
    private final ThumbnailCacheManagerProvider thumbnailProvider;
    private final LocalDescriptionHelper descriptionHelper;
    private final NetworkSwitchingDialogs dialogs;
    private final ToastFactory toastFactory;
    private final NotificationHandlerFactory notificationFactory;
    private final DownloadStatusActivityUtils statusUtils;
    private final Context context;
    private final Analytics analytics;

    /**
     * Called by the injector only; the sixteen arguments are stored exactly as given, and none is
     * checked for null here.
     */
    @Inject
    public DownloadFileActionFactoryImpl(Log log, Converter converter, TypeRecognizationUtils typeUtils,
            DownloadDescriptionItemHolder descriptionHolder, ApiConfigManager apiConfigManager,
            Provider<DownloadQueue> downloadQueueProvider, DataStorage dataStorage,
            Provider<FileDownloadController> downloadControllerProvider, ThumbnailCacheManagerProvider thumbnailProvider,
            LocalDescriptionHelper descriptionHelper, NetworkSwitchingDialogs dialogs, ToastFactory toastFactory,
            NotificationHandlerFactory notificationFactory, DownloadStatusActivityUtils statusUtils, Context context,
            Analytics analytics) {
        this.log = log;
        this.converter = converter;
        this.typeUtils = typeUtils;
        this.descriptionHolder = descriptionHolder;
        this.apiConfigManager = apiConfigManager;
        this.downloadQueueProvider = downloadQueueProvider;
        this.dataStorage = dataStorage;
        this.downloadControllerProvider = downloadControllerProvider;
        this.thumbnailProvider = thumbnailProvider;
        this.descriptionHelper = descriptionHelper;
        this.dialogs = dialogs;
        this.toastFactory = toastFactory;
        this.notificationFactory = notificationFactory;
        this.statusUtils = statusUtils;
        this.context = context;
        this.analytics = analytics;
    }

    /**
     * Each call constructs a new DownloadFileAction, even when the same requestId is passed
     * repeatedly for the items of one batch, and performs two Provider lookups.
     */
    @Override
    public final DownloadFileAction create(long requestId) {
        // Arguments go to DownloadFileAction by position: requestId sits between context and
        // analytics, so any change to that constructor's parameter order must be mirrored in this
        // call.
        return new DownloadFileAction(log, converter, typeUtils, descriptionHolder, apiConfigManager,
                downloadQueueProvider.get(), dataStorage, downloadControllerProvider.get(), thumbnailProvider,
                descriptionHelper, dialogs, toastFactory, notificationFactory, statusUtils, context, requestId,
                analytics);
    }
}

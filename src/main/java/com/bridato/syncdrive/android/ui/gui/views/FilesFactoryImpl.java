/*
 * Builds a new Files view object for a given paging activity, passing it the collaborators
 * injected once into this singleton factory. The constructor only stores its ten arguments, and
 * create passes them to the Files constructor along with the activity. The same stored references
 * go to every Files object made here. The context menu is the exception: it is not stored but
 * taken from its provider on each create call.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * As a singleton, one factory serves every create call, so the stored collaborators are the same
 * objects for every Files it builds.
 */
@Singleton
public class FilesFactoryImpl implements FilesFactory {

    private final Log log;

    private final AdHocDownloader adHocDownloader;

    private final ToastFactory toastFactory;

    private final DialogFactory dialogFactory;

    private final ThumbnailCacheManagerProvider thumbnailCacheManagerProvider;

    /**
     * Held as a provider rather than an instance so a menu can be asked for each time a Files
     * object is created.
     */
    private final Provider<DynamicContextMenu> dynamicContextMenuProvider;

    private final TypeRecognized typeRecognized;

    private final TypeRecognizationUtils typeRecognizationUtils;

    private final ApiConfigManager apiConfigManager;

    private final Converter converter;

    @Inject
    public FilesFactoryImpl(Log log, ThumbnailCacheManagerProvider thumbnailCacheManagerProvider, TypeRecognized typeRecognized, TypeRecognizationUtils typeRecognizationUtils, AdHocDownloader adHocDownloader, DialogFactory dialogFactory, ToastFactory toastFactory, Provider<DynamicContextMenu> dynamicContextMenuProvider, ApiConfigManager apiConfigManager, Converter converter) {
        this.log = log;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.typeRecognized = typeRecognized;
        this.typeRecognizationUtils = typeRecognizationUtils;
        this.adHocDownloader = adHocDownloader;
        this.dynamicContextMenuProvider = dynamicContextMenuProvider;
        this.dialogFactory = dialogFactory;
        this.toastFactory = toastFactory;
        this.apiConfigManager = apiConfigManager;
        this.converter = converter;
    }

    @Override
    public final Files create(PagingActivity activity) {
        // The argument order must match the Files constructor. The provider is read here on each
        // call, so this factory never keeps the menu it returns.
        return new Files(log, thumbnailCacheManagerProvider, typeRecognized, typeRecognizationUtils, adHocDownloader, dynamicContextMenuProvider.get(), dialogFactory, toastFactory, activity, apiConfigManager, converter);
    }
}

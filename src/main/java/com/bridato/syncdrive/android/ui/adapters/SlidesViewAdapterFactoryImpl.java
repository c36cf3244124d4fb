/*
 * Builds SlidesViewAdapter instances from per-call arguments plus services injected once into this
 * factory. The injected services and visitor providers sit in final fields and are handed
 * unchanged to every adapter it creates, so adapters share them. Each adapter then asks the
 * providers for its own visitor when it builds one. Creating an adapter also starts its first page
 * load, because the adapter's constructor requests it.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.widgets.SlidesView;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.LocalDescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Scoped as a singleton by the injector, so one factory and one set of held services serve all
 * callers.
 */
@Singleton
public class SlidesViewAdapterFactoryImpl implements SlidesViewAdapterFactory {
    /**
     * Passed to each adapter's base class; the adapter's layout inflater comes from the activity's
     * application context instead.
     */
    private final Context context;
    private final Log log;
    private final ApiConfigManager configManager;
    private final DeviceDetails deviceDetails;
    private final DynamicListsPagingMechanismFactory dynamicListsPagingMechanismFactory;
    private final ShareListPagingMechanismFactory shareListPagingMechanismFactory;
    private final DownloadDescriptionItemHolder downloadHolder;
    /**
     * Providers are kept rather than visitors, so each adapter obtains its visitor only when
     * initVisitor runs.
     */
    private final Provider<LocalDescriptionGridVisitor> localVisitorProvider;
    private final Provider<DescriptionGridVisitor> gridVisitorProvider;
    private final Provider<ShareVisitor> shareVisitorProvider;
    private final UploadStatusUiUpdater uploadStatusUpdater;
    private final ResourcesHelper resourcesHelper;
    private final DescriptionItemHelper itemHelper;

    /**
     * Every dependency comes from the injector; nothing is created here.
     */
    @Inject
    public SlidesViewAdapterFactoryImpl(final Context context, final Log log, final ApiConfigManager configManager,
                                        final DeviceDetails deviceDetails,
                                        final DynamicListsPagingMechanismFactory dynamicListsPagingMechanismFactory,
                                        final ShareListPagingMechanismFactory shareListPagingMechanismFactory,
                                        final DownloadDescriptionItemHolder downloadHolder,
                                        final Provider<LocalDescriptionGridVisitor> localVisitorProvider,
                                        final Provider<DescriptionGridVisitor> gridVisitorProvider,
                                        final Provider<ShareVisitor> shareVisitorProvider,
                                        final UploadStatusUiUpdater uploadStatusUpdater,
                                        final ResourcesHelper resourcesHelper, final DescriptionItemHelper itemHelper) {
        this.context = context;
        this.log = log;
        this.configManager = configManager;
        this.deviceDetails = deviceDetails;
        this.dynamicListsPagingMechanismFactory = dynamicListsPagingMechanismFactory;
        this.shareListPagingMechanismFactory = shareListPagingMechanismFactory;
        this.downloadHolder = downloadHolder;
        this.localVisitorProvider = localVisitorProvider;
        this.gridVisitorProvider = gridVisitorProvider;
        this.shareVisitorProvider = shareVisitorProvider;
        this.uploadStatusUpdater = uploadStatusUpdater;
        this.resourcesHelper = resourcesHelper;
        this.itemHelper = itemHelper;
    }

    @Override
    public final <T extends AbstractDescriptionItem> SlidesViewAdapter<T> create(PagingActivity activity,
                                                                           SlidesViewAdapter.SlidesViewAdapterListener<T> listener, SlidesView slidesView, ListQueryDto queryDto, boolean cacheEnabled) {
        return new SlidesViewAdapter<T>(context, log, configManager, deviceDetails, dynamicListsPagingMechanismFactory,
                shareListPagingMechanismFactory, downloadHolder, localVisitorProvider, gridVisitorProvider,
                shareVisitorProvider, uploadStatusUpdater, resourcesHelper, itemHelper, activity, listener, slidesView,
                queryDto, false);
    }
}

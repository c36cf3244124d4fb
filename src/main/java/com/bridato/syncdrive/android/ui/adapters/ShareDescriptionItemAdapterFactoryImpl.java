/*
 * Builds cursor-backed adapters for share items by combining injected, app-wide services with
 * per-screen arguments supplied at call time. The constructor only stores its dependencies, and
 * all work happens in createAdapter. That method draws a SlidesAdapterFactory from its provider
 * and hands it, with everything else, to the CursorDescriptionItemAdapter constructor. Marked
 * @Singleton, so the injector shares one instance and its stored services among all callers.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.widget.GridView;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Factory class for creating {@link CursorDescriptionItemAdapter}s.
 */

@Singleton
public class ShareDescriptionItemAdapterFactoryImpl implements ShareDescriptionItemAdapterFactory {

    private final Context context;
    private final Log log;
    private final ApiConfigManager apiConfigManager;

    private final DeviceProperties deviceProperties;
    private final ShareListPagingMechanismFactory listPagingMechanismFactory;
    /**
     * Resolved once per createAdapter call rather than at construction, so each adapter receives
     * whatever instance the binding yields at that moment.
     */
    private final Provider<SlidesAdapterFactory> slidesAdapterFactoryProvider;

    private final ThumbnailCacheManagerProvider thumbnailCacheManagerProvider;
    /**
     * Kept as a provider and passed on unresolved; this class never calls get on it.
     */
    private final Provider<ShareVisitor> shareVisitorProvider;
    private final ResourcesHelper resourcesHelper;

    private final BaseActivityUtils baseActivityUtils;
    private final QueryLogicHelper queryLogicHelper;

    /**
     * Called by the injector; every argument is stored as given, and none is read until
     * createAdapter runs.
     */
    @Inject
    public ShareDescriptionItemAdapterFactoryImpl(Context context, Log log,
            ApiConfigManager apiConfigManager, DeviceProperties deviceProperties,
            ShareListPagingMechanismFactory listPagingMechanismFactory,
            Provider<SlidesAdapterFactory> slidesAdapterFactoryProvider,
            ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
            Provider<ShareVisitor> shareVisitorProvider, ResourcesHelper resourcesHelper,
            BaseActivityUtils baseActivityUtils,
            QueryLogicHelper queryLogicHelper) {
        this.context = context;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.deviceProperties = deviceProperties;
        this.listPagingMechanismFactory = listPagingMechanismFactory;

        this.slidesAdapterFactoryProvider = slidesAdapterFactoryProvider;

        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.shareVisitorProvider = shareVisitorProvider;
        this.resourcesHelper = resourcesHelper;
        this.baseActivityUtils = baseActivityUtils;
        this.queryLogicHelper = queryLogicHelper;
    }

    @Override
    public final CursorDescriptionItemAdapter<ShareDescriptionItem> createAdapter(
            PagingActivity pagingActivity, ListView myListView, GridView myGalleryView,
            ListQueryDto query, boolean allChecked, int layoutMode) {
        // Arguments are positional, so their order must match the adapter constructor exactly. The
        // stored services come first, then the caller's activity, list view, gallery view and
        // query, then the query helper and the trailing flags.
        CursorDescriptionItemAdapter<ShareDescriptionItem> adapter = new CursorDescriptionItemAdapter<ShareDescriptionItem>(
                context, log, baseActivityUtils, apiConfigManager,
                deviceProperties, listPagingMechanismFactory,
                slidesAdapterFactoryProvider.get(), thumbnailCacheManagerProvider,
                shareVisitorProvider, resourcesHelper, pagingActivity, myListView, myGalleryView,
                query, queryLogicHelper, true, layoutMode);

        // A new adapter is returned on every call; nothing is cached here.
        return adapter;
    }

}

/*
 * Singleton factory that keeps the app-wide dependencies injected once and builds a new
 * AlbumsListAdapter on each call, adding only the screen's activity and the album type. The
 * adapter's constructor starts loading, so every create call begins a load.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlbumsListAdapterFactoryImpl implements AlbumsListAdapterFactory {

    private final Context context;
    private final Log log;
    private final ApiConfigManager configManager;
    private final ResourcesHelper resourcesHelper;
    private final DynamicListsPagingMechanismFactory pagingMechanismFactory;

    /**
     * The context stored here is the one every created adapter receives.
     */
    @Inject
    public AlbumsListAdapterFactoryImpl(final Context appContext,
                                        final Log log,
                                        final ApiConfigManager configManager,
                                        final ResourcesHelper resourcesHelper,
                                        final DynamicListsPagingMechanismFactory pagingMechanismFactory) {
        this.context = appContext;
        this.log = log;
        this.configManager = configManager;
        this.resourcesHelper = resourcesHelper;
        this.pagingMechanismFactory = pagingMechanismFactory;
    }

    /**
     * Nothing is cached, so two calls with the same arguments give two separate adapters.
     */
    @Override
    public final AlbumsListAdapter create(final PagingActivity activity, final String typeOfAlbum) {
        return new AlbumsListAdapter(context, log, configManager, resourcesHelper, pagingMechanismFactory,
                activity, typeOfAlbum);
    }
}

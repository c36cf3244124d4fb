/*
 * Builds DescriptionItemAdapter instances for a paging screen. It combines collaborators injected
 * once into this singleton with the per-screen arguments that each createAdapter call supplies.
 * The constructor only stores its dependencies. createAdapter forwards all of them, together with
 * the activity, the list and grid views, the query and the flags, into a new adapter. Every call
 * therefore returns a fresh adapter, while the collaborators are the same objects shared across
 * calls. The factory keeps no per-screen state, so calls need no particular order.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.widget.GridView;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.LocalDescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Marked as a singleton so the injector hands out one factory, and with it one set of the
 * collaborators below, to every place that builds description adapters.
 */
@Singleton
public class DescriptionItemAdapterFactoryImpl implements DescriptionItemAdapterFactory {

    private final Log log;
    private final Context context;
    private final ApiConfigManager apiConfigManager;
    private final DeviceProperties deviceProperties;
    private final DynamicListsPagingMechanismFactory dynamicListsPagingMechanismFactory;
    private final ThumbnailCacheManagerProvider thumbnailCacheManagerProvider;
    private final DownloadDescriptionItemHolder downloadDescriptionItemHolder;
    /**
     * Visitors are held as providers rather than instances, so the adapter can ask for a visitor
     * object when it needs one instead of getting a single one fixed when this factory was built.
     */
    private final Provider<DescriptionVisitor> descriptionVisitorProvider;
    /**
     * This has the same type as the provider above and no qualifier here. The two are told apart
     * only by their position in the constructor and in the adapter call, so swapping them would
     * still compile.
     */
    private final Provider<DescriptionVisitor> secondDescriptionVisitorProvider;
    private final Provider<LocalDescriptionGridVisitor> localDescriptionGridVisitorProvider;
    private final Provider<DescriptionGridVisitor> descriptionGridVisitorProvider;
    private final UploadStatusUiUpdater uploadStatusUiUpdater;
    private final ResourcesHelper resourcesHelper;
    private final BaseActivityUtils baseActivityUtils;
    private final DescriptionItemHelper descriptionItemHelper;
    private final RamDescriptionContainerHandler ramDescriptionContainerHandler;

    /**
     * Only stores each argument for later forwarding; none of the dependencies is used until
     * createAdapter runs.
     */
    @Inject
    public DescriptionItemAdapterFactoryImpl(Context context,
                                             Log log,
                                             ApiConfigManager apiConfigManager,
                                             DeviceProperties deviceProperties,
                                             DynamicListsPagingMechanismFactory dynamicListsPagingMechanismFactory,
                                             ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
                                             DownloadDescriptionItemHolder downloadDescriptionItemHolder,
                                             Provider<DescriptionVisitor> descriptionVisitorProvider,
                                             Provider<DescriptionVisitor> secondDescriptionVisitorProvider,
                                             Provider<LocalDescriptionGridVisitor> localDescriptionGridVisitorProvider,
                                             Provider<DescriptionGridVisitor> descriptionGridVisitorProvider,
                                             UploadStatusUiUpdater uploadStatusUiUpdater,
                                             ResourcesHelper resourcesHelper,
                                             BaseActivityUtils baseActivityUtils,
                                             DescriptionItemHelper descriptionItemHelper,
                                             RamDescriptionContainerHandler ramDescriptionContainerHandler) {

        this.context = context;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.deviceProperties = deviceProperties;
        this.dynamicListsPagingMechanismFactory = dynamicListsPagingMechanismFactory;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.downloadDescriptionItemHolder = downloadDescriptionItemHolder;
        this.descriptionVisitorProvider = descriptionVisitorProvider;
        this.secondDescriptionVisitorProvider = secondDescriptionVisitorProvider;
        this.localDescriptionGridVisitorProvider = localDescriptionGridVisitorProvider;
        this.descriptionGridVisitorProvider = descriptionGridVisitorProvider;
        this.uploadStatusUiUpdater = uploadStatusUiUpdater;
        this.resourcesHelper = resourcesHelper;
        this.baseActivityUtils = baseActivityUtils;
        this.descriptionItemHelper = descriptionItemHelper;
        this.ramDescriptionContainerHandler = ramDescriptionContainerHandler;
    }

    /**
     * Each call builds a new adapter. The shared collaborators come first and the per-call values
     * (activity, views, query, flags) come last, matching the positional order of the
     * DescriptionItemAdapter constructor.
     */
    @Override
    public final DescriptionItemAdapter createAdapter(PagingActivity pagingActivity, ListView listView, GridView gridView,
                                                ListQueryDto listQueryDto, boolean canManageFolders, int isFileDetailsThumb,
                                                boolean isCloudUriOriginType) {
        // The argument order differs from the field order: ramDescriptionContainerHandler sits
        // between the paging factory and the thumbnail provider. Edits must follow the adapter
        // constructor's signature. The two DescriptionVisitor providers share a type, as do the
        // two boolean flags, so a swap among them compiles without complaint. isFileDetailsThumb
        // is an int and is passed through unchanged.
        return new DescriptionItemAdapter(context,
                log,
                apiConfigManager,
                deviceProperties,
                dynamicListsPagingMechanismFactory,
                ramDescriptionContainerHandler,
                thumbnailCacheManagerProvider,
                downloadDescriptionItemHolder,
                descriptionVisitorProvider, secondDescriptionVisitorProvider, localDescriptionGridVisitorProvider,
                descriptionGridVisitorProvider,
                uploadStatusUiUpdater, resourcesHelper, baseActivityUtils, descriptionItemHelper,
                pagingActivity,
                listView,
                gridView, listQueryDto, canManageFolders, isFileDetailsThumb, isCloudUriOriginType);
    }
}

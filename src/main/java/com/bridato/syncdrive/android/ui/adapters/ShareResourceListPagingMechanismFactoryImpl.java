/*
 * Creates paging mechanisms that fill a PagingAdapter with share resource items. It mirrors the
 * share list factory: services injected once into this singleton are combined on each create call
 * with the caller's activity, adapter, query and start flag. Both endpoint providers, for shares
 * and for share resources, are forwarded unresolved, and the resulting CursorListPagingMechanism
 * is new each time.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Factory class for creating {@link CursorListPagingMechanism}s for share resources.
 */
@Singleton
public class ShareResourceListPagingMechanismFactoryImpl
        implements ShareResourceListPagingMechanismFactory {

    /**
     * Each service field is assigned once by the constructor and passed by reference into every
     * mechanism created, so all those mechanisms work against the same service instances.
     */
    private final Log log;
    private final Storage storage;
    private final AuthenticationStorage authenticationStorage;
    private final DownloadDescriptionItemHolder downloadItemHolder;
    private final DataStorage dataStorage;
    /**
     * The offline mode manager goes to the mechanism with the other services; this factory makes
     * no decision based on it.
     */
    private final OfflineModeManager offlineModeManager;
    private final PageCountHelper pageCountHelper;
    private final DialogFactory dialogFactory;
    private final ToastFactory toastFactory;
    private final WarningFactory warningFactory;
    private final BaseActivityUtils baseActivityUtils;
    private final ActivityRuntimeState activityRuntimeState;
    /**
     * The endpoint providers are stored, not resolved; get is never called in this class.
     */
    private final Provider<ShareDataEndPointImpl> shareDataEndPointProvider;
    private final Provider<ShareResourceDataEndPointImpl> shareResourceDataEndPointProvider;
    private final QueryLogicHelper queryLogicHelper;

    /**
     * Called by the injector with the same parameter list as the share list factory; values are
     * stored without checks.
     */
    @Inject
    public ShareResourceListPagingMechanismFactoryImpl(Log log, Storage storage,
            AuthenticationStorage authenticationStorage,
            Provider<ShareDataEndPointImpl> shareDataEndPointProvider,
            Provider<ShareResourceDataEndPointImpl> shareResourceDataEndPointProvider,
            DownloadDescriptionItemHolder downloadItemHolder, DataStorage dataStorage,
            OfflineModeManager offlineModeManager, PageCountHelper pageCountHelper,
            DialogFactory dialogFactory, ToastFactory toastFactory,
            WarningFactory warningFactory, BaseActivityUtils baseActivityUtils,
            ActivityRuntimeState activityRuntimeState, QueryLogicHelper queryLogicHelper) {

        this.log = log;
        this.storage = storage;
        this.authenticationStorage = authenticationStorage;
        this.downloadItemHolder = downloadItemHolder;
        this.dataStorage = dataStorage;
        this.offlineModeManager = offlineModeManager;
        this.pageCountHelper = pageCountHelper;
        this.dialogFactory = dialogFactory;
        this.toastFactory = toastFactory;
        this.warningFactory = warningFactory;
        this.baseActivityUtils = baseActivityUtils;
        this.activityRuntimeState = activityRuntimeState;
        this.shareDataEndPointProvider = shareDataEndPointProvider;
        this.shareResourceDataEndPointProvider = shareResourceDataEndPointProvider;
        this.queryLogicHelper = queryLogicHelper;
    }

    /**
     * The type parameter is ShareResourceDescriptionItem, and the generic signature enforces at
     * compile time that the pagingAdapter passed in holds that item type.
     */
    @Override
    public final CursorListPagingMechanism<ShareResourceDescriptionItem> create(
            PagingActivity pagingActivity,
            PagingAdapter<ShareResourceDescriptionItem> pagingAdapter, ListQueryDto query,
            boolean shouldStartFirstPage, boolean isGallery) {

        // Argument order is positional and matches the share list factory exactly. It runs through
        // the services, both endpoint providers, the feedback factories, runtime state, offline
        // manager and dialog factory. Then come the caller's activity, adapter, query and
        // shouldStartFirstPage, the page-count and query helpers, and the constant false. Only the
        // generic item type differs, so a signature change to CursorListPagingMechanism must be
        // applied to both factories together.
        return new CursorListPagingMechanism<ShareResourceDescriptionItem>(log, storage,
                authenticationStorage, shareDataEndPointProvider, shareResourceDataEndPointProvider,
                toastFactory, warningFactory, baseActivityUtils, activityRuntimeState,
                offlineModeManager, dialogFactory, pagingActivity, pagingAdapter,
                query, shouldStartFirstPage, pageCountHelper, queryLogicHelper, false);
    }
}

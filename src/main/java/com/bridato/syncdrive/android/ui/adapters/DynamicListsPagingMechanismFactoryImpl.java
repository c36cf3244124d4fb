/*
 * Creates DynamicListsPagingMechanism objects for paging screens. It combines collaborators
 * injected once into this singleton with the activity, adapter, query and flags passed on each
 * call. The constructor only stores dependencies. createDynamicListsPagingMechanism hands the
 * stored objects and the call's arguments to a new mechanism, so each call yields a separate
 * mechanism while storage, configuration and dialog helpers are shared among them. The data end
 * points are kept as providers, so each mechanism receives a source of end points rather than one
 * instance chosen here.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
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
 * One instance is shared through the injector, so every mechanism it creates receives the same
 * storage, configuration and UI helper objects.
 */
@Singleton
public class DynamicListsPagingMechanismFactoryImpl implements DynamicListsPagingMechanismFactory {

    private final Log log;
    private final Storage storage;
    private final ApiConfigManager apiConfigManager;
    private final AuthenticationStorage authenticationStorage;
    /**
     * Holding providers rather than instances lets each mechanism obtain its local and remote end
     * points itself, when it needs them.
     */
    private final Provider<LocalDataEndPoint> localDataEndPointProvider;
    private final Provider<RemoteDataEndPoint> remoteDataEndPointProvider;
    private final DownloadDescriptionItemHolder downloadDescriptionItemHolder;
    private final DataStorage dataStorage;
    private final DeviceProperties deviceProperties;
    private final OfflineModeManager offlineModeManager;
    private final PageCountHelper pageCountHelper;
    private final DialogFactory dialogFactory;
    private final ToastFactory toastFactory;
    private final WarningFactory warningFactory;
    private final BaseActivityUtils baseActivityUtils;
    private final RamDescriptionContainerHandler ramDescriptionContainerHandler;
    private final ActivityRuntimeState activityRuntimeState;

    /**
     * Only assigns fields and calls nothing, so constructing the factory has no side effects and
     * no ordering requirement relative to other singletons.
     */
    @Inject
    public DynamicListsPagingMechanismFactoryImpl(Log log,
                                                  Storage storage,
                                                  ApiConfigManager apiConfigManager,
                                                  AuthenticationStorage authenticationStorage,
                                                  Provider<LocalDataEndPoint> localDataEndPointProvider,
                                                  Provider<RemoteDataEndPoint> remoteDataEndPointProvider,
                                                  DownloadDescriptionItemHolder downloadDescriptionItemHolder,
                                                  DataStorage dataStorage,
                                                  DeviceProperties deviceProperties,
                                                  OfflineModeManager offlineModeManager,
                                                  PageCountHelper pageCountHelper,
                                                  DialogFactory dialogFactory,
                                                  ToastFactory toastFactory,
                                                  WarningFactory warningFactory,
                                                  BaseActivityUtils baseActivityUtils,
                                                  RamDescriptionContainerHandler ramDescriptionContainerHandler,
                                                  ActivityRuntimeState activityRuntimeState) {
        this.log = log;
        this.storage = storage;
        this.apiConfigManager = apiConfigManager;

        this.authenticationStorage = authenticationStorage;

        this.localDataEndPointProvider = localDataEndPointProvider;
        this.remoteDataEndPointProvider = remoteDataEndPointProvider;
        this.downloadDescriptionItemHolder = downloadDescriptionItemHolder;
        this.dataStorage = dataStorage;
        this.deviceProperties = deviceProperties;
        this.offlineModeManager = offlineModeManager;
        this.pageCountHelper = pageCountHelper;
        this.dialogFactory = dialogFactory;
        this.toastFactory = toastFactory;
        this.warningFactory = warningFactory;
        this.baseActivityUtils = baseActivityUtils;
        this.ramDescriptionContainerHandler = ramDescriptionContainerHandler;
        this.activityRuntimeState = activityRuntimeState;
    }

    /**
     * The parameter names differ from the interface's. Java binds arguments by position, so the
     * fourth, fifth and sixth arguments carry whatever callers pass for isLocalRequired,
     * waitForReconnection and versionEnabled, whatever they are called here.
     */
    @Override
    public final DynamicListsPagingMechanism createDynamicListsPagingMechanism(PagingActivity pagingActivity,
                                                                         PagingAdapter<DescriptionItem> descriptionItemAdapter,
                                                                         ListQueryDto listQueryDto,
                                                                         boolean isLocalSyncOnlyEnabled, boolean waitForNoWifiOk,
                                                                         boolean cloudURIIsEnabled) {

        // The constructor call is positional. apiConfigManager comes before storage here, although
        // the fields list them the other way round. ramDescriptionContainerHandler follows the
        // query. isLocalSyncOnlyEnabled and cloudURIIsEnabled are both boolean and go last in that
        // order, so reordering them would compile but change behaviour.
        return new DynamicListsPagingMechanism(log, apiConfigManager, storage, authenticationStorage,
                localDataEndPointProvider,
                remoteDataEndPointProvider,
                dataStorage,
                deviceProperties,
                offlineModeManager,
                pageCountHelper,
                dialogFactory,
                toastFactory, warningFactory, baseActivityUtils, activityRuntimeState,
                pagingActivity,
                descriptionItemAdapter, listQueryDto, ramDescriptionContainerHandler,
                isLocalSyncOnlyEnabled, cloudURIIsEnabled);
    }
}

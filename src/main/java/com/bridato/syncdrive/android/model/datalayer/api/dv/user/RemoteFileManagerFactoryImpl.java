/*
 * Builds a new RemoteFileManagerImpl on every call, passing it the shared injected services, the
 * caller's transport callback and the share flag. Three dependencies are resolved from their
 * providers at creation time: the connection client, the HTTP request and the repository manager.
 * Each manager therefore gets whatever instance those bindings yield at that moment. The usage
 * manager, by contrast, is passed on as a provider, and only the manager itself resolves it, if at
 * all. The factory keeps no per-manager state, so calls do not affect one another.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import android.content.Context;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ServiceUnavailableHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.transport.http.ConnectionClient;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvErrorsParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvJobParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Builds a RemoteFileManagerImpl per caller, bound to the caller's transport callback. The share
 * flag turns on the capture dates in the file-create metadata.
 */
public class RemoteFileManagerFactoryImpl implements RemoteFileManagerFactory {

    private final Context context;
    private final Log log;
    private final ApiConfigManager apiConfigManager;
    private final AuthenticationManager authenticationManager;
    private final DataStorage dataStorage;
    /**
     * Kept as a provider and handed over unresolved, so the factory itself never asks for a
     * UsageManager.
     */
    private final Provider<UsageManager> usageManagerProvider;
    private final ServiceUnavailableHandler serviceUnavailableHandler;
    /**
     * Passed on as a factory, not as a built ContentManager, so this class creates no content
     * manager of its own.
     */
    private final ContentManagerFactory contentManagerFactory;
    private final Provider<ConnectionClient> connectionClient;
    /**
     * The converter, the parser factories and the stream factories are shared by every manager
     * built here rather than made per manager.
     */
    private final Converter converter;
    private final XmlFileParserFactory xmlFileParserFactory;
    private final XmlDvErrorsParserFactory xmlDvErrorsParserFactory;
    /**
     * Like connectionClient, resolved through get() for each manager. With an unscoped binding,
     * every manager gets its own request object.
     */
    private final Provider<HttpRequest> httpRequest;
    private final WifiStatusProvider wifiStatusProvider;
    private final CustomFileInputStreamFactory fileInputStreamFactory;
    private final FileOutputStreamFactory fileOutputStreamFactory;
    private final Security security;
    private final Client client;
    private final DateHelper dateHelper;
    private final ShareStateManager shareStateManager;
    private final XmlDvJobParserFactory xmlDvJobParserFactory;
    /**
     * Bound to the "non-sync" named RepositoryManager binding and resolved once per file manager
     * created.
     */
    private final Provider<RepositoryManager> repositoryManager;
    private final PreferencesEndPoint preferencesEndPoint;
    private final ShareUnsyncHandler shareUnsyncHandler;

    /**
     * Stores every argument as given, with no checks or calls, so constructing the factory causes
     * no side effects on the injected services.
     */
    @Inject
    public RemoteFileManagerFactoryImpl(Context context, Log log, ApiConfigManager apiConfigManager,
            AuthenticationManager authenticationManager, DataStorage dataStorage,
            Provider<UsageManager> usageManagerProvider, ServiceUnavailableHandler serviceUnavailableHandler,
            ContentManagerFactory contentManagerFactory, Provider<ConnectionClient> connectionClient,
            Converter converter, XmlFileParserFactory xmlFileParserFactory,
            XmlDvErrorsParserFactory xmlDvErrorsParserFactory, Provider<HttpRequest> httpRequest,
            WifiStatusProvider wifiStatusProvider, CustomFileInputStreamFactory fileInputStreamFactory,
            FileOutputStreamFactory fileOutputStreamFactory, Security security, Client client,
            DateHelper dateHelper, ShareStateManager shareStateManager, XmlDvJobParserFactory xmlDvJobParserFactory,
            @Named("non-sync") Provider<RepositoryManager> repositoryManager, PreferencesEndPoint preferencesEndPoint,
            ShareUnsyncHandler shareUnsyncHandler) {
        this.context = context;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.dataStorage = dataStorage;
        this.usageManagerProvider = usageManagerProvider;
        this.serviceUnavailableHandler = serviceUnavailableHandler;
        this.contentManagerFactory = contentManagerFactory;
        this.connectionClient = connectionClient;
        this.converter = converter;
        this.xmlFileParserFactory = xmlFileParserFactory;
        this.xmlDvErrorsParserFactory = xmlDvErrorsParserFactory;
        this.httpRequest = httpRequest;
        this.wifiStatusProvider = wifiStatusProvider;
        this.fileInputStreamFactory = fileInputStreamFactory;
        this.fileOutputStreamFactory = fileOutputStreamFactory;
        this.security = security;
        this.client = client;
        this.dateHelper = dateHelper;
        this.shareStateManager = shareStateManager;
        this.xmlDvJobParserFactory = xmlDvJobParserFactory;
        this.repositoryManager = repositoryManager;
        this.preferencesEndPoint = preferencesEndPoint;
        this.shareUnsyncHandler = shareUnsyncHandler;
    }

    /**
     * Each call yields an independent manager even for the same callback, so two calls with one
     * callback produce two managers that both report to it.
     */
    @Override
    public final RemoteFileManager createRemoteFileManager(TransportCallback callback, boolean share) {
        // The arguments are positional and must match RemoteFileManagerImpl's constructor.
        // callback sits between dateHelper and shareStateManager, and share sits between the job
        // parser factory and the repository manager, so any change to that constructor's order
        // means reordering this list.
        return new RemoteFileManagerImpl(context, log, apiConfigManager, authenticationManager, dataStorage,
                usageManagerProvider, serviceUnavailableHandler, contentManagerFactory, connectionClient.get(),
                converter, xmlFileParserFactory, xmlDvErrorsParserFactory, httpRequest.get(), wifiStatusProvider,
                fileInputStreamFactory, fileOutputStreamFactory, security, client, dateHelper, callback,
                shareStateManager, xmlDvJobParserFactory, share, repositoryManager.get(), preferencesEndPoint,
                shareUnsyncHandler);
    }
}

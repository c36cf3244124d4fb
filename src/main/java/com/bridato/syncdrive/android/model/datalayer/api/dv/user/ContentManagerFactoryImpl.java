/*
 * Creates a new ContentManagerImpl for each transfer, giving every manager the same injected
 * services and the transfer's own callback. Only the connection client and the HTTP request come
 * from providers, which are resolved again on each call. A manager therefore shares those two
 * objects with earlier managers only if their bindings are scoped as singletons.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import android.content.Context;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ContentManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ServiceUnavailableHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.transport.http.ConnectionClient;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlContentParserFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Dependencies are injected once; each call to createContentManager builds a new manager, so
 * managers are not reused between transfers.
 */
public class ContentManagerFactoryImpl implements ContentManagerFactory {

    private final Context context;
    private final Log log;
    private final ApiConfigManager apiConfig;
    private final AuthenticationManager authManager;
    /**
     * Held as providers rather than instances, so createContentManager can ask for one per
     * manager.
     */
    private final Provider<ConnectionClient> connectionClient;
    private final HttpRequestDataFactory requestDataFactory;
    private final XmlContentParserFactory parserFactory;
    private final Provider<HttpRequest> httpRequest;
    private final Security security;
    private final ConnectivityState connectivityState;
    private final ServiceUnavailableHandler unavailableHandler;

    @Inject
    public ContentManagerFactoryImpl(Context context, Log log, ApiConfigManager apiConfig,
            AuthenticationManager authManager, Provider<ConnectionClient> connectionClient,
            HttpRequestDataFactory requestDataFactory, XmlContentParserFactory parserFactory,
            Provider<HttpRequest> httpRequest, Security security, ConnectivityState connectivityState,
            ServiceUnavailableHandler unavailableHandler) {
        this.context = context;
        this.log = log;
        this.apiConfig = apiConfig;
        this.authManager = authManager;
        this.connectionClient = connectionClient;
        this.requestDataFactory = requestDataFactory;
        this.parserFactory = parserFactory;
        this.httpRequest = httpRequest;
        this.security = security;
        this.connectivityState = connectivityState;
        this.unavailableHandler = unavailableHandler;
    }

    /**
     * The callback may be null, as the interface allows, and is passed on unchanged; the arguments
     * follow the order of ContentManagerImpl's constructor, which takes the callback last.
     */
    @Override
    public final ContentManager createContentManager(TransportCallback callback) {
        return new ContentManagerImpl(context, log, apiConfig, authManager, connectionClient.get(),
                requestDataFactory, parserFactory, httpRequest.get(), security, connectivityState,
                unavailableHandler, callback);
    }
}

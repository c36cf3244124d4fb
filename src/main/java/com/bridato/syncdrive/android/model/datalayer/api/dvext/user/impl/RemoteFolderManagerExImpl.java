/*
 * Fetches one folder listing from the extended server with an HTTP GET and turns the XML reply
 * into a FolderNode. getFolderNodeEx refreshes the auth token, builds the URL from config values
 * and the user uid, then adds headers and query parameters from the item query and the parameter
 * object before sending. The repository manager is obtained through its Provider only when the
 * query names no repository. A 401 or 403 while a token is present sends a rebuilt request one
 * more time. Every pass closes its response stream in the finally block, whichever way the pass
 * ends.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParser;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParserFactory;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.xmlpull.v1.XmlPullParserException;

public class RemoteFolderManagerExImpl implements RemoteFolderManagerEx {
    private final ApiConfigManager configManager;
    /**
     * Named "non-sync" provider; get() is called on each pass that needs the full repository list,
     * and never when the query carries a repository name.
     */
    private final Provider<RepositoryManager> repositoryManagerProvider;

    private final Log logger;

    private final HttpRequestDataFactory requestDataFactory;
    private final XmlFolderParserFactory folderParserFactory;

    private final AuthenticationManager authManager;
    private final HttpRequest httpRequest;

    @Inject
    public RemoteFolderManagerExImpl(ApiConfigManager configManager, AuthenticationManager authManager,
            @Named("non-sync") Provider<RepositoryManager> repositoryManagerProvider, Log logger,
            HttpRequestDataFactory requestDataFactory, XmlFolderParserFactory folderParserFactory,
            HttpRequest httpRequest) {
        this.configManager = configManager;
        this.authManager = authManager;
        this.repositoryManagerProvider = repositoryManagerProvider;
        this.logger = logger;
        this.requestDataFactory = requestDataFactory;
        this.folderParserFactory = folderParserFactory;
        this.httpRequest = httpRequest;
    }

    @Override
    public final FolderNode getFolderNodeEx(ItemRepositoryQuery itemQuery, FolderDetailQueryParameters param)
            throws ModelException {
        // The refresh happens once, before the loop, so the second pass after a 401/403 does not
        // refresh the token again.
        authManager.refreshAuthTokenIfNeeded();
        // a 401/403 with a valid auth token is retried once
        for (int i = 0; i < 2; i++) {
            HttpResponseData response = null;
            // A new request object is built on every pass, so headers and parameters added on the
            // first pass are not carried into the retry.
            HttpRequestData httpRequestData = requestDataFactory
                    .create(configManager.getDvExtServerUrl() + configManager.getUserPath() + authManager.getUserUid()
                            + configManager.getFolderPath());
            httpRequestData.addElement(configManager.getAcceptHeader(), configManager.getDv110Mime());
            // The transformation header is sent only for a non-null, non-empty value.
            if (param.getHeaderXTrans() != null && param.getHeaderXTrans().length() > 0) {
                httpRequestData.addElement("X-Vault-Response-Transformation", param.getHeaderXTrans());
            }
            if (itemQuery.getRepoName() != null && !itemQuery.getRepoName().equals("")) {
                // "%3A" is the URL-encoded colon, so repository "photos" becomes the path value
                // "photos%3A/".
                String repoDir = itemQuery.getRepoName() + "%3A/";
                httpRequestData.addParameter(configManager.getRepositoryPathParam(), repoDir);
            } else {
                ArrayList<RepositoryItem> repoItems = repositoryManagerProvider.get().getRepositoryItems();
                // A null list ends the call with a 404 ModelException; an empty list adds no
                // repository parameter and the request is still sent.
                if (repoItems == null) {
                    throw new ModelException(HttpURLConnection.HTTP_NOT_FOUND);
                } else {
                    // Each repository adds the same parameter name again, one value per
                    // repository.
                    for (RepositoryItem repositoryItem : repoItems) {
                        String repoDir = repositoryItem.getName() + "%3A/";
                        httpRequestData.addParameter(configManager.getRepositoryPathParam(), repoDir);
                    }
                }
            }
            if (param.getVersionUid() != null && param.getVersionUid().length() > 0) {
                httpRequestData.addParameter(configManager.getVersionUidParam(), param.getVersionUid());
            }
            httpRequestData.addBooleanParameter(configManager.getShowDeletedParam(), param.isShowDeleted());
            if (param.getSort() != null) {
                String v4Name = param.getSort().getField();
                // A comma at index 0 is not treated as a multi-field sort. The sort type must hold
                // at least as many comma-separated entries as the field. For example, field
                // "name,size" with type "asc,desc" builds "name+asc,size+desc," and then drops the
                // trailing comma.
                if (v4Name.indexOf(",") > 0) {
                    String[] v4Names = v4Name.split(",");
                    String[] v4Order = param.getSort().getSortType().split(",");
                    StringBuilder sb = new StringBuilder();
                    int orderIndex = 0;
                    for (String aV4Name : v4Names) {
                        sb.append(aV4Name);
                        sb.append("+");
                        sb.append(v4Order[orderIndex]);
                        sb.append(",");
                        orderIndex++;
                    }
                    String cString = sb.toString();
                    v4Name = cString.substring(0, cString.lastIndexOf(","));
                    httpRequestData.addParameter(configManager.getSortParam(), v4Name);
                } else {
                    // A single field is sent as field+type, for example "name+asc".
                    httpRequestData.addParameter(configManager.getSortParam(),
                            param.getSort().getField() + "+" + param.getSort().getSortType());
                }
            }
            httpRequestData.addIntegerParameter(configManager.getStartParam(), param.getPage());
            httpRequestData.addIntegerParameter(configManager.getCountParam(), param.getCount());
            try {

                // Cancellation is checked before the network call, so a cancelled caller sends no
                // request.
                if (param.getCallback() != null && param.getCallback().isCancelled()) {
                    logger.debug("RemoteFolderManagerExImpl", "[get] callback has been cancelled so break the process");
                    throw new ModelException("err_callback_cancelled");
                }
                response = httpRequest.executeGet(httpRequestData);
                // getPriority carries the HTTP status code that is compared here.
                if (response.getPriority() == HttpURLConnection.HTTP_FORBIDDEN
                        || response.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // With no token, a retry cannot help, so the call fails with err_cannot_login
                    // instead of looping.
                    if (authManager.getAuthToken() == null) {

                        logger.debug("RemoteFolderManagerExImpl", "interactive auth shown: throw exception");

                        throw new ModelException("err_cannot_login");
                    }
                    // The continue passes through the finally block, which closes this response
                    // before the next pass.
                    continue;
                }
                if (response.getPriority() != HttpURLConnection.HTTP_OK) {
                    throw new ModelException(response.getPriority());
                }
                FolderNode folderNode;
                // Checked again after the response arrives, so a cancel made during the request
                // skips parsing; the stream is still closed in finally.
                if (param.getCallback() != null && param.getCallback().isCancelled()) {
                    logger.debug("RemoteFolderManagerExImpl", "[get] callback has been cancelled so break the process");
                    throw new ModelException("err_callback_cancelled");
                }
                XmlFolderParser parser = folderParserFactory.createParser(response.getStream());
                folderNode = parser.parseFolder();
                // The total count is read from the parser class through a static call, not from
                // this parser instance, after parseFolder has run.
                folderNode.setItemCount(XmlFolderParser.getTotalCount());

                return folderNode;
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            } finally {
                httpRequest.closeResponseStream(response);
            }
        }
        // Reached only when both passes got 401 or 403 with a token present; the caller then
        // receives null.
        return null;
    }
}

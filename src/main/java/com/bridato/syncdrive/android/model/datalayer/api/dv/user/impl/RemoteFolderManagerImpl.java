/*
 * Sends folder reads and deletes for a DV repository, building the folder URL from
 * ApiConfigManager paths and the signed-in user's uid. Both public methods refresh the token first
 * and then make at most two attempts: a 401 or 403 starts the next attempt, and any other outcome
 * ends the method. When both attempts are refused, getFolderNode returns null, while deleteFolder
 * throws err_cannot_login. The injected HttpRequest is shared by both methods, and each attempt's
 * response is closed before the next attempt or the return.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParser;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParserFactory;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads and deletes folders of a DV repository over HTTP. A 401/403 is retried once after the
 * auth token is renewed.
 */
public class RemoteFolderManagerImpl implements RemoteFolderManager {

    private static final String TAG = "RemoteFolderManagerImpl";

    private final ApiConfigManager configManager;
    private final AuthenticationManager authManager;
    private final Log log;
    private final HttpRequestDataFactory requestDataFactory;
    private final XmlFolderParserFactory folderParserFactory;
    private final HttpRequest httpRequest;

    @Inject
    public RemoteFolderManagerImpl(ApiConfigManager configManager, AuthenticationManager authManager, Log log,
            HttpRequestDataFactory requestDataFactory, XmlFolderParserFactory folderParserFactory,
            HttpRequest httpRequest) {
        this.configManager = configManager;
        this.authManager = authManager;
        this.log = log;
        this.requestDataFactory = requestDataFactory;
        this.folderParserFactory = folderParserFactory;
        this.httpRequest = httpRequest;
    }

    /**
     * Adds the repository segment only for a non-empty name. With a repository named r, the URL is
     * the server, user path, uid, repository path, r, then the folder path. With a null or empty
     * name, the two repository parts are left out.
     */
    private String folderUrl(ItemRepositoryQuery repository) {
        StringBuilder url = new StringBuilder(configManager.getDvServerUrl()).append(configManager.getUserPath())
                .append(authManager.getUserUid());
        if (repository != null && repository.getRepoName() != null && repository.getRepoName().length() > 0) {
            url.append(configManager.getRepositoryPath()).append(repository.getRepoName());
        }
        return url.append(configManager.getFolderPath()).toString();
    }

    @Override
    public final FolderNode getFolderNode(ItemRepositoryQuery repository, FolderDetailQueryParameters fileQuery)
            throws ModelException {
        authManager.refreshAuthTokenIfNeeded();
        // At most two passes; the second runs only when the first got a 401 or 403.
        for (int i = 0; i < 2; i++) {
            HttpRequestData request = requestDataFactory.create(folderUrl(repository));
            request.addElement(configManager.getAcceptHeader(), configManager.getDv111Mime());
            // An empty transformation value is treated like none, so no header is sent.
            if (fileQuery.getHeaderXTrans() != null && fileQuery.getHeaderXTrans().length() > 0) {
                request.addElement("X-Vault-Response-Transformation", fileQuery.getHeaderXTrans());
            }
            if (fileQuery.getListOfBranches() != null) {
                // Each branch adds its own path parameter, so a query with three branches sends
                // the path parameter three times.
                for (Path path : fileQuery.getListOfBranches()) {
                    request.addParameter(configManager.getPathParam(), path.getFilePath());
                }
            }
            request.addBooleanParameter(configManager.getShowDeletedParam(), fileQuery.isShowDeleted());
            if (fileQuery.getSort() != null && fileQuery.getSort().getField() != null) {
                // Sent as the field, a plus sign, then the sort type: a field name with type asc
                // gives name+asc. A sort without a field is left out.
                request.addParameter(configManager.getSortParam(),
                        fileQuery.getSort().getField() + "+" + fileQuery.getSort().getSortType());
            }
            if (fileQuery.getPage() != null) {
                request.addIntegerParameter(configManager.getStartParam(), fileQuery.getPage());
            }
            if (fileQuery.getCount() != null) {
                request.addIntegerParameter(configManager.getCountParam(), fileQuery.getCount());
            }
            HttpResponseData response = null;
            try {
                // Checked before each request, including the retry, so a cancellation after the
                // first refusal stops the second attempt. This ModelException is not caught below
                // and passes straight out.
                if (fileQuery.getCallback() != null && fileQuery.getCallback().isCancelled()) {
                    throw new ModelException("err_callback_cancelled");
                }
                response = httpRequest.executeGet(request);
                // The value from getPriority is used as the HTTP status code of the response.
                int status = response.getPriority();
                if (status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A null token after a refusal ends the method at once with err_cannot_login.
                    // Otherwise continue moves to the next pass, after the finally block has
                    // closed this response.
                    if (authManager.getAuthToken() == null) {
                        throw new ModelException("err_cannot_login");
                    }
                    continue;
                }
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new ModelException("err_filenotfound");
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new ModelException(status);
                }
                FolderNode folderNode = folderParserFactory.createParser(response.getStream()).parseFolder();
                // The total is read from a static of XmlFolderParser rather than from the parsed
                // node, so this step has to follow parseFolder.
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
        log.debug(TAG, "getFolderNode: authorization failed twice");
        return null;
    }

    @Override
    public final void deleteFolder(ItemRepositoryQuery folderPathQuery, DeleteQueryParameters folderParams)
            throws ModelException {
        authManager.refreshAuthTokenIfNeeded();
        for (int i = 0; i < 2; i++) {
            HttpRequestData request = requestDataFactory.create(folderUrl(folderPathQuery));
            request.addElement(configManager.getAcceptHeader(), configManager.getDv111Mime());
            if (folderParams.getListOfBranches() != null) {
                for (Path path : folderParams.getListOfBranches()) {
                    request.addParameter(configManager.getPathParam(), path.getFilePath());
                }
            }
            request.addBooleanParameter(configManager.getPurgeParam(), folderParams.isPurge());
            HttpResponseData response = null;
            try {
                response = httpRequest.executeDelete(request);
                int status = response.getPriority();
                if (status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // On a refusal, deleteFolder calls getAuthToken and retries without checking
                    // the token, unlike getFolderNode, which gives up early on a null token.
                    authManager.getAuthToken();
                    continue;
                }
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new ModelException("err_filenotfound");
                }
                // Both 200 and 204 count as success. Any status other than 401, 403 and 404
                // becomes err_generic, without the status code that getFolderNode passes on.
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NO_CONTENT) {
                    throw new ModelException("err_generic");
                }
                return;
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } finally {
                httpRequest.closeResponseStream(response);
            }
        }
        log.debug(TAG, "deleteFolder: authorization failed twice");
        // Reached only when both passes were refused with a 401 or 403.
        throw new ModelException("err_cannot_login");
    }
}

/*
 * Uploads local files to a remote file store, and also fetches file details, downloads content and
 * deletes files through the same per-user URLs. An upload first sends the file's bytes, either
 * whole or as numbered chunks that each return a content token. A metadata XML file is then posted
 * that names the file and lists those tokens, and the returned file nodes come back to the caller.
 * Large files can be split across a thread pool whose workers share an UploadStatus chunk-state
 * array, a token store and a result monitor with the feeding loop. queryFileNodes must run before
 * listFilesByStatus, because it stores the request item, repository query, parent id and content
 * hash that the later upload and metadata steps read.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManagerFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItemMetadata;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Job;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.transport.http.ConnectionClient;
import com.bridato.syncdrive.android.model.transport.http.HttpElement;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvErrorsParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvJobParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileOutputStream;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Besides serving callers, the class is itself a TransportCallback: it passes itself to the chunk
 * thread factory, and its callback methods relay events to the injected callback while holding
 * that callback's lock.
 */
public class RemoteFileManagerImpl
        implements Constants, RemoteFileManager, TransportCallback {

    private static final String TAG = "datalayer.api.dv.user.impl.RemoteFileManagerImpl";

    // chunk states kept in UploadStatus.chunkStatus
    private static final int CHUNK_STATE_NEW = 0;

    private static final int CHUNK_STATE_PENDING = 1;

    private static final int CHUNK_STATE_DONE = 3;

    /**
     * Caps each wait on resultMonitor, so the feeding loop re-checks chunk states, cancel, pause
     * and worker errors at least every 5000 ms even if no worker notifies it.
     */
    private static final int MAX_TIME_TO_WAIT_FOR_RESULT_MS = 5000;

    private final ApiConfigManager apiConfigManager;

    private final Log log;

    private final AuthenticationManager authenticationManager;

    private final RepositoryManager repositoryManager;

    private final DataStorage dataStorage;

    /**
     * Keeps the last ETag and Last-Modified values read by getFileContentInfo; they persist across
     * calls and are copied into the caller's cache info after each successful download.
     */
    String etag = "";

    String lastModified = "";

    /**
     * Receives status, chunk and progress events; onStatus, onChunk, onAbort and onProgress
     * forward to it while holding its own lock.
     */
    private TransportCallback transportCallback = null;

    /**
     * Set only while uploadSingleThread sends chunks and cleared in its finally block, so pause,
     * resume and close reach the content manager only during that window.
     */
    private ContentManager contentManager = null;

    private final Context context;

    private final Provider<UsageManager> usageManagerProvider;

    private final ServiceUnavailableHandler serviceUnavailableHandler;

    private final ContentManagerFactory contentManagerFactory;

    private final ConnectionClient connectionClient;

    private final Converter converter;

    private final XmlFileParserFactory xmlFileParserFactory;

    private final XmlDvErrorsParserFactory xmlDvErrorsParserFactory;

    private final HttpRequest httpRequest;

    private final WifiStatusProvider wifiStatusProvider;

    private final CustomFileInputStreamFactory fileInputStreamFactory;

    private final FileOutputStreamFactory fileOutputStreamFactory;

    private final Security security;

    private final Client client;

    private final DateHelper dateHelper;

    private final ShareStateManager shareStateManager;

    private final XmlDvJobParserFactory xmlDvJobParserFactory;

    private final boolean includeCaptureDates;

    private final PreferencesEndPoint preferencesEndPoint;

    private final ShareUnsyncHandler shareUnsyncHandler;

    /**
     * Stored by queryFileNodes; its name is used as the local path of the file to upload by both
     * upload paths and by the finalize step.
     */
    private FileRequestItem requestItem;

    private ItemRepositoryQuery repositoryQuery;

    private String parentId = null;

    private String contentHash = null;

    /**
     * Decides how the metadata is built: when true the checksum is computed from the file and the
     * content tokens are listed; when false the given content hash and parent id are used instead.
     */
    private boolean newUpload = true;

    /**
     * Shared with the chunk workers; holds chunk states, tokens, byte counts, chunk sizes and the
     * cancel, pause and fatal-error flags for the current upload.
     */
    private RemoteFileManagerImpl$UploadStatus uploadStatus = null;

    /**
     * Lock object the feeding loop waits on while the pool is full or the last chunks are still
     * uploading; it is handed to every chunk runnable.
     */
    private final Object resultMonitor = new Object();

    /**
     * Created fresh for each multi-threaded upload and set back to null by shutdownExecutor, so
     * pause, resume and close act on the pool only while an upload runs.
     */
    private RemoteFileManagerImpl$UploadChunkPoolExecutor chunkExecutor = null;

    @Inject
	public RemoteFileManagerImpl(Context context,
                                 Log log,
                                 ApiConfigManager apiConfigManager,
                                 AuthenticationManager authenticationManager,
                                 DataStorage dataStorage,
                                 Provider<UsageManager> usageManagerProvider,
                                 ServiceUnavailableHandler serviceUnavailableHandler,
                                 ContentManagerFactory contentManagerFactory,
                                 ConnectionClient connectionClient,
                                 Converter converter,
                                 XmlFileParserFactory xmlFileParserFactory,
                                 XmlDvErrorsParserFactory xmlDvErrorsParserFactory,
                                 HttpRequest httpRequest,
                                 WifiStatusProvider wifiStatusProvider,
                                 CustomFileInputStreamFactory fileInputStreamFactory,
                                 FileOutputStreamFactory fileOutputStreamFactory,
                                 Security security,
                                 Client client,
                                 DateHelper dateHelper,
                                 TransportCallback transportCallback,
                                 ShareStateManager shareStateManager,
                                 XmlDvJobParserFactory xmlDvJobParserFactory,
                                 boolean includeCaptureDates,
                                 RepositoryManager repositoryManager,
                                 PreferencesEndPoint preferencesEndPoint,
                                 ShareUnsyncHandler shareUnsyncHandler) {
        // The constructor only stores its dependencies; no request, file or thread work starts
        // until one of the public methods is called.
        super();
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
        this.transportCallback = transportCallback;
        this.shareStateManager = shareStateManager;
        this.xmlDvJobParserFactory = xmlDvJobParserFactory;
        this.includeCaptureDates = includeCaptureDates;
        this.repositoryManager = repositoryManager;
        this.preferencesEndPoint = preferencesEndPoint;
        this.shareUnsyncHandler = shareUnsyncHandler;
    }

    /**
     * Creates the file, moving on to the next numbered upload folder whenever the current one is full.
     * <h3>Throws:</h3> "err_cancel_queue" when the folder index could not be advanced often enough
     */
    private List<FileNode> createWithFolderRetry(final FileRequestItemMetadata file)
            throws ModelException {
        // Each attempt re-reads the stored folder index, so a folder-full failure moves the next
        // attempt to the next numbered folder. After getMaxFolderAttempts() attempts the whole queue is
        // cancelled.
        for (int i = 0; i < apiConfigManager.getMaxFolderAttempts(); ++i) {
            try {
                // The index is read again on each pass, so after a folder-full failure raises the
                // stored value the next attempt targets the next folder.
                int index = getUploadFolderIndex();
                String repoName;
                // Index 0 uses the base folder with no suffix; a positive index is formatted into
                // a resource string and appended to the parent path inside writeMetadataXml.
                if (index > 0) {
                    repoName = context.getString(R.string.upload_folder_suffix_format, index);
                } else {
                    repoName = "";
                }
                return createFinalize(file, repoName);
            } catch (ModelException e) {
                // Only a folder-full error is retried. Any other ModelException, including a
                // file-not-found or an auth failure, goes straight to the caller and the loop
                // ends.
                if ("err_folder_full".equals(e.getCode())) {
                    final int newIndex = getUploadFolderIndex() + 1;
                    preferencesEndPoint.putInt("upload_folder_index", newIndex);
                    // and retry
                } else {
                    throw e;
                }
            }
        }
        // Reached only when every attempt hit a full folder. For example, with
        // getMaxFolderAttempts() of 3 and a starting index of 0, folders 0, 1 and 2 are tried, the
        // stored index ends at 3, and the queue is cancelled.
        log.error(TAG, "< createFinalize(): 413, 2310: Hit max number of device folder creates => Cancel queue");
        throw new ModelException("err_cancel_queue", "createFinalize Hit max number of device folder creates => Cancel queue");
    }

    /**
     * Index of the upload folder kept in preferences; it defaults to 0 and only
     * createWithFolderRetry raises it.
     */
    private int getUploadFolderIndex() {
        return preferencesEndPoint.getInt("upload_folder_index", 0);
    }

    /**
     * Builds a multipart POST made of the metadata XML and, for single-request uploads, the file
     * content. It sends the POST and turns the response into file nodes. 201 is parsed directly
     * and 202 starts job polling. The outer loop runs at most twice, giving one retry after a
     * token renewal or after creating a missing repository.
     */
    private List<FileNode> createFinalize(final FileRequestItemMetadata file, final String folderSuffix)
            throws ModelException {

        log.debug(TAG, "> createFinalize()");
        List<FileNode> fileNode = null;
        MetadataResult metadataResult = null;
        /*
         * Always update our authorization token just in case there have been developments since the last request. If the
         * existing one doesn't work this will give us a chance with another.
         */
        authenticationManager.refreshAuthTokenIfNeeded();
        for (int i = 0; i < 2; ++i) {
            //
            // Get the file with all the data
            //
            MultipartEntity multipartEntity = new MultipartEntity();
            metadataResult = new MetadataResult();
            String ext = "";
            /*
             * Guard for file names which do not have extensions.
             */
            int position = file.getFilePath().lastIndexOf(".");
            // An extension is taken only when the dot is not the first character and at least two
            // characters follow it. For "a.jpg" the dot is at 1, which is below 5 - 2 = 3, so ext
            // is "jpg"; for "photo.j" the dot is at 5, which is not below 5, so ext stays empty.
            int length = file.getFilePath().length() - 2;
            if (position > 0 && position < length) {
                ext = file.getFilePath().substring(position + 1);
            }

            // The source file is checked before its size and MIME type are recorded, because
            // writeMetadataXml writes both into the XML.
            File fileToUpload = new File(file.getFilePath());
            if (!fileToUpload.exists()) {
                log.debug(TAG, "< createFinalize(): ModelException.ERR_FILENOTFOUND");
                throw new ModelException("err_filenotfound", "File not found: "
                        + fileToUpload.getAbsolutePath());
            }
            String mimeType = apiConfigManager.getMimeTypeForFile(ext, fileToUpload);
            ContentType type = new ContentType(mimeType, fileToUpload.length());
            file.setContentType(type);

            // After this call metadataResult holds the path of the written XML file and the
            // checksum. The same extension test is then run on that path, so an XML file yields
            // ext "xml".
            writeMetadataXml(file, metadataResult, folderSuffix);
            position = metadataResult.getFilePath().lastIndexOf(".");
            length = metadataResult.getFilePath().length() - 2;
            if (position > 0 && position < length) {
                ext = metadataResult.getFilePath().substring(position + 1);
            }

            fileToUpload = new File(metadataResult.getFilePath());
            if (!fileToUpload.exists()) {
                log.debug(TAG, "< createFinalize(): ModelException.ERR_FILENOTFOUND");
                throw new ModelException("err_filenotfound", "File not found: "
                        + fileToUpload.getAbsolutePath());
            }
            // For the XML part the configured files name and the DV XML media type are used;
            // otherwise the part is named by the checksum. An attached content request is added
            // below under that same checksum name.
            String name;
            if (ext.contentEquals("xml")) {
                name = apiConfigManager.getFilesName();
                mimeType = "application/vnd.bridato.dv-1.0+xml";
            } else {
                name = metadataResult.getChecksum();
                mimeType = apiConfigManager.getMimeTypeForFile(ext, fileToUpload);
            }
            FileBody fileBody = new FileBody(fileToUpload, mimeType);
            multipartEntity.addPart(name, fileBody);

            //
            // If there are attachment parts then they need to be added to the multi part request
            //
            if (file.getContentRequest() != null) {
                multipartEntity.addPart(metadataResult.getChecksum(), file.getContentRequest().getBody());
            }

            // The URL is server, user path, user uid, repository path, repository name, then file
            // path. The query string asking for copy-on-conflict and async handling is added only
            // when the configuration reports ready.
            StringBuilder urlBuilder = new StringBuilder(apiConfigManager.getDvServerUrl())
                    .append(apiConfigManager.getUserPath()).append(authenticationManager.getUserUid())
                    .append(apiConfigManager.getRepositoryPath()).append(file.getRepoName())
                    .append(apiConfigManager.getFilePath());

            // Without this query string the server is not asked for async handling, so only the
            // 201 branch below is expected to produce nodes.
            if (apiConfigManager.isConfigReady()) {
                urlBuilder.append("?conflictSolve=copy&asyncSupported=true");
            }

            String url = urlBuilder.toString();
            log.debug(TAG, "createFinalize urlRequest: %s", url);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(multipartEntity);

            // Send timezone info
            int milliseconds = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // Integer division truncates toward zero, so partial-hour offsets lose their minutes.
            // For +5:30, 19,800,000 ms gives 5 and "GMT+5"; for -3:30, -12,600,000 ms gives -3 and
            // "GMT-3", with the minus sign coming from hrs itself.
            int hrs = milliseconds / (1000 * 60 * 60);
            String timeZoneString;
            if (hrs >= 0) {
                timeZoneString = "GMT+" + hrs;
            } else {
                timeZoneString = "GMT" + hrs;
            }
            log.debug(TAG, "milliseconds: %d, hrs: %d", milliseconds, hrs);
            httpPost.addHeader("X-Vault-Client-Timezone", timeZoneString);

            httpPost.addHeader(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv111Mime());
            httpPost.addHeader("Authorization", httpRequest.buildAuthorizationValue());
            httpRequest.addClientHeaders(httpPost);

            // add timeout
            HttpResponse response = null;
            try {
                org.apache.http.params.HttpParams httpParams = new BasicHttpParams();
                // getFileCreateTimeoutSeconds() is in seconds and is converted to milliseconds for the socket
                // timeout.
                HttpConnectionParams.setSoTimeout(httpParams, apiConfigManager.getFileCreateTimeoutSeconds() * 1000);
                // Only the socket read timeout is set here, from getFileCreateTimeoutSeconds()
                // times 1000; for example 120 seconds becomes 120,000 ms.
                httpPost.setParams(httpParams);

                // HTTPS URLs get an explicit port 443. Other URLs take the port from the URL, and
                // Uri returns -1 when none is given, which HttpHost treats as the scheme default.
                HttpHost targetHost;
                if (url.startsWith("https://")) {
                    Uri uri = Uri.parse(url);
                    targetHost = new HttpHost(uri.getHost(), 443, "https");
                } else {
                    Uri uri = Uri.parse(url);
                    targetHost = new HttpHost(uri.getHost(), uri.getPort());
                }

                // A read timeout on the first execute is retried once with the same request. A
                // second timeout closes any response and becomes a ModelException carrying the
                // exception text as its code.
                int execTry = 0;
                while (execTry < 2) {
                    try {
                        log.debug(TAG, "%d: execute(post)... ", execTry);
                        response = connectionClient.execute(targetHost, httpPost);
                        log.debug(TAG, "%d: after execute(post)... ", execTry);
                        break;
                    } catch (SocketTimeoutException e) {
                        log.error(TAG, "< createFinalize(): SocketTimeoutException[1]");
                        if (execTry == 1) {
                            httpRequest.closeResponse(response);
                            throw new ModelException(e.toString(), e.getMessage());
                        }
                        execTry++;
                    }
                }
                log.debug(TAG, "response = %s", (response != null ? response.getStatusLine().getStatusCode() : "null"));
            } catch (SocketTimeoutException e) {
                httpRequest.closeResponse(response);
                log.error(TAG, "< createFinalize(): SocketTimeoutException[2]");
                throw new ModelException(e.toString(), e.getMessage());
            } catch (ClientProtocolException e) {
                httpRequest.closeResponse(response);
                log.error(TAG, "< createFinalize(): ClientProtocolException");
                throw new ModelException("err_clientprotocol", e.getMessage());
            } catch (IOException e) {
                log.error(TAG, "< createFinalize(): IOException[1] %s", e.getMessage());
                httpRequest.closeResponse(response);
                throw new ModelException("err_io", e.getMessage());
            }

            // execute can leave response null only if it returns null, since exceptions leave
            // earlier; that case is reported as a connection error.
            if (response == null) {
                log.error(TAG, "< createFinalize(): response == null");
                throw new ModelException("err_conn");
            }

            // dispatch on the response status
            HttpEntity resEntity;
            final int statusCode = response.getStatusLine().getStatusCode();
            // On 404 the error body is parsed. Code 2100 makes the repository manager fetch or
            // create the repository named in the request, and the loop runs again. Any other 404
            // aborts this file with err_io. The response is closed in every case.
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                log.error(TAG, "response status code = %d", response.getStatusLine().getStatusCode());
                log.error(TAG, "response.getStatusLine().getReasonPhrase() = %s", response.getStatusLine()
                        .getReasonPhrase());
                log.error(TAG, "response.getStatusLine().toString() = %s", response.getStatusLine());
                resEntity = response.getEntity();
                try {
                    if (resEntity != null) {
                        Map<String, String> errorMap =
                                xmlDvErrorsParserFactory.createParser(resEntity.getContent()).parseErrors();
                        if (errorMap != null && errorMap.containsKey("2100")) {
                            /*
                             * if repository is not present, create it and then retry this operation
                             */
                            log.error(TAG, "repo not found: " + file.getRepoName());
                            // The repository step runs only in this branch; on the second pass (i
                            // == 1) the loop ends after it, fileNode is still null, and the method
                            // throws err_generic.
                            ItemRepositoryQuery query = new ItemRepositoryQuery();
                            query.setRepoName(file.getRepoName());
                            this.repositoryManager.getRepositoryItem(query);
                            log.error(TAG, "repo created: " + file.getRepoName() + ", retrying operation");
                        } else {
                            log.debug(TAG, "response entity does not contain any error");
                            // abort upload of current file
                            throw new ModelException("err_io", "Got 404 in createFinalize, skipping this item");
                        }
                    } else {
                        log.debug(TAG, "no response entity");
                        // abort upload of current file
                        throw new ModelException("err_io", "Got 404 in createFinalize, skipping this item");
                    }
                } catch (IOException e) {
                    throw new ModelException(e);
                } catch (XmlPullParserException e) {
                    throw new ModelException(e);
                } finally {
                    httpRequest.closeResponse(response);
                }
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                log.error(TAG, "response status code = %d", response.getStatusLine().getStatusCode());
                log.error(TAG, "response.getStatusLine().getReasonPhrase() = %s", response.getStatusLine()
                        .getReasonPhrase());
                log.error(TAG, "response.getStatusLine().toString() = %s", response.getStatusLine());
                // The response is closed before any retry so its connection is released. On the
                // first pass a new token is fetched and the loop repeats; on the second pass the
                // status code itself is thrown.
                httpRequest.closeResponse(response);
                // if after an auth token renewal we still get an error,
                // throw the appropriate model exception
                if (i == 1) {
                    log.error(TAG, "< createFinalize(): no more retries");
                    throw new ModelException(statusCode);
                }
                // else get a new auth token and retry
                authenticationManager.getAuthToken();
            } else if (statusCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                // DV error code 2310 in a 413 response means the folder is full
                resEntity = response.getEntity();
                // A 413 with no body breaks out of the loop with fileNode null, which ends in
                // err_generic rather than a folder-full retry.
                if (resEntity == null) {
                    log.debug(TAG, "413: resEntity == null !!!");
                    break;
                }
                try {
                    // Only DV error code 2310 becomes err_folder_full, which createWithFolderRetry
                    // turns into a move to the next folder. Parse failures and other codes fall
                    // through to the err_io skip below.
                    Map<String, String> errorMap =
                            xmlDvErrorsParserFactory.createParser(resEntity.getContent()).parseErrors();
                    if (errorMap != null && errorMap.containsKey("2310")) {
                        log.error(TAG, "< createFinalize(): 413, 2310: Folder full");
                        throw new ModelException("err_folder_full", "createFinalize got HTTP Status 413 with DV Error Code 2310. Folder is full!");
                    }
                    // 2310 not found in error map
                    log.error(TAG, "createFinalize(): Got 413, but 2310 is not found. Not cancelling the queue.");
                } catch (XmlPullParserException e) {
                    log.error(TAG, "< createFinalize(): 413, XmlPullParserException while reading DV errors. Not cancelling the queue.");
                } catch (IOException ioe) {
                    log.error(TAG, "< createFinalize(): 413, IOException while reading DV errors. Not cancelling the queue.");
                } finally {
                    httpRequest.closeEntity(resEntity);
                }
                // error does not contain "2310", so abort the current file
                throw new ModelException("err_io", "Got 413 in createFinalize, skipping this item");
            } else if (serviceUnavailableHandler.handleResponse(context, response)) {
                // When the service-unavailable handler accepts the response, the loop stops with
                // fileNode null, and the method throws err_generic after deleting the metadata
                // file.
                break;
            } else {
                //
                // Get the reponse data from the response
                //
                resEntity = response.getEntity();
                if (resEntity == null) {
                    log.debug(TAG, "resEntity == null !!!");
                } else {
                    try {
                        // Only 201 and 202 produce nodes. Any other status here leaves fileNode
                        // null and ends in err_generic. A null node list from the parser takes the
                        // same path.
                        if (statusCode == HttpURLConnection.HTTP_CREATED) {
                            fileNode = xmlFileParserFactory.createParser(resEntity.getContent()).parseFiles();
                            if (fileNode == null) {
                                log.error(TAG, "RemoteFileManagerImpl, createFinalize()'s parser.parse() returned NULL!!!");
                            }
                        } else if (statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                            final Job job = xmlDvJobParserFactory.createParser(resEntity.getContent()).parseJob();
                            if (job == null) {
                                log.error(TAG, "RemoteFileManagerImpl, createFinalize()'s parser.parse() returned NULL!!!");
                            }
                            // For 202 the body describes a server job; its uid is polled until the
                            // job ends, and the nodes are returned at once, skipping the metadata
                            // file removal and the null check below.
                            fileNode = pollJobStatus(job.getUid());
                            return fileNode;
                        }
                    } catch (XmlPullParserException e) {
                        log.error(TAG, "< createFinalize(): XmlPullParserException");
                        throw new ModelException("err_xml", e.getMessage());
                    } catch (IOException e) {
                        log.error(TAG, "< createFinalize(): IOException[2]");
                        throw new ModelException("err_io", e.getMessage());
                    } finally {
                        httpRequest.closeEntity(resEntity);
                    }
                }
                break;
            }
        }

        // The temporary metadata XML is removed only on paths that leave the loop normally; throws
        // and the 202 return leave it in the upload cache directory.
        if (metadataResult != null && !TextUtils.isEmpty(metadataResult.getFilePath())) {
            final File metadataFile = new File(metadataResult.getFilePath());
            final boolean res = metadataFile.delete();
            log.debug(TAG, "createFinalize, removed: %b, file: %s", res, metadataResult.getFilePath());
        }

        log.debug(TAG, "< createFinalize(): %s", (fileNode != null ? "ok" : "failed"));
        // A null result from any branch becomes err_generic here, so callers receive either a node
        // list or an exception.
        if (fileNode == null) {
            throw new ModelException("err_generic", "fileNode==null");
        }
        return fileNode;
    }

    /**
     * Polls up to getFileCreatePollCount() times, sleeping getRequestTimeoutMs() between polls while the job
     * is scheduled or running. A cancelled job returns null. An error status or an unknown status
     * throws.
     */
    private List<FileNode> pollJobStatus(final String jobId) throws ModelException {
        // fileNodes starts null, so the loop runs until success sets it, a status ends it, or the
        // poll count is used up.
        List<FileNode> fileNodes = null;
        String actualJobId = jobId;
        String jobStatus = null;

        // Each pass fetches the job again and takes its uid from the reply. For example, with a
        // poll count of 5, replies of scheduled, running and success give three fetches, two
        // sleeps, and the success job's nodes.
        for (int loopCtrl = 0; loopCtrl < apiConfigManager.getFileCreatePollCount() && fileNodes == null; loopCtrl++) {
            final Job job = fetchJob(actualJobId);
            actualJobId = job.getUid();
            jobStatus = job.getStatus();

            log.verbose(TAG, "Job(%s) Status: %s", actualJobId, jobStatus);
            // Scheduled and running are the only statuses that sleep and poll again. An interrupt
            // only logs and goes on to the next poll.
            if ("scheduled".equals(jobStatus) || "running".equals(jobStatus)) {
                try {
                    Thread.sleep(apiConfigManager.getRequestTimeoutMs());
                } catch (InterruptedException e) {
                    log.debug(TAG, "sleep between file create job status polling has been interrupted", e);
                }
            } else if ("success".equals(jobStatus)) {
                fileNodes = job.getFileNodes();
            } else if ("error".equals(jobStatus)) {
                throw new ModelException("File create job failed");
            } else if (!"cancelled".equals(jobStatus)) {
                throw new ModelException("err_generic", "unknown error job status: " + jobStatus);
            } else {
                break;
            }
        }
        // A cancelled job returns null without error. Any other way of ending with no nodes, such
        // as still running after the last poll, throws err_io giving the poll count and the last
        // status.
        if (fileNodes == null && !"cancelled".equals(jobStatus)) {
            throw new ModelException("err_io", String.format(
                    "file create job did not succeed after %d retries, status=%s", apiConfigManager.getFileCreatePollCount(),
                    jobStatus));
        }
        return fileNodes;
    }

    /**
     * Fetches one job record from the user's job URL, with the uid as a query parameter when one
     * is given. On the first pass a 401 or 403 closes the response and renews the token before the
     * request is made again.
     */
    private Job fetchJob(final String jobUid) throws ModelException {
        /*
         * Always update our authorization token just in case there have been developments since the last request. If
         * the existing one doesn't work this will give us a chance with another.
         */
        authenticationManager.refreshAuthTokenIfNeeded();
        HttpResponseData response = null;
        // If the second pass also returns 401 or 403, the loop ends with that response, and the
        // status check below throws it as a ModelException.
        for (int progress = 0; progress < 2; progress++) {
            StringBuilder urlBuilder = new StringBuilder(apiConfigManager.getDvServerUrl())
                    .append(apiConfigManager.getUserPath());
            String urlRequest = urlBuilder.append(authenticationManager.getUserUid()).append("/job").toString();

            HttpRequestData hrd = new HttpRequestData(converter, urlRequest);
            hrd.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv111Mime());
            if (jobUid != null && jobUid.length() > 0) {
                hrd.addParameter("uid", jobUid);
            }

            /*--------------Actual request execution starts here*/
            try {
                response = httpRequest.executeGet(hrd);
                if (response.getPriority() == HttpURLConnection.HTTP_FORBIDDEN || response.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    httpRequest.closeResponseStream(response);
                    // get a new auth token and retry
                    authenticationManager.getAuthToken();
                } else {
                    /*
                     * request successful so now we can break out of the retry
                     */
                    break;
                }
            } catch (IOException e) {
                httpRequest.closeResponseStream(response);
                throw new ModelException("err_io", e.getMessage());
            }
        }
        // Any status other than 200 closes the stream and is thrown as a ModelException built from
        // the status code.
        final int statuscode = response.getPriority();
        if (statuscode != HttpURLConnection.HTTP_OK) {
            httpRequest.closeResponseStream(response);
            throw new ModelException(statuscode);
        }

        try {
            // Parse the response stream
            return xmlDvJobParserFactory.createParser(response.getStream()).parseJob();
        } catch (IOException e) {
            throw new ModelException("err_io", e.getMessage());
        } catch (XmlPullParserException e) {
            throw new ModelException("err_xml", e.getMessage());
        } finally {
            httpRequest.closeResponseStream(response);
        }
    }

    /**
     * Entry point for an upload: it resets the cancel and error flags and stores the request,
     * query, parent id and content hash in fields. It then uploads fresh content or links the name
     * to existing content. Returns null, without error, when the request or its name is empty.
     */
    @Override
    public final List<FileNode> queryFileNodes(final ItemRepositoryQuery query,
                                               final FileRequestItem fileRequestItem,
                                               final Status status,
                                               final String parentId,
                                               final String contentHash) throws ModelException {
        log.debug(TAG, "uploadWithResume()");

        // The status object replaces the stored one only when it is a different instance, so
        // passing the same object keeps its chunk states and tokens for a resume.
        setUploadStatus(status);

        uploadStatus.cancelled = false;
        uploadStatus.fatalException = null;

        this.requestItem = fileRequestItem;
        this.repositoryQuery = query;
        this.parentId = parentId;
        this.contentHash = contentHash;
        List<FileNode> fileNodes = null;

        if (fileRequestItem != null && !TextUtils.isEmpty(fileRequestItem.getName())) {
            // Both a parent id and a content hash are needed to link. For example, a parent id of
            // "p1" with an empty hash still counts as a new upload, and the file's bytes are sent.
            newUpload = TextUtils.isEmpty(this.parentId) || TextUtils.isEmpty(this.contentHash);
            if (newUpload) {
                fileNodes = listFilesByStatus(status);
            } else {
                // link to existing file
                log.debug(TAG, "> linkToExistingFile");
                uploadStatus.cancelled = false;
                uploadStatus.fatalException = null;
                // Linking sends no bytes. The metadata built by writeMetadataXml then carries the
                // given content hash as checksum and the parent id as its content token.
                FileRequestItemMetadata file = new FileRequestItemMetadata();
                file.setFilePath(this.requestItem.getName());
                file.setRepoName(this.repositoryQuery.getRepoName());
                fileNodes = createWithFolderRetry(file);
                if (fileNodes == null) {
                    log.error(TAG, "fileNode = null");
                }
                log.debug(TAG, "< linkToExistingFile");
            }
        } else {
            log.debug(TAG, "uploadWithResume: File request or file name is empty or null");
        }

        return fileNodes;
    }

    /**
     * Splits the file into chunks and feeds them to a fixed-size pool, waiting on resultMonitor
     * between feeds. Once every chunk is done it checks the token count and posts the metadata. It
     * reads requestItem and repositoryQuery, so queryFileNodes must have set them first.
     */
    @Override
    public final List<FileNode> listFilesByStatus(RemoteFileManager.Status status) throws ModelException {
        setUploadStatus(status);

        // With fewer than two upload threads, or a file no larger than the minimum chunk size, the
        // single-threaded path is used instead.
        if (uploadStatus.mUploadThreadCount < 2) {
            return uploadSingleThread(status);
        }
        uploadStatus.cancelled = false;
        uploadStatus.fatalException = null;

        String filePath = requestItem.getName();
        if (TextUtils.isEmpty(filePath) || !(new File(filePath)).exists()) {
            log.debug(TAG, "validatePath: ModelException.ERR_FILENOTFOUND");
            throw new ModelException("err_filenotfound", String.format("File not found: %s", filePath));
        }

        long fileSize = (new File(filePath)).length();
        if (fileSize <= uploadStatus.mMinChunkSize) {
            return uploadSingleThread(status);
        }

        // Chunk layout is rebuilt when the size changed or no earlier state exists. Otherwise, on
        // a resume with the same size and saved tokens, chunks that were claimed but not finished
        // go back to new, and finished chunks are kept.
        synchronized (uploadStatus.tokens) {
            if (uploadStatus.mTotalBytes != fileSize || uploadStatus.chunkStatus == null
                    || uploadStatus.tokens.size() == 0 || uploadStatus.mChunkSize == 0) {
                uploadStatus.mTotalBytes = fileSize;
                // The chunk size is the file divided evenly between the threads, then clamped to
                // the range from mMinChunkSize to mMaxChunkSize. For example, with a file of
                // 10,000,000 bytes, 4 threads, a minimum of 1,048,576 and a maximum of 5,242,880,
                // the size is 2,500,000 bytes.
                uploadStatus.mChunkSize =
                        (int) Math.max(
                                Math.min((long) Math.ceil((double) fileSize / uploadStatus.mUploadThreadCount),
                                        uploadStatus.mMaxChunkSize), uploadStatus.mMinChunkSize);

                // Rounded up so the tail gets its own chunk. A file of 3,000,000 bytes with 4
                // threads gives 750,000, which is raised to the 1,048,576 minimum, so ceil(2.86) =
                // 3 chunks and the last one holds 902,848 bytes.
                int numOfChunks = (int) Math.ceil((double) fileSize / uploadStatus.mChunkSize);
                uploadStatus.mNumOfChunks = numOfChunks;
                uploadStatus.chunkStatus = new int[numOfChunks];
                log.debug(TAG, "uploadWithResume: Starting new file upload: fileSize=%d, chunkSize=%d (min=%d, max=%d), numOfChunks=%d #mtcu",
                        fileSize, uploadStatus.mChunkSize, uploadStatus.mMinChunkSize, uploadStatus.mMaxChunkSize,
                        numOfChunks);
            } else {
                resetUnfinishedChunkStates();
            }
        }

        log.debug(TAG, "initExecutor: filePath=%s, fileSize=%d, chunkSize=%d, uploadThreadCount=%d #mtcu",
                filePath, fileSize, uploadStatus.mChunkSize, uploadStatus.mUploadThreadCount);

        // Core and maximum sizes both equal the thread count, and the queue holds the same number.
        // So at most twice that many chunks are running or waiting, and with 3 threads the seventh
        // feed is rejected by AbortPolicy.
        chunkExecutor =
                new RemoteFileManagerImpl$UploadChunkPoolExecutor(
                        uploadStatus.mUploadThreadCount, // corePoolSize
                        uploadStatus.mUploadThreadCount, // maximumPoolSize
                        // keepAliveTime
                        60,
                        // keepAliveTime unit
                        TimeUnit.SECONDS,
                        // workQueue
                        new LinkedBlockingQueue<Runnable>(uploadStatus.mUploadThreadCount), // workQueue
                        // threadFactory
                        new RemoteFileManagerImpl$UploadChunkThreadFactory(context, log, authenticationManager, contentManagerFactory, this,
                                filePath, fileSize, status, uploadStatus.mChunkSize),
                        new ThreadPoolExecutor.AbortPolicy());
        try {
            while (true) {
                // Claiming marks the chunk pending before it is handed to the pool, so the next
                // pass cannot claim the same chunk.
                int chunkToFeedIntoTheExecutor = claimNextChunk();
                // Nothing left to feed or wait for, or cancelled/paused?
                if (chunkToFeedIntoTheExecutor < 0 && !hasPendingChunks() || uploadStatus.cancelled
                        || uploadStatus.paused) {
                    // Because of && and || precedence, this block runs when nothing is left to
                    // claim or wait for, or when the upload is cancelled or paused.
                    throwFatalExceptionIfNecessary();

                    if (uploadStatus.cancelled || uploadStatus.paused) {
                        log.debug(TAG, "uploadWithResume: cancelled=%b, paused=%b => returning null",
                                uploadStatus.cancelled, uploadStatus.paused);
                        return null;
                    }
                    log.debug(TAG, "uploadWithResume: Chunk upload finished #mtcu");

                    // A worker error can leave a chunk done without a token, so the count is
                    // checked before finalizing. For example, 4 chunks with 3 tokens throws err_io
                    // instead of posting incomplete metadata.
                    final int tokenCount = uploadStatus.tokens.size();
                    final int numOfChunks = uploadStatus.chunkStatus.length;
                    if (tokenCount != numOfChunks) {
                        throw new ModelException("err_io", String.format(
                                "tokenCount=%d does not equal numOfChunks=%d", tokenCount, numOfChunks));
                    }
                    log.debug(TAG, "Counts are OK: tokenCount=%d equals numOfChunks=%d #mtcu", tokenCount,
                            numOfChunks);

                    try {
                        FileRequestItemMetadata file = new FileRequestItemMetadata();

                        List<String> contentTokens = new ArrayList<String>(tokenCount);
                        for (int x = 0; x < tokenCount; x++) {
                            String contentToken = uploadStatus.tokens.get(x);
                            log.debug(TAG, "dir=out, path=%s, content_token=%s", filePath, contentToken);
                            contentTokens.add(contentToken);
                        }

                        file.setContentTokens(contentTokens);
                        file.setFilePath(this.requestItem.getName());
                        file.setRepoName(this.repositoryQuery.getRepoName());
                        // Tokens are listed in index order 0 to tokenCount - 1, and the finalize
                        // step joins them in that order.
                        return createWithFolderRetry(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Only the queue-cancel error keeps its code. Every other failure in
                        // finalizing, including other ModelExceptions, is reported as a generic
                        // err_io.
                        if (e instanceof ModelException) {
                            if ("err_cancel_queue".equals(((ModelException) e).getCode())) {
                                // rethrow exception about maxed out folder count
                                throw (ModelException) e;
                            }
                        }
                        throw new ModelException("err_io", "Exception around createFinalize");
                    }
                }
                // A successful feed goes straight back to claim the next chunk, so the loop fills
                // the pool and queue before its first wait.
                if (chunkToFeedIntoTheExecutor >= 0) {
                    log.debug(TAG, "uploadWithResume: feeding chunk #%d into the executor #mtcu",
                            chunkToFeedIntoTheExecutor);
                    RemoteFileManagerImpl$UploadChunkRunnable chunkRunnable =
                            new RemoteFileManagerImpl$UploadChunkRunnable(log, chunkToFeedIntoTheExecutor, resultMonitor, uploadStatus);

                    try {
                        chunkExecutor.execute(chunkRunnable);
                    } catch (RejectedExecutionException ree) {
                        log.debug(TAG, "uploadWithResume: feeding chunk #%d into the executor got rejected - waiting for a chunk to finish uploading #mtcu",
                                chunkToFeedIntoTheExecutor);
                        // A rejected chunk is put back to new so a later pass can claim it, and
                        // the loop waits for a worker to finish before trying again.
                        synchronized (uploadStatus.chunkStatus) {
                            uploadStatus.chunkStatus[chunkToFeedIntoTheExecutor] = CHUNK_STATE_NEW;
                        }
                        waitForResultNotification();
                    }
                } else {
                    // Let's wait for the last Runnables to finish uploading
                    log.debug(TAG, "uploadWithResume: No new chunk to be fed into the executor, but need to wait for pending chunks to finish #mtcu");
                    waitForResultNotification();
                }
                log.debug(TAG, "uploadWithResume: Continuing main loop #mtcu");
                // Worker errors and cancel or pause are checked after every feed or wait, so the
                // loop can stop while chunks are still in flight; the finally block then shuts the
                // pool down.
                throwFatalExceptionIfNecessary();
                if (uploadStatus.cancelled || uploadStatus.paused) {
                    log.debug(TAG, "uploadWithResume: cancelled=%b, paused=%b => returning null", uploadStatus.cancelled,
                            uploadStatus.paused);
                    return null;
                }
            }
        } finally {
            shutdownExecutor(true);
        }
    }

    /**
     * The error is cleared before it is looked at, so each worker error is handled once. A
     * ModelException is rethrown as is, and any other exception becomes err_io with its message.
     */
    private void throwFatalExceptionIfNecessary() throws ModelException {
        Exception fatalException = uploadStatus.getFatalException();
        if (fatalException != null) {
            uploadStatus.setFatalException(null);
            // While paused, the error is cleared and only logged, so a resumed upload starts
            // without it.
            if (!uploadStatus.paused) {
                log.debug(TAG, "throwFatalExceptionIfNecessary: Throwning ModelException in response to %s, %s #mtcu",
                        fatalException.getClass().getSimpleName(), fatalException.getMessage());
                if (fatalException instanceof ModelException) {
                    throw (ModelException) fatalException;
                } else {
                    throw new ModelException("err_io", fatalException.getMessage());
                }
            } else {
                log.debug(TAG, "throwFatalExceptionIfNecessary: Paused, so NOT throwning an exception in response to %s, %s #mtcu",
                        fatalException.getClass().getSimpleName(), fatalException.getMessage());
            }
        }
    }

    /**
     * Returns after a notify, after the 5000 ms limit or after an interrupt. Callers do not know
     * which, and simply re-check chunk states.
     */
    private void waitForResultNotification() {
        synchronized (resultMonitor) {
            try {
                log.debug(TAG, "waitForResultNotification: Waiting at most %d ms #mtcu", MAX_TIME_TO_WAIT_FOR_RESULT_MS);
                resultMonitor.wait(MAX_TIME_TO_WAIT_FOR_RESULT_MS);
                log.debug(TAG, "waitForResultNotification: Wait is over #mtcu");
            } catch (InterruptedException e) {
                log.debug(TAG, "waitForResultNotification: Interrupted #mtcu");
                e.printStackTrace();
            }
        }
    }

    /**
     * A soft shutdown lets queued and running chunks finish for up to 5 seconds, then interrupts
     * them and waits up to 5 more. A hard shutdown, used by close, interrupts at once.
     */
    private void shutdownExecutor(boolean trySoftShutdownFirst) {
        log.debug(TAG, "shutdownExecutor(trySoftShutdownFirst=%b) #mtcu", trySoftShutdownFirst);
        if (chunkExecutor == null) {
            return;
        }
        try {
            if (trySoftShutdownFirst) {
                chunkExecutor.shutdown();
                try {
                    if (!chunkExecutor.awaitTermination(5L, TimeUnit.SECONDS)) {
                        chunkExecutor.shutdownNow();
                        if (!chunkExecutor.awaitTermination(5L, TimeUnit.SECONDS))
                            log.debug(TAG, "shutdownExecutor(trySoftShutdownFirst=%b): Executor did not terminate #mtcu", trySoftShutdownFirst);
                    }
                } catch (InterruptedException ie) {
                    // If this thread is interrupted while waiting, the pool is stopped hard and
                    // the interrupt flag is set again for the caller to see.
                    chunkExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            } else {
                chunkExecutor.shutdownNow();
            }
        } finally {
            // Cleared in every case, so a later pause, resume or close finds no pool and a second
            // shutdown returns at once.
            chunkExecutor = null;
        }
    }

    /**
     * Used on resume: every chunk that is neither done nor new, for example one left pending by a
     * paused worker, is set back to new so it is fed again.
     */
    private void resetUnfinishedChunkStates() {
        synchronized (uploadStatus.chunkStatus) {
            for (int i = 0; i < uploadStatus.chunkStatus.length; ++i) {
                if (uploadStatus.chunkStatus[i] != CHUNK_STATE_DONE &&
                        uploadStatus.chunkStatus[i] != CHUNK_STATE_NEW) {
                    log.debug(TAG, "resetUnfinishedChunkStates: Resetting chunk #%d state #mtcu", i);
                    uploadStatus.chunkStatus[i] = CHUNK_STATE_NEW;
                }
            }
        }
    }

    /**
     * Scans from index 0 and claims the first new chunk under the state array's lock. Returns -1
     * when none is new, even if some are still pending.
     */
    private int claimNextChunk() {
        synchronized (uploadStatus.chunkStatus) {
            for (int i = 0; i < uploadStatus.chunkStatus.length; ++i) {
                if (uploadStatus.chunkStatus[i] == CHUNK_STATE_NEW) {
                    uploadStatus.chunkStatus[i] = CHUNK_STATE_PENDING;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The purpose of this method is to enable us feed all chunks once into the executor, even when some of them fail to
     * get uploaded for any reason.
     *
     * @return true if there is at least one chunk that is not done yet
     */
    private boolean hasPendingChunks() {
        boolean ret = false;
        synchronized (uploadStatus.chunkStatus) {
            for (int i = 0; i < uploadStatus.chunkStatus.length; ++i) {
                if (uploadStatus.chunkStatus[i] != CHUNK_STATE_DONE) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * The status passed in must be an RemoteFileManagerImpl$UploadStatus; any other type fails the cast.
     */
    private void setUploadStatus(RemoteFileManager.Status status) {
        // Compared by reference; a different instance is cast to the implementation class, so any
        // other Status type fails here with ClassCastException.
        if (uploadStatus != status) {
            uploadStatus = (RemoteFileManagerImpl$UploadStatus) status;
        }
    }

    /**
     * Uploads the file on the calling thread: small files go in one request with the finalize
     * POST, larger ones as sequential chunks of up to mMaxChunkSize bytes. Resumes from
     * mBytesTransferred, and returns null when cancelled, paused, out of memory or given a null
     * content response.
     */
    private List<FileNode> uploadSingleThread(RemoteFileManager.Status status) throws ModelException {
        log.debug(TAG, "uploadThreadCount=1, therefore using uploadWithResumeSingleThread");

        setUploadStatus(status);

        uploadStatus.cancelled = false;
        uploadStatus.fatalException = null;

        log.debug(TAG, "> uploadWithResume[0x%h](bytesUploadedBeforePause=%d)", this, uploadStatus.mBytesTransferred);

        List<FileNode> fileNodes = null;
        // The first part number comes from the bytes already sent. For example, 10,485,760 bytes
        // sent with a 5,242,880 maximum gives part 2.
        int mPartNumber = (int) (uploadStatus.mBytesTransferred / uploadStatus.mMaxChunkSize);
        log.debug(TAG, "mPartNumber[3]: %d", mPartNumber);
        // 1. get a chunk of the file
        log.debug(TAG, "\tsynchronized block");
        File f = new File(requestItem.getName());

        InputStream is;
        try {
            is = fileInputStreamFactory.create(f);
        } catch (FileNotFoundException e) {
            log.debug(TAG, "< uploadWithResume(): ModelException.ERR_FILENOTFOUND");
            throw new ModelException("err_filenotfound", e.getMessage());
        }

        long fileLen = f.length();

        int partOfFileSize;
        // The one-request threshold is the maximum chunk size when single-threaded and the minimum
        // chunk size otherwise; the second case arises when listFilesByStatus passes on a file no
        // larger than that minimum.
        if (uploadStatus.mUploadThreadCount < 2) {
            partOfFileSize = uploadStatus.mMaxChunkSize;
        } else {
            partOfFileSize = uploadStatus.mMinChunkSize;
        }

        // When singleRequest is true no content is sent yet; the whole file is attached to the
        // finalize POST as a content request, as in the else branch after the loop.
        boolean singleRequest = fileLen <= partOfFileSize;
        try {
            if (singleRequest) {
                uploadStatus.mTotalBytes = fileLen;
                synchronized (this) {
                    if (transportCallback != null) {
                        transportCallback.onStatus(uploadStatus);
                    }
                }
            } else {
                // check the remaining file size
                int size = uploadStatus.mMaxChunkSize;
                // The first part is the smaller of the maximum chunk and the bytes left. When
                // nothing is left, as on a resume after the last part, size is 0 and the code goes
                // straight to finalizing.
                if (size > fileLen - uploadStatus.mBytesTransferred) {
                    size = (int) (fileLen - uploadStatus.mBytesTransferred);
                }
                if (size > 0) {
                    synchronized (this) {
                        if (contentManager != null) {
                            log.error(TAG, "mContentManager = 0x%h", contentManager);
                        }
                        contentManager = contentManagerFactory.createContentManager(transportCallback);
                    }
                    uploadStatus.mTotalBytes = fileLen;
                    log.debug(TAG, "mContentManager = 0x%h", contentManager);
                    // skip to offset
                    long contentLength = is.skip(uploadStatus.mBytesTransferred);
                    // The stream is skipped to the resume offset. contentLength holds the bytes
                    // actually skipped, and each part is read from that position through the
                    // stream's channel.
                    do {
                        // The cast requires the input stream factory to return a FileInputStream,
                        // since the channel is taken from it for each part.
                        ContentCreateRequest ccr =
                                new ContentCreateRequest(((FileInputStream) is).getChannel(), contentLength, size);
                        ccr.setMimeType(requestItem.getName());

                        // callback for new Status
                        synchronized (this) {
                            if (transportCallback != null) {
                                transportCallback.onStatus(uploadStatus);
                            }
                        }

                        ContentResponse cr = contentManager.createContent(ccr);
                        // The cancel flag is checked before the response, so a cancelled upload
                        // returns null even if the part was stored.
                        if (uploadStatus.cancelled) { // When cancelled, the content response is not checked
                            log.debug(TAG, "< uploadWithResume(): null, cancelled");
                            return null;
                        }

                        if (cr != null) {
                            log.debug(TAG, "\tcontentResponse not null, add token to the list");
                            String ct = cr.getContentToken();
                            TransportCallback$ChunkRef chunkRef = new TransportCallback$ChunkRef(mPartNumber, ct, size);

                            // Each token is stored under its part number, and bytesTransferred
                            // grows by the part size. A later resume therefore starts with the
                            // next part and keeps earlier tokens.
                            uploadStatus.tokens.append(mPartNumber, ct);
                            mPartNumber++;

                            uploadStatus.mBytesTransferred += size;
                            transportCallback.onStatus(uploadStatus);
                            log.debug(TAG, "\tuploaded parts: %d", mPartNumber);
                            // 4. check the remaining file size
                            contentLength += size;
                            // Ends the loop after the last part. For example, with 12,000,000
                            // bytes and a 5,000,000 maximum, parts of 5,000,000, 5,000,000 and
                            // 2,000,000 are sent, and contentLength reaches 12,000,000.
                            if (fileLen - contentLength <= 0) {
                                log.debug(TAG, "\tand break");
                                break;
                            }
                            // Shrinks the next part to the remainder when less than a full chunk
                            // is left, which gives the 2,000,000-byte tail in that example.
                            if (fileLen - contentLength < uploadStatus.mMaxChunkSize) {
                                size = (int) (fileLen - contentLength);
                                log.debug(TAG, "\tlast part: %d", size);
                            }
                            log.debug(TAG, "\tprepare new part");
                            // onChunk follows each part except the last, because the last one
                            // leaves the loop through the break above first.
                            transportCallback.onChunk(chunkRef);
                            // Pause is checked only between parts. The tokens and byte count
                            // already saved let a later call carry on from the next part.
                            if (uploadStatus.paused) {
                                log.debug(TAG, "< uploadWithResume(): null, paused");
                                return null;
                            }
                        } else {
                            log.debug(TAG, "< uploadWithResume(): null, contentResponse == null");
                            return null;
                        }
                    } while (size > 0);
                }
            }

            log.debug(TAG, "All parts uploaded. Finalizing.");

            FileRequestItemMetadata file = new FileRequestItemMetadata();
            // Tokens are read by index from 0 to size - 1, so part numbers are expected to run
            // from 0 with no gaps.
            if (!singleRequest) {
                // 5. release the tokens list and go on for creating the file
                List<String> contentTokens = new ArrayList<String>(uploadStatus.tokens.size());
                for (int x = 0; x < uploadStatus.tokens.size(); x++) {
                    contentTokens.add(uploadStatus.tokens.get(x));
                }
                file.setContentTokens(contentTokens);
            } else {
                log.debug(TAG, "Doing single-request content upload and finalize for %s (size=%d <= refChunkSize=%d)",
                        requestItem.getName(), fileLen, partOfFileSize);
                // The whole file, from offset 0 for fileLen bytes, is attached to the metadata
                // POST; writeMetadataXml then hashes the file and writes no content-token element.
                ContentCreateRequest request =
                        new ContentCreateRequest(((FileInputStream) is).getChannel(), 0, (int) fileLen);
                request.setMimeType(requestItem.getName());
                file.setContentRequest(request);
            }
            // 6. execute the request and consolidate the file
            file.setFilePath(this.requestItem.getName());
            file.setRepoName(this.repositoryQuery.getRepoName());
            fileNodes = createWithFolderRetry(file);
            if (fileNodes == null) {
                log.error(TAG, "fileNode = null");
            } else if (singleRequest) {
                uploadStatus.mBytesTransferred += fileLen;
                this.transportCallback.onProgress((int) fileLen);
                // internal callback
                this.transportCallback.onStatus(uploadStatus);
                this.transportCallback.onChunk(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            log.debug(TAG, "< uploadWithResume(): ModelException.ERR_IO");
            throw new ModelException("err_io", e.getMessage());
        } catch (OutOfMemoryError er) {
            er.printStackTrace();
            log.debug(TAG, "< uploadWithResume(): OutOfMemoryError");
            System.gc();
            return null;
        } finally {
            // The stream is closed and the content manager dropped on every exit, so pause, resume
            // and close no longer reach it after this method returns.
            IOUtils.closeQuietly(is);
            log.debug(TAG, "mContentManager = 0x%h -> null", contentManager);
            contentManager = null;
        }
        log.debug(TAG, "< uploadWithResume()");
        return fileNodes;
    }

    /**
     * Sets the pause flag once. It pauses the pool's workers if a pool exists and tells the
     * content manager if a single-threaded upload is running. The running loop sees the flag and
     * returns null.
     */
    @Override
    public final synchronized void pause() {
        log.debug(TAG, "pause()...");
        if (uploadStatus != null) {
            if (!uploadStatus.paused) { // no need to execute the operation twice
                uploadStatus.paused = true;
                if (chunkExecutor != null) {
                    chunkExecutor.pauseAll();
                }
                if (contentManager != null) {
                    contentManager.onPaused();
                } else {
                    log.warning(TAG, "\tmContentManager == null");
                }
            } else {
                log.warning(TAG, "\tmPaused == true");
            }
        }
    }

    /**
     * Only clears the flag and resumes the pool or content manager; the upload that returned null
     * on pause has to be started again by the caller.
     */
    @Override
    public final synchronized void resume() {
        log.debug(TAG, "resume()...");
        if (uploadStatus != null) {
            if (uploadStatus.paused) { // no need to execute the operation resume when the java object is not on pause state
                uploadStatus.paused = false;
                if (chunkExecutor != null) {
                    chunkExecutor.resumeAll();
                }
                if (contentManager != null) {
                    contentManager.onResumed();
                } else {
                    log.warning(TAG, "\tmContentManager == null");
                }
            } else {
                log.warning(TAG, "\tmPaused == false");
            }
        }
    }

    /**
     * Marks the upload cancelled, stops the pool at once without the soft wait, and cancels the
     * content manager. Calling it again only logs a warning.
     */
    @Override
    public final synchronized void close() {
        log.debug(TAG, "cancel()...");
        if (uploadStatus != null) {
            if (!uploadStatus.cancelled) { // no need to execute the operation twice
                uploadStatus.cancelled = true;
                shutdownExecutor(false);
                if (contentManager != null) {
                    contentManager.cancel();
                } else {
                    log.warning(TAG, "\tmContentManager == null");
                }
            } else {
                log.warning(TAG, "\tmCancelled == true");
            }
        }
    }

    /**
     * Returns the pause flag of the current upload, and false when no upload has started.
     */
    @Override
    public final boolean isAvailable() {
        synchronized (this) {
            return uploadStatus != null ? uploadStatus.paused : false;
        }
    }

    /**
     * Sends one DELETE with one path parameter for each branch and the purge flag. On the first
     * pass a 401 or 403 renews the token and the request is sent again; 404 gives err_filenotfound
     * and any other status except 200 gives err_generic.
     */
    @Override
    public final void deleteFiles(final ItemRepositoryQuery query, DeleteQueryParameters parameters)
            throws ModelException {
        HttpResponseData response = null;
        /*
         * Always update our authorization token just in case there have been developments since the last request. If
         * the existing one doesn't work this will give us a chance with another.
         */
        authenticationManager.refreshAuthTokenIfNeeded();
        for (int progress = 0; progress < 2; progress++) {
            String urlRequest;
            // With a repository name the URL is scoped to that repository; with no query or an
            // empty name it goes to the user's top-level file path.
            if (query != null && query.getRepoName() != null && query.getRepoName().length() > 0) {
                StringBuilder urlBuilder = new StringBuilder(apiConfigManager.getDvServerUrl())
                        .append(apiConfigManager.getUserPath());
                urlRequest =
                        urlBuilder.append(authenticationManager.getUserUid()).append(apiConfigManager.getRepositoryPath())
                                .append(query.getRepoName()).append(apiConfigManager.getFilePath()).toString();
            } else {
                StringBuilder urlBuilder = new StringBuilder(apiConfigManager.getDvServerUrl())
                        .append(apiConfigManager.getUserPath());
                urlRequest = urlBuilder.append(authenticationManager.getUserUid()).append(apiConfigManager.getFilePath())
                        .toString();

            }

            HttpRequestData hrd = new HttpRequestData(converter, urlRequest);
            hrd.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv111Mime());

            // multiple branch params
            if (parameters.getListOfBranches() != null && parameters.getListOfBranches().size() > 0) {
                for (Path path : parameters.getListOfBranches()) {
                    String filePath = path.getFilePath();
                    hrd.addParameter(apiConfigManager.getPathParam(), filePath);
                }
            }
            // parameters is dereferenced with no null check, so callers must always pass one, even
            // when no branches are listed.
            hrd.addBooleanParameter(apiConfigManager.getPurgeParam(), parameters.isPurge());
            /*--------------Actual request execution starts here*/
            try {
                response = httpRequest.executeDelete(hrd);

                final int statusCode = response.getPriority();
                if (statusCode == HttpURLConnection.HTTP_FORBIDDEN || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    httpRequest.closeResponseStream(response);
                    if (progress == 1) {
                        throw new ModelException(statusCode);
                    }
                    /* get a new auth token and retry */
                    authenticationManager.getAuthToken();
                } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    /* Not found */
                    throw new ModelException("err_filenotfound");
                } else if (statusCode != HttpURLConnection.HTTP_OK) {
                    throw new ModelException("err_generic");
                } else {
                    /* ok */
                    break;
                }
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } finally {
                // Runs after every pass, including the auth retry, where the response was already
                // closed above.
                httpRequest.closeResponseStream(response);
            }

        }

    }

    /**
     * Fetches one file's details by GET and returns the first parsed node, or null when the list
     * is empty. Shared items use the share's server and a share token; other items use the user
     * URL and the auth token.
     */
    @Override
    public final FileNode getFileNode(final ItemRepositoryQuery query,
                                      final FileDetailQueryParameters fileDetailQueryItem) throws ModelException {
        HttpResponseData response = null;

        String shareToken = null;
        // A shared item gets the cached share token (false asks for no refresh); on a 401 or 403
        // it is fetched again with true instead of renewing the auth token.
        if (fileDetailQueryItem.isShareItem()) {
            shareToken = this.shareStateManager.getShareToken(fileDetailQueryItem.getShareUid(), false);
        } else {
            /*
             * Always update our authorization token just in case there have been developments since the last request. If
             * the existing one doesn't work this will give us a chance with another.
             */
            authenticationManager.refreshAuthTokenIfNeeded();
        }

        for (int progress = 0; progress < 2; progress++) {
            String urlRequest;
            if (fileDetailQueryItem.isShareItem()) {
                StringBuilder urlBuilder = new StringBuilder(fileDetailQueryItem.getServer());
                urlRequest = urlBuilder.append(apiConfigManager.getFilePath()).toString();
            } else {
                if (query != null && query.getRepoName() != null && query.getRepoName().length() > 0) {
                    StringBuilder urlBuilder = new StringBuilder(apiConfigManager.getDvServerUrl())
                            .append(apiConfigManager.getUserPath());
                    urlRequest =
                            urlBuilder.append(authenticationManager.getUserUid()).append(apiConfigManager.getRepositoryPath())
                                    .append(query.getRepoName()).append(apiConfigManager.getFilePath()).toString();

                } else {
                    StringBuilder urlBuilder = new StringBuilder(apiConfigManager.getDvServerUrl())
                            .append(apiConfigManager.getUserPath());
                    urlRequest =
                            urlBuilder.append(authenticationManager.getUserUid()).append(apiConfigManager.getFilePath())
                                    .toString();

                }
            }

            HttpRequestData hrd = new HttpRequestData(converter, urlRequest);
            if (fileDetailQueryItem.isShareItem()) {
                hrd.setShareToken(shareToken);
            }

            if (apiConfigManager.isAlternatesExcluded()) {
                hrd.addElement("X-Exclude-Metadata", "alternates");
            }
            hrd.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv111Mime());

            if (fileDetailQueryItem.getHeaderXTrans() != null && fileDetailQueryItem.getHeaderXTrans().length() > 0) {
                hrd.addElement("X-Vault-Response-Transformation", fileDetailQueryItem.getHeaderXTrans());
            }
            // multiple branch params
            if (fileDetailQueryItem.getListOfBranches() != null && fileDetailQueryItem.getListOfBranches().size() > 0) {
                // We need only one param value here
                String key =
                        fileDetailQueryItem.isShareItem() ? apiConfigManager.getUriParam() : apiConfigManager
                                .getPathParam();
                // Only the first branch is sent. Shared items put its path in the URI parameter
                // and others in the path parameter.
                String value = fileDetailQueryItem.getListOfBranches().get(0).getPath();
                hrd.addParameter(key, value);
            }
            if (fileDetailQueryItem.mVersionUid != null && fileDetailQueryItem.mVersionUid.length() > 0) {
                hrd.addParameter(apiConfigManager.getVersionUidParam(), fileDetailQueryItem.mVersionUid);
            }
            /*--------------Actual request execution starts here*/
            try {
                response = httpRequest.executeGet(hrd);
                if (response.getPriority() == HttpURLConnection.HTTP_FORBIDDEN || response.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    httpRequest.closeResponseStream(response);
                    /* get a new auth token and retry */
                    if (fileDetailQueryItem.isShareItem()) {
                        shareToken = shareStateManager.getShareToken(fileDetailQueryItem.getShareUid(), true);
                    } else {
                        authenticationManager.getAuthToken();
                    }
                } else {
                    // A 404 for a shared item is passed to the unsync handler with the response
                    // headers and label before the loop exits; the status check below then throws
                    // the 404.
                    if (response.getPriority() == HttpURLConnection.HTTP_NOT_FOUND && fileDetailQueryItem.isShareItem()) {
                        shareUnsyncHandler.handleUnsyncResponse(fileDetailQueryItem.getShareUid(), response.getElements(), response.getLabel());
                    }
                    /*
                     * no auth failure, so we can break out of the retry
                     */
                    break;
                }
            } catch (IOException e) {
                httpRequest.closeResponseStream(response);
                throw new ModelException("err_io", e.getMessage());
            }

        }
        // After a second 401 or 403 the loop ends with that response, and it is thrown here like
        // any other status except 200.
        final int statuscode = response.getPriority();
        if (statuscode != HttpURLConnection.HTTP_OK) {
            httpRequest.closeResponseStream(response);
            throw new ModelException(statuscode);
        }

        try {
            List<FileNode> list = xmlFileParserFactory.createParser(response.getStream()).parseFiles();
            FileNode fileNode = null;
            if (list != null && list.size() > 0) {
                fileNode = list.get(0);
            }
            return fileNode;
        } catch (IOException e) {
            throw new ModelException("err_io", e.getMessage());
        } catch (XmlPullParserException e) {
            throw new ModelException("err_xml", e.getMessage());
        } finally {
            httpRequest.closeResponseStream(response);
        }

    }

    /**
     * Opens a GET for a file's content, thumbnail, video alternate or song path, and returns the
     * open stream with its name, type, size and content key. Returns null when the branch list is
     * empty or the server answers 304.
     */
    @Override
    public final FileContentInfo getFileContentInfo(final FileDetailQueryParameters fileItem,
                                                    final FileCacheInfo fileCacheInfo, final long seekPosition)
            throws ModelException {

        /*
         * Always update our authorization token just in case there have been developments since the last request. If the
         * existing one doesn't work this will give us a chance with another.
         */
        authenticationManager.refreshAuthTokenIfNeeded();

        HttpResponseData response = null;

        // The branch list is sized before its null check, so callers must pass a non-null list; an
        // empty one skips the request and returns null.
        final int listSize = fileItem.getListOfBranches().size();

        String contentKey = "";
        String contentToken = fileItem.getContentToken();
        FileContentInfo ifci = null;
        String shareToken = null;
        // Share tokens are used only for shared items not shared by this user; items shared by the
        // user take the normal auth token.
        if (fileItem.isShareItem() && !fileItem.isPlaylistItemShareByMe()) {
            shareToken = this.shareStateManager.getShareToken(fileItem.getShareUid(), false);
        }
        log.debug(TAG, "> getContent(file=%s)", fileItem);

        if (fileItem.getListOfBranches() != null && listSize > 0) {
            String urlRequest = null;
            for (int progress = 0; progress < 2; progress++) {
                if (fileItem.isOnlyPreview()) {
                    // A picture preview uses the thumbnail URL for its content token, unless the
                    // original link is asked for, in which case the first branch's content path is
                    // used. An empty token gives err_filenotfound.
                    if (fileItem.getTypeOfItem().contains("PICTURE")) {
                        if (!fileItem.isOriginalLink()) {
                            if (fileItem.getContentToken() == null || fileItem.getContentToken().length() == 0) {
                                throw new ModelException("err_filenotfound");
                            }
                            StringBuilder acc = new StringBuilder();
                            if (fileItem.isShareItem()) {
                                if (fileItem.getServer().endsWith("/")) {
                                    acc.append(fileItem.getServer()).append("thumbnail/")
                                            .append(fileItem.getContentToken());
                                } else {
                                    acc.append(fileItem.getServer()).append("/thumbnail/")
                                            .append(fileItem.getContentToken());
                                }
                            } else {
                                acc.append(apiConfigManager.getMediaServerUrl()).append("thumbnail/")
                                        .append(fileItem.getContentToken());
                            }
                            urlRequest = acc.toString();
                        } else {
                            urlRequest = fileItem.getListOfBranches().get(0).getContentPath();
                        }
                    } else if (fileItem.getTypeOfItem().contains("MOVIE")) {
                        // A movie preview asks for the alternate version at
                        // "alternate/<token>/<recipe>", with the recipe from configuration.
                        if (fileItem.getContentToken() == null || fileItem.getContentToken().length() == 0) {
                            throw new ModelException("err_filenotfound");
                        }
                        StringBuilder acc = new StringBuilder();
                        if (fileItem.isShareItem()) {
                            if (fileItem.getServer().endsWith("/")) {
                                acc.append(fileItem.getServer()).append("alternate/")
                                        .append(fileItem.getContentToken()).append("/")
                                        .append(apiConfigManager.getVideoTranscodeRecipe());
                            } else {
                                acc.append(fileItem.getServer()).append("/alternate/")
                                        .append(fileItem.getContentToken()).append("/")
                                        .append(apiConfigManager.getVideoTranscodeRecipe());
                            }
                        } else {
                            acc.append(apiConfigManager.getMediaServerUrl()).append("alternate/")
                                    .append(fileItem.getContentToken()).append("/")
                                    .append(apiConfigManager.getVideoTranscodeRecipe());
                        }
                        urlRequest = acc.toString();
                    } else if (fileItem.getTypeOfItem().contains("SONG")) {
                        // A song preview uses the second branch's path when it exists and is not
                        // empty, and otherwise the first branch's content path.
                        if (fileItem.getListOfBranches().size() > 1
                                && fileItem.getListOfBranches().get(1).getPath().length() > 0) {
                            urlRequest = fileItem.getListOfBranches().get(1).getPath();
                        } else {
                            urlRequest = fileItem.getListOfBranches().get(0).getContentPath();
                        }
                    }
                } else {
                    // Outside preview mode the first branch's content path is always fetched.
                    urlRequest = fileItem.getListOfBranches().get(0).getContentPath();
                }

                log.debug(TAG, "\turlRequest = %s", urlRequest);

                HttpRequestData hrd = new HttpRequestData(converter, urlRequest);
                if (fileItem.isShareItem() && !fileItem.isPlaylistItemShareByMe()) {
                    hrd.setShareToken(shareToken);
                }
                // URLs containing the playlist content query get the DV 1.10 media type; all
                // others get 1.11.
                hrd.addElement(apiConfigManager.getAcceptHeader(), urlRequest.contains("/playlist/content?uri=") ? apiConfigManager.getDv110Mime()
                        : apiConfigManager.getDv111Mime());

                if (contentToken == null || contentToken.length() == 0) {
                    // With no content token, cached ETag and Last-Modified values become
                    // conditional headers, so an unchanged file answers 304. The If-None-Match
                    // header is added only for a download starting at offset 0.
                    if (fileCacheInfo != null) {
                        // let's enforce pre-conditions for partial downloads
                        if (fileCacheInfo.getEtag().length() > 0 && seekPosition == 0) {
                            hrd.addElement(apiConfigManager.getIfNoneMatchHeader(), fileCacheInfo.getEtag());
                        }
                        if (fileCacheInfo.getLastModified().length() > 0) {
                            hrd.addElement(apiConfigManager.getIfModifiedSinceHeader(), fileCacheInfo.getLastModified());
                        }
                    }
                    if(fileItem.mVersionUid != null && fileItem.mVersionUid.length()> 0){
                        hrd.addParameter(apiConfigManager.getVersionUidParam(),fileItem.mVersionUid);
                    }
                } else {
                    // With a content token, thumbnail width and height are sent only when both are
                    // positive.
                    if (fileItem.getTw() > 0 && fileItem.getTh() > 0) {
                        hrd.addIntegerParameter(apiConfigManager.getThumbWidth(), fileItem.getTw());
                        hrd.addIntegerParameter(apiConfigManager.getThumbHeight(), fileItem.getTh());
                    }
                }

                log.debug(TAG, "offset: %d", seekPosition);

                // Once the cache knows a size, a range from the seek offset to the end is
                // requested; a seek of 4096 gives "bytes=4096-".
                if (fileCacheInfo != null && fileCacheInfo.getSize() != 0) {
                    hrd.addElement("Range", "bytes=" + seekPosition + "-");
                }

                hrd.setDisableGzip(true);

                /*--------------Actual request execution starts here*/
                try {
                    response = httpRequest.executeGet(hrd);
                    if (response.getPriority() == HttpURLConnection.HTTP_FORBIDDEN || response.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        httpRequest.closeResponseStream(response);

                        /* get a new auth token and retry */
                        if (fileItem.isShareItem() && !fileItem.isPlaylistItemShareByMe()) {
                            shareToken = shareStateManager.getShareToken(fileItem.getShareUid(), true);
                        } else {
                            authenticationManager.getAuthToken();
                        }
                    } else {
                        if (response.getPriority() == HttpURLConnection.HTTP_NOT_FOUND && fileItem.isShareItem()) {
                            shareUnsyncHandler.handleUnsyncResponse(fileItem.getShareUid(), response.getElements(), response.getLabel());
                        }
                        /*
                         * no auth failure, so we can break out of the retry
                         */
                        break;
                    }
                } catch (IOException e) {
                    httpRequest.closeResponseStream(response);
                    throw new ModelException("err_io", e.getMessage(), e);
                } catch (IllegalStateException e) {
                    httpRequest.closeResponseStream(response);
                    throw new ModelException("err_io", e.getMessage(), e);
                }
            }
            final int statuscode = response.getPriority();
            // 200, 206 and 304 count as success; every other status closes the stream and is
            // thrown.
            if (statuscode == HttpURLConnection.HTTP_OK || statuscode == HttpURLConnection.HTTP_NOT_MODIFIED || statuscode == HttpURLConnection.HTTP_PARTIAL) {
                // 304 builds no result, so the method returns null and the cache info is left
                // unchanged.
                if (response.getPriority() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    String contentType = "";
                    String filename = "";
                    long fileSize = 0;
                    String key = null;
                    boolean chunkedEncoding = false;
                    for (int i = 0; i < response.getElements().size(); i++) {
                        HttpElement el = response.getElements().get(i);
                        if (el != null) {
                            key = el.getName();
                            String value = el.getTrimmedValue();
                            // Header names are matched without regard to case. The literal "etag"
                            // and "last-modified" headers go to the fields that persist between
                            // calls, while the configured ETag header becomes the content key.
                            if (key.equalsIgnoreCase("etag")) {
                                etag = value;
                            } else if (key.equalsIgnoreCase("last-modified")) {
                                lastModified = value;
                            } else if (key.equalsIgnoreCase(apiConfigManager.getFilenameParam())) {
                                filename = value;
                            } else if (key.equalsIgnoreCase(apiConfigManager.getEtagHeader())) {
                                contentKey = value;
                            } else if (key.equalsIgnoreCase(apiConfigManager.getContentTypeHeader())) {
                                contentType = value;
                            } else if (key.equalsIgnoreCase(apiConfigManager.getContentLengthHeader())) {
                                if (value != null) {
                                    // The total size adds the offset to the length of this
                                    // response. For example, a 206 with Content-Length 6000 after
                                    // a seek of 4000 gives 10,000 bytes.
                                    fileSize = Long.valueOf(value) + seekPosition;
                                }
                            } else if (key.equalsIgnoreCase(apiConfigManager.getTransferEncodingHeader())) {
                                if (value != null) {
                                    chunkedEncoding = value.toLowerCase().equals("chunked");
                                }
                            }
                        }
                    }
                    final ContentType type = new ContentType(contentType, fileSize);
                    type.setChunked(chunkedEncoding);
                    ifci = new FileContentInfo(filename, type);
                    ifci.setContentKey(contentKey);
                    // The stream stays open and goes to the caller inside the returned info, so
                    // the caller must close it.
                    ifci.setContentStream(response.getStream());
                    ifci.setRequest(response.getRequest());

                    // Update values in cached file
                    if (fileCacheInfo != null) {
                        fileCacheInfo.setEtag(etag);
                        fileCacheInfo.setLastModified(lastModified);
                        fileCacheInfo.setPath(fileItem.getListOfBranches().get(0).getFilePath());
                        fileCacheInfo.setSize(fileSize);
                    }
                }
            } else {
                httpRequest.closeResponseStream(response);
                log.debug(TAG, "ModelException will be thrown, becuase getResponseCode: %d", statuscode);
                throw new ModelException(statuscode);
            }
        }

        log.debug(TAG, "< getContent(): ok");
        return ifci;
    }

    /**
     * Builds the metadata XML for the finalize POST and writes it to the upload cache, then puts
     * the path and checksum into metadataResult. When the source is missing or not a regular file,
     * both are left empty.
     */
    private void writeMetadataXml(FileRequestItemMetadata file,
                                  MetadataResult metadataResult, String folderSuffix) throws ModelException {
        // generate metadata xml
        long fileSize = 0;
        String checksum = "";
        String filePath = file.getFilePath();
        File sourceFile = new File(filePath);
        boolean isMultiPart = file.getContentRequest() != null ? true : false;

        if (sourceFile.exists() && sourceFile.isFile()) {
            fileSize = sourceFile.length();

            try {
                // New uploads and single-request uploads hash the file; linking reuses the
                // contentHash field set by queryFileNodes.
                if (isMultiPart || newUpload) {
                    checksum = security.hashFile(filePath);
                } else {
                    checksum = contentHash;
                }

                file.setFileSize(fileSize);
                file.setChecksum(checksum);

                String name = sourceFile.getName();
                final StringBuilder pathBuilder = new StringBuilder();
                // The parent path is "/" plus the current address plus the folder suffix from
                // createWithFolderRetry, so each new folder index changes only the tail of the
                // path.
                pathBuilder.append(apiConfigManager.getCurrentAddress()).append(folderSuffix);
                final String path = String.format("/%s", pathBuilder.toString());

                XmlSerializer xmlDoc = Xml.newSerializer();
                StringWriter streamWriter = new StringWriter();
                xmlDoc.setOutput(streamWriter);
                xmlDoc.startDocument("UTF-8", true);

                xmlDoc.startTag("", apiConfigManager.getFilesPath());
                xmlDoc.attribute("", apiConfigManager.getXmlnsAttr(), apiConfigManager.getDvNamespace());

                xmlDoc.startTag("", apiConfigManager.getFileTag());
                xmlDoc.startTag("", apiConfigManager.getNameTag());
                xmlDoc.text(name);
                xmlDoc.endTag("", apiConfigManager.getNameTag());
                xmlDoc.startTag("", apiConfigManager.getParentPathParam());
                xmlDoc.text(path);
                xmlDoc.endTag("", apiConfigManager.getParentPathParam());
                xmlDoc.startTag("", apiConfigManager.getSizeParam());
                xmlDoc.text(String.valueOf(fileSize));
                xmlDoc.endTag("", apiConfigManager.getSizeParam());
                xmlDoc.startTag("", apiConfigManager.getChecksumParam());
                xmlDoc.text(checksum);
                xmlDoc.endTag("", apiConfigManager.getChecksumParam());

                // The MIME type that createFinalize stored on the request is written as a system
                // attribute, and only when one was set.
                if (file.getContentType() != null && file.getContentType().getType() != null) {
                    xmlDoc.startTag("", apiConfigManager.getSystemAttributeParam());
                    xmlDoc.attribute("", apiConfigManager.getNameParam(), apiConfigManager.getMimeTypeHeader());
                    xmlDoc.text(file.getContentType().getType());
                    xmlDoc.endTag("", apiConfigManager.getSystemAttributeParam());
                }

                // Both date attributes get the same formatted date for the file, and both are
                // skipped when the helper returns an empty string.
                if (includeCaptureDates) {
                    // add creation and capture date of image/video file
                    String formattedCaptureDate = dateHelper.getFormattedDate(filePath);
                    if (!TextUtils.isEmpty(formattedCaptureDate)) {
                        xmlDoc.startTag("", apiConfigManager.getSystemAttributeParam());
                        xmlDoc.attribute("", apiConfigManager.getNameParam(), "Creation-Date");
                        xmlDoc.text(formattedCaptureDate);
                        xmlDoc.endTag("", apiConfigManager.getSystemAttributeParam());

                        xmlDoc.startTag("", apiConfigManager.getSystemAttributeParam());
                        xmlDoc.attribute("", apiConfigManager.getNameParam(), "Capture-Date");
                        xmlDoc.text(formattedCaptureDate);
                        xmlDoc.endTag("", apiConfigManager.getSystemAttributeParam());
                    }
                }

                // without an attached content request, reference the uploaded chunks or the existing content
                if (!isMultiPart) {
                    xmlDoc.startTag("", apiConfigManager.getContentTokenParam());

                    String requestContentTokens;
                    // Tokens are joined with commas in list order, so three chunks give
                    // "t0,t1,t2". A link writes the parent id instead. New uploads here need a
                    // non-null token list.
                    if (newUpload) {
                        StringBuilder contentTokens = new StringBuilder();
                        for (Iterator<String> iterator = file.getContentTokens().iterator(); iterator.hasNext(); ) {
                            String contentToken = iterator.next();
                            contentTokens.append(contentToken);
                            if (iterator.hasNext()) {
                                contentTokens.append(',');
                            }
                        }
                        requestContentTokens = contentTokens.toString();
                    } else {
                        requestContentTokens = parentId;
                    }

                    xmlDoc.text(requestContentTokens);
                    xmlDoc.endTag("", apiConfigManager.getContentTokenParam());
                }

                xmlDoc.endTag("", apiConfigManager.getFileTag());
                xmlDoc.endTag("", apiConfigManager.getFilesPath());
                xmlDoc.endDocument();

                // filePath now points at the written XML file rather than the source file, and it
                // is stored in metadataResult below.
                filePath = writeMetaDataToFile(streamWriter, sourceFile, name);

            } catch (IllegalArgumentException e) {
                throw new ModelException("err_illegalargument", e.getMessage(), e);
            } catch (FileNotFoundException e) {
                throw new ModelException("err_filenotfound", e.getMessage());
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } finally {
                IOUtils.closeQuietly((InputStream)null);
                IOUtils.closeQuietly((OutputStream)null);
            }
        } else {
            // createFinalize checks the source exists first, so this branch leaves an empty path
            // and checksum only if the file goes away in between.
            filePath = "";
        }
        metadataResult.setFilePath(filePath);
        metadataResult.setChecksum(checksum);
    }

    /**
     * Writes the XML to a file in the upload cache and returns its path. After a first write
     * failure it switches storage with a fallback and tries once more; a second failure becomes
     * err_io.
     */
    private String writeMetaDataToFile(StringWriter xml, File sourceFile, String name) throws ModelException {
        FileOutputStream out = null;
        String xmlFileName = null;
        Date lastModified = new Date(sourceFile.lastModified());
        Time lm = new Time(lastModified.getTime());
        String dirPath = dataStorage.getUploadCachePath();

        File dir = new File(dirPath);
        dir.mkdirs();

        // The name is appended to the cache path with no separator, then the source's
        // last-modified time of day without zero padding. For example, "IMG_1.jpg" changed at
        // 14:05:09 gives "IMG_1.jpg_14_5_9.xml".
        xmlFileName =
                dirPath + name + "_" + String.valueOf(lm.getHours()) + "_" + String.valueOf(lm.getMinutes()) + "_"
                        + String.valueOf(lm.getSeconds()) + ".xml";
        log.debug(TAG, "generateMetaData xmlFileName: %s", xmlFileName);

        try {
            out = fileOutputStreamFactory.openPathStream(xmlFileName);
            out.write(xml.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e) {
            log.debug(TAG, "writeMetaDataToFile - first IOException: %s", e);
            // After the fallback the cache path is read again, so the retry writes under whatever
            // directory the fallback selected.
            dataStorage.storageFallBack(TAG, DetectionReason.READ_WRITE_ACCESS);
            dirPath = dataStorage.getUploadCachePath();
            new File(dirPath).mkdirs();
            xmlFileName =
                    dirPath + name + "_" + String.valueOf(lm.getHours()) + "_" + String.valueOf(lm.getMinutes()) + "_"
                            + String.valueOf(lm.getSeconds()) + ".xml";
            log.debug(TAG, "generateMetaData xmlFileName after fallback: %s", xmlFileName);
            try {
                out = fileOutputStreamFactory.openPathStream(xmlFileName);
                out.write(xml.toString().getBytes());
                out.flush();
                out.close();
            } catch (IOException x) {
                log.debug(TAG, "writeMetaDataToFile - second IOException: %s", x);
                log.debug(TAG, "throwing ModelException");
                throw new ModelException("err_io", x.getMessage());
            } finally {
                IOUtils.closeQuietly(out);
            }
        }
        return xmlFileName;
    }

    /**
     * Returns true only when the size is strictly below the configured limit in KB times 1024. For
     * example, a 10,240 KB limit allows files up to 10,485,759 bytes; one of exactly 10,485,760
     * returns false.
     */
    @Override
    public final boolean isFileCached(final long fileSize) {
        long limit = apiConfigManager.getMaxDownloadSizeKb() * 1024L;

        if (fileSize - limit < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares free space, quota minus used, with the file size. A quota of 1000 with 900 used
     * gives true for 100 bytes and false for 101; null means no usage could be fetched.
     */
    @Override
    public final Boolean updateFileFlag(final long fileSize, boolean syncFlag) throws ModelException {

        Usage usage = usageManagerProvider.get().fetchUsage(syncFlag);
        if (null != usage) {
            long quota = usage.getQuota() - usage.getUsed();
            if (quota >= fileSize) {
                return true;
            } else {
                return false;
            }
        } else {
            return null;
        }
    }

    /**
     * Chunk workers get this object as their callback, so these relays hold the real callback's
     * lock and one event is delivered at a time.
     */
    @Override
    public final void onStatus(Status status) {
        if (transportCallback != null) {
            synchronized (transportCallback) {
                transportCallback.onStatus(status);
            }
        }
    }

    @Override
    public final void onChunk(TransportCallback$ChunkRef ref) {
        if (transportCallback != null) {
            synchronized (transportCallback) {
                transportCallback.onChunk(ref);
            }
        }
    }

    @Override
    public final void onAbort() {
        if (transportCallback != null) {
            synchronized (transportCallback) {
                transportCallback.onAbort();
            }
        }
    }

    /**
     * A negative value is forwarded as a positive progress amount. A non-negative value is added
     * to the shared byte count and reported as a status, so it must be an increment, not a running
     * total.
     */
    @Override
    public final void onProgress(int totalBytesTransferred) {
        if (transportCallback != null) {
            synchronized (transportCallback) {
                // The non-negative branch reads uploadStatus, so it needs an upload to have set a
                // status before it is called.
                if (totalBytesTransferred < 0) {
                    transportCallback.onProgress(-totalBytesTransferred);
                } else {
                    uploadStatus.mBytesTransferred += totalBytesTransferred;
                    transportCallback.onStatus(uploadStatus);
                }
            }
        }
    }

}

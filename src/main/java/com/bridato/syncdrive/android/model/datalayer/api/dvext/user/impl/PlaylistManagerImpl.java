/*
 * Creates, renames and refills playlists and reads a playlist's contents on the DV-ext server. The
 * three writing methods build a playlistDefinition XML body holding an escaped name, the type, and
 * zero or more escaped repositoryPath elements. They POST it with accept, NWB short-lived-token
 * and content-type headers, and they retry once after getAuthToken if the first reply is 401 or
 * 403. getPlaylist serves either the user's own playlist or a shared one. For a shared playlist it
 * uses a share token from ShareStateManager and reports a 404 to ShareUnsyncHandler. It adds
 * paging and sort parameters, checks for cancellation before and after the request, and marks
 * every parsed element. An unexpected status becomes a ModelException that holds that status.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistElement;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlPlaylistParserFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class PlaylistManagerImpl implements PlaylistManager {

    private final ApiConfigManager         apiConfigManager;

    private final AuthenticationManager    authManager;

    private final Log                      log;

    private final Converter                converter;

    private final XmlPlaylistParserFactory parserFactory;

    private final HttpRequest              httpRequest;

    private final ShareStateManager        shareStateManager;

    private final ShareUnsyncHandler       shareUnsyncHandler;

    @Inject
    public PlaylistManagerImpl (ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager,
            Log log, Converter converter, XmlPlaylistParserFactory parserFactory, HttpRequest httpRequest,
            ShareStateManager shareStateManager, ShareUnsyncHandler shareUnsyncHandler) {
        this.apiConfigManager = apiConfigManager;
        this.authManager = authenticationManager;
        this.log = log;
        this.converter = converter;
        this.parserFactory = parserFactory;
        this.httpRequest = httpRequest;
        this.shareStateManager = shareStateManager;
        this.shareUnsyncHandler = shareUnsyncHandler;
    }

    /**
     * Both null and zero length count as empty; a string of spaces does not.
     */
    private static boolean isEmpty (String str) {
        return str == null || str.length() == 0;
    }

    /**
     * A null array and a zero-length array are both treated as empty; the entries themselves are
     * not checked.
     */
    private static boolean isEmpty (String[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Sends a definition with only the name and type, at the playlist root plus repositoryPath. No
     * repository paths are written, and the arguments are not checked here, unlike in
     * createPlaylist.
     */
    @Override
    public final void updatePlaylist (String playlistName, String repositoryPath, String typeName)
            throws ModelException {
        this.authManager.refreshAuthTokenIfNeeded();

        for (int i = 0; i < 2; i++) {
            StringBuilder url = new StringBuilder(apiConfigManager.getDvExtServerUrl());
            url.append(apiConfigManager.getUserPath());
            url.append(this.authManager.getUserUid());
            url.append(apiConfigManager.getPlaylistRoot());
            int length = url.length();
            // Ensures one separator between the root and the path, e.g. root "/pl" and path "x"
            // give "/pl/x", and root "/pl/" gives "/pl/x" too.
            if (url.charAt(length - 1) != '/') {
                url.append('/');
            }
            url.append(repositoryPath);

            HttpRequestData request = new HttpRequestData(converter, url.toString());
            request.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv110Mime());
            // The short-lived token is read on every pass, so the retry carries whatever
            // getAuthToken produced.
            request.addElement(apiConfigManager.getNwbHeader(), this.authManager.getShortLivedToken());
            request.addElement(apiConfigManager.getContentTypeHeader(), "application/vnd.bridato.dv-1.0+xml");

            // Only the name passes through escapeXml; typeName is inserted as given, so it must
            // already be valid XML text.
            StringBuilder requestBody = new StringBuilder(
                            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<playlistDefinition "
                                            + "xmlns=\"http://playlist.dv.bridato.com/ns/1.0\" "
                                            + "xmlns:a=\"http://alternate.bridato.com/ns/1.0\">")
                            .append("<name>").append(converter.escapeXml(playlistName)).append("</name>").append("<type>").append(typeName)
                            .append("</type>").append("</playlistDefinition>");
            request.setBody(requestBody.toString());

            try {
                HttpResponseData response = httpRequest.executePost(request);
                // The i == 0 test allows just one retry. A second 401 or 403 falls through to the
                // status check and throws ModelException(401) or ModelException(403).
                if ((response.getPriority() == HttpURLConnection.HTTP_FORBIDDEN || response.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) && i == 0) {
                    this.authManager.getAuthToken();
                    continue;
                }
                int status = response.getPriority();
                // Success for an update is 200 only; createPlaylist instead requires 201.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new ModelException(status);
                }
            } catch (IOException e) {
                // An IOException is reported to the caller as a ModelException.
                throw new ModelException("err_io", e.getMessage());
            }
            // Reached only after a 200 response.
            break;
        }
    }

    /**
     * Rejects a missing name or type before any network work. An empty path list is accepted only
     * when the isEmpty flag is true.
     */
    @Override
    public final void createPlaylist (String playlistName, String typeName, String[] repositoryPaths, boolean isEmpty)
            throws ModelException {
        // The boolean parameter isEmpty and the isEmpty helpers share a name, which Java allows
        // because variables and methods are kept apart. Since && binds tighter than ||, the last
        // term is (!isEmpty && isEmpty(repositoryPaths)). For example, flag true with null paths
        // passes, but flag false with an empty array throws.
        if (isEmpty(playlistName) || isEmpty(typeName) || !isEmpty && isEmpty(repositoryPaths)) {
            log.debug("PlaylistManagerImpl", "[create] name or type is empty: name[%s], type[%s]", playlistName,
                            typeName);
            throw new ModelException("err_illegalargument");
        }
        this.authManager.refreshAuthTokenIfNeeded();

        for (int i = 0; i < 2; i++) {
            StringBuilder url = new StringBuilder(apiConfigManager.getDvExtServerUrl());
            url.append(apiConfigManager.getUserPath());
            url.append(this.authManager.getUserUid());
            url.append(apiConfigManager.getPlaylistRoot());
            int length = url.length();
            // Unlike the update methods, this posts to the playlist root itself, so any
            // trailing slash is removed, e.g. "…/playlists/" becomes "…/playlists".
            if (url.charAt(length - 1) == '/') {
                url.deleteCharAt(length - 1);
            }

            HttpRequestData request = new HttpRequestData(converter, url.toString());
            request.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv110Mime());
            request.addElement(apiConfigManager.getNwbHeader(), this.authManager.getShortLivedToken());
            request.addElement(apiConfigManager.getContentTypeHeader(), "application/vnd.bridato.dv-1.0+xml");

            StringBuilder requestBody = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                            + "<playlistDefinition " + "xmlns=\"http://playlist.dv.bridato.com/ns/1.0\" "
                            + "xmlns:a=\"http://alternate.bridato.com/ns/1.0\">").append("<name>")
                            .append(converter.escapeXml(playlistName)).append("</name>").append("<type>")
                            .append(typeName).append("</type>");
            // an empty playlist may come without repository paths
            if (repositoryPaths != null) {
                // A zero-length array appends no elements, so the body then closes right after the
                // type.
                appendRepositoryPaths(repositoryPaths, requestBody);
            }

            requestBody.append("</playlistDefinition>");
            request.setBody(requestBody.toString());

            try {
                HttpResponseData response = httpRequest.executePost(request);
                if ((response.getPriority() == HttpURLConnection.HTTP_FORBIDDEN || response.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) && i == 0) {
                    this.authManager.getAuthToken();
                    continue;
                }
                int status = response.getPriority();
                // Creation counts as successful only on 201 Created; a 200 reply also ends up as
                // ModelException(200).
                if (status != HttpURLConnection.HTTP_CREATED) {
                    throw new ModelException(status);
                }
            } catch (IOException e) {
                // As in updatePlaylist, an IOException is reported to the caller as a ModelException.
                throw new ModelException("err_io", e.getMessage());
            }
            break;
        }

    }

    /**
     * Returns the parsed playlist after a 200 reply. Returns null only if both passes are answered
     * with 401 or 403, since this loop retries on either pass without an i == 0 check.
     */
    @Override
    public final PlaylistNode getPlaylist (PlaylistDefinitionParameters parameters, boolean bypassSync)
            throws ModelException {
        PlaylistNode node = null;
        // Only ever passed to getShareToken: the first share token is requested with false
        // (!encode), and the one fetched after a 401 or 403 with true.
        boolean encode = true;
        String shareToken = null;
        // Shared items authenticate with the share token alone, so the user's auth token is not
        // refreshed for them.
        if (parameters.isShareItem()) {
            log.debug("PlaylistManagerImpl", "get, shareUid: %s", parameters.getShareUid());
            shareToken = shareStateManager.getShareToken(parameters.getShareUid(), !encode);
        } else {
            this.authManager.refreshAuthTokenIfNeeded();
        }
        for (int i = 0; i < 2; i++) {
            HttpRequestData request = null;
            if (parameters.isShareItem()) {
                // With a server value "S" and a root "/R/", the request goes to "S/R/list", and
                // the playlist is named by the uri parameter instead of the path.
                String url = String.format("%s%slist", parameters.getServer(), apiConfigManager.getPlaylistRoot());
                request = new HttpRequestData(converter, url);
                String uri = converter.encodeUri(parameters.getShareLocation());
                // Any '/' still present after encodeUri becomes %2F, so a location part "a/b" is
                // sent as "a%2Fb" within one parameter value.
                request.addParameter("uri", uri.replaceAll("/", "%2F"));
            } else {
                StringBuilder url = new StringBuilder(apiConfigManager.getDvExtServerUrl());
                url.append(apiConfigManager.getUserPath());
                url.append(this.authManager.getUserUid());
                url.append(apiConfigManager.getPlaylistRoot());
                // For the user's own playlist, the uid and "/list" are appended straight after the
                // root without the slash check that the update methods use.
                url.append(parameters.getSpecificPlaylistUID());
                url.append("/list");
                request = new HttpRequestData(converter, url.toString());
            }

            // set context, used in share case
            if (parameters.isShareItem()) {
                // Set on each pass, so after a 401 or 403 the second request carries the token
                // fetched at the retry.
                request.setShareToken(shareToken);
            }

            request.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv110Mime());

            // Zero or negative count and start values are left off the request entirely.
            if (parameters.getCount() > 0) {
                request.addIntegerParameter(apiConfigManager.getCountParam(), parameters.getCount());
            }

            if (parameters.getStart() > 0) {
                request.addIntegerParameter(apiConfigManager.getStartParam(), parameters.getStart());
            }

            SortInfoDto sortInfo = parameters.getSort();

            if (sortInfo != null && sortInfo.getField() != null) {
                String field = sortInfo.getField();
                String resultSortBy;

                // IF field indicated a list of sort parameters, like script,size,expire_time
                if (field.indexOf(",") > 0) {
                    String[] sortFields = field.split(",");
                    // getSortType() must hold at least as many comma-separated entries as the
                    // field list; fewer would make sortTypes[idx++] run past the array end.
                    String[] sortTypes = sortInfo.getSortType().split(",");
                    int idx = 0;
                    StringBuilder sortStr = new StringBuilder();
                    for (String column : sortFields) {
                        // Fields "a,b" with types "asc,desc" build "a+asc,b+desc,", and the
                        // trailing comma is cut off below.
                        sortStr.append(column).append("+").append(sortTypes[idx++]).append(",");
                    }

                    resultSortBy = sortStr.toString();
                    resultSortBy = resultSortBy.substring(0, resultSortBy.lastIndexOf(","));
                    // result, script+asc,size+desc,expire_time+desc
                    request.addParameter(apiConfigManager.getSortParam(), resultSortBy);
                } else {
                    // A single field such as "size" with type "desc" is sent as "size+desc".
                    request.addParameter(apiConfigManager.getSortParam(), sortInfo.getField() + "+"
                                    + sortInfo.getSortType());
                }
            }
            
            // Checking here stops the operation before any request is sent; the second check below
            // catches a cancellation that happens while the request runs.
            if (parameters.getCallback() != null && parameters.getCallback().isCancelled()) {
                log.debug("PlaylistManagerImpl",
                                "[get] callback has been cancelled so break operation");
                throw new ModelException("err_callback_cancelled");
            }

            HttpResponseData response = null;
            try {

                response = httpRequest.executeGet(request);

                if (response.getPriority() == HttpURLConnection.HTTP_FORBIDDEN || response.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (parameters.isShareItem()) {
                        // Stored in shareToken, which is attached to the next pass's request
                        // above.
                        shareToken = shareStateManager.getShareToken(parameters.getShareUid(), encode);
                    } else {
                        this.authManager.getAuthToken();
                    }
                    continue;
                }
                // the share may have been unsynced
                else if (response.getPriority() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // After the unsync handling, a 404 still reaches the status check and is
                    // thrown as ModelException(404).
                    if (parameters.isShareItem()) {
                        shareUnsyncHandler
                                        .handleUnsyncResponse(parameters.getShareUid(), response.getElements(),
                                                        response.getLabel());
                    }
                }
                
                if (parameters.getCallback() != null && parameters.getCallback().isCancelled()) {
                    log.debug("PlaylistManagerImpl",
                                    "callback has been cancelled so break operation");
                    throw new ModelException("err_callback_cancelled");
                }

                int status = response.getPriority();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new ModelException(status);
                }

                // The share uid and server values go to the parser so parsed items can carry that
                // context.
                node = parserFactory.createParser(response.getStream(), parameters.getShareUid(),
                                parameters.getServer(), parameters.getMediaServer(), parameters.getDvServer())
                                .parsePlaylist();
                // Parsing finishes before the flags are applied, so every element returned already
                // has its name and hidden values set.
                applyPlaylistFlags(node, parameters.getSpecificPlaylistUID(), bypassSync);
                return node;
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            }
        }
        return node;
    }

    /**
     * Gives every element the playlist uid as its name and bypassSync as its hidden flag; a null
     * node is skipped.
     */
    private static void applyPlaylistFlags (PlaylistNode node, String uid, boolean bypassSync) {
        if (node != null) {
            for (PlaylistElement ple : node.getElements()) {
                ple.setName(uid);
                ple.setHidden(bypassSync);
            }
        }
    }

    /**
     * Replaces a playlist's content by posting its name, type and repository paths to the playlist
     * root plus uri. At least one path is required, and success is 200 only.
     */
    @Override
    public final void updatePlaylistItems (String playlistName, String uri, String typeName, String[] repositoryPaths)
            throws ModelException {
        // Null or zero-length path arrays are rejected before any token refresh or request.
        if (isEmpty(repositoryPaths)) {
            log.debug("PlaylistManagerImpl", "[create] repopaths is empty");
            throw new ModelException("err_illegalargument");
        }
        this.authManager.refreshAuthTokenIfNeeded();
        for (int i = 0; i < 2; i++) {
            StringBuilder url = new StringBuilder(apiConfigManager.getDvExtServerUrl());
            url.append(apiConfigManager.getUserPath());
            url.append(this.authManager.getUserUid());
            url.append(apiConfigManager.getPlaylistRoot());
            int length = url.length();
            // Same separator rule as updatePlaylist: a slash is added only when the root does not
            // already end with one.
            if (url.charAt(length - 1) != '/') {
                url.append('/');
            }
            url.append(uri);

            HttpRequestData request = new HttpRequestData(converter, url.toString());
            request.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv110Mime());
            request.addElement(apiConfigManager.getNwbHeader(), this.authManager.getShortLivedToken());
            request.addElement(apiConfigManager.getContentTypeHeader(), "application/vnd.bridato.dv-1.0+xml");

            StringBuilder requestBody = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                            + "<playlistDefinition " + "xmlns=\"http://playlist.dv.bridato.com/ns/1.0\" "
                            + "xmlns:a=\"http://alternate.bridato.com/ns/1.0\">");
            requestBody.append("<name>").append(converter.escapeXml(playlistName)).append("</name>").append("<type>")
                            .append(typeName).append("</type>");
            // At this point repositoryPaths is known to be non-empty, so the body always holds at
            // least one repositoryPath element.
            appendRepositoryPaths(repositoryPaths, requestBody);
            requestBody.append("</playlistDefinition>");
            request.setBody(requestBody.toString());
            try {
                HttpResponseData response = httpRequest.executePost(request);
                // As in updatePlaylist, only the first pass retries; a second 401 or 403 is thrown
                // with its status.
                if ((response.getPriority() == HttpURLConnection.HTTP_FORBIDDEN || response.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) && i == 0) {
                    this.authManager.getAuthToken();
                    continue;
                }
                int status = response.getPriority();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new ModelException(status);
                }
            } catch (IOException e) {
                // An IOException is reported to the caller as a ModelException.
                throw new ModelException("err_io", e.getMessage());
            }
            break;
        }
    }

    /**
     * Appends one repositoryPath element per array entry, in array order, each value passed
     * through escapeXml; a zero-length array appends nothing.
     */
    private void appendRepositoryPaths (String[] repositoriesPath, StringBuilder sb) {

        for (String item : repositoriesPath) {
            sb.append("<repositoryPath>").append(converter.escapeXml(item)).append("</repositoryPath>");
        }
    }
}

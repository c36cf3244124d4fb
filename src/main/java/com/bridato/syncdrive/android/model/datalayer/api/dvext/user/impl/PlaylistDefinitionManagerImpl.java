/*
 * Reads a user's playlist definitions and deletes single playlists on the DV-ext server over HTTP.
 * Each method refreshes the auth token if needed and then makes at most two attempts. Each attempt
 * builds the URL from ApiConfigManager paths and the current user uid. A 401 or 403 reply triggers
 * getAuthToken and a second attempt, while any other reply that is not 200 becomes a
 * ModelException. I/O and XML parser failures are also rethrown as ModelException with the codes
 * "err_io" and "err_xml", so callers only handle that one exception type.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitions;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlPlaylistParserFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParserException;

/**
 * All fields are final injected collaborators, so the one shared instance carries no state between
 * calls.
 */
@Singleton
public class PlaylistDefinitionManagerImpl implements PlaylistDefinitionManager {

    private final ApiConfigManager         apiConfigManager;

    private final AuthenticationManager    authManager;

    private final HttpRequestDataFactory   requestDataFactory;

    private final XmlPlaylistParserFactory parserFactory;

    private final HttpRequest              httpRequest;

    @Inject
    public PlaylistDefinitionManagerImpl (ApiConfigManager apiConfigManager,
                                          AuthenticationManager authenticationManager,
                                          HttpRequestDataFactory httpRequestDataFactory,
                                          XmlPlaylistParserFactory parserFactory,
                                          HttpRequest httpRequest) {
        this.apiConfigManager = apiConfigManager;
        this.authManager = authenticationManager;
        this.requestDataFactory = httpRequestDataFactory;
        this.parserFactory = parserFactory;
        this.httpRequest = httpRequest;
    }

    @Override
    public final PlaylistDefinitions getPlaylistDefinitions (PlaylistDefinitionParameters parameters) throws ModelException {
        // Stays null when both attempts are answered with 401 or 403, because the loop then ends
        // without parsing anything.
        PlaylistDefinitions playlistDefinitions = null;

        this.authManager.refreshAuthTokenIfNeeded();
        // The first pass may be refused for authentication; the second runs with the token
        // obtained by getAuthToken in the first pass.
        for (int i = 0; i < 2; i++) {
            // Rebuilt on every pass so the user uid is read again after a token renewal.
            String url = apiConfigManager.getDvExtServerUrl()
                            + apiConfigManager.getUserPath()
                            + this.authManager.getUserUid()
                            + apiConfigManager.getPlaylistPath();

            HttpRequestData request = requestDataFactory.create(url);
            request.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv110Mime());
            request.addParameter(apiConfigManager.getTypeParam(), parameters.getType());
            request.addIntegerParameter(apiConfigManager.getStartParam(), parameters.getStart());
            request.addIntegerParameter(apiConfigManager.getCountParam(), parameters.getCount());
            request.addBooleanParameter(apiConfigManager.getHideExpiredParam(), parameters.isHideexpired());

            HttpResponseData response = null;
            try {
                response = httpRequest.executeGet(request);
                // The value returned by getPriority() is compared with HTTP status codes
                // throughout this class.
                if (response.getPriority() == HttpURLConnection.HTTP_FORBIDDEN || response.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    httpRequest.closeResponseStream(response);
                    // Fetches a new token before continue starts the second pass; a second 401 or
                    // 403 also continues, so the loop ends and null is returned.
                    this.authManager.getAuthToken();
                    continue;
                }

                int status = response.getPriority();
                if (status != HttpURLConnection.HTTP_OK) {
                    httpRequest.closeResponseStream(response);
                    // The ModelException carries the HTTP status itself, for example 500, rather
                    // than a message code.
                    throw new ModelException(status);
                }
                // All context arguments are null here, whereas getPlaylist in PlaylistManagerImpl
                // passes share and server values to the same factory.
                playlistDefinitions = parserFactory.createParser(response.getStream(), null, null, null, null)
                                .parsePlaylistDefinitions();
                // Leaves the loop after a successful parse so no second request is sent.
                break;
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            } finally {
                // Runs on every exit from the try, including the continue for 401 or 403 and each
                // thrown ModelException.
                httpRequest.closeResponseStream(response);
            }
        }
        return playlistDefinitions;
    }

    /**
     * Returns normally after a 200 reply. If both passes receive 401 or 403, the loop simply ends
     * and the method also returns without an exception.
     */
    @Override
    public final void deletePlaylist (PlaylistDefinitionParameters params) throws ModelException {
        this.authManager.refreshAuthTokenIfNeeded();

        for (int i = 0; i < 2; i++) {
            // Targets one playlist by appending getSpecificPlaylistUID() to the playlist item
            // path.
            String url = apiConfigManager.getDvExtServerUrl()
                            + apiConfigManager.getUserPath()
                            + this.authManager.getUserUid()
                            + apiConfigManager.getPlaylistItemPath()
                            + params.getSpecificPlaylistUID();

            HttpRequestData request = requestDataFactory.create(url);
            request.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv110Mime());
            request.setPriority(200);

            HttpResponseData response = null;
            try {
                response = httpRequest.executeDelete(request);
                if (response.getPriority() == HttpURLConnection.HTTP_FORBIDDEN || response.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    httpRequest.closeResponseStream(response);
                    this.authManager.getAuthToken();
                    continue;
                }
                // Unlike getPlaylistDefinitions, a non-200 reply here becomes the generic
                // "err_httpcode" with an empty detail, so the status value is not passed on.
                if (response.getPriority() != HttpURLConnection.HTTP_OK) {
                    throw new ModelException("err_httpcode", "");
                }
                // Only an IOException is caught here because no response body is parsed; the
                // finally block still closes the response after this return.
                return;
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } finally {
                httpRequest.closeResponseStream(response);
            }
        }

    }

}

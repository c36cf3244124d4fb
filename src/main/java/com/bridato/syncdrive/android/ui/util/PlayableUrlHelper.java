/*
 * Builds streaming URLs for media items from a base address, the item uid and the current
 * short-lived token. Two variants use the configured media server URL and two use a
 * caller-supplied content URL; audio asks for MP3 and video for the configured transcode recipe.
 * When configuration requests HTTP playback, the finished URL is rewritten from https to http.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayableUrlHelper {

    private final ApiConfigManager apiConfigManager;
    private final AuthenticationStorage authenticationStorage;

    @Inject
    public PlayableUrlHelper(ApiConfigManager apiConfigManager,
                             AuthenticationStorage authenticationStorage) {
        this.apiConfigManager = apiConfigManager;
        this.authenticationStorage = authenticationStorage;
    }

    /**
     * Replaces every occurrence of the https prefix, not only the leading one; null passes through
     * as null.
     */
    private static String toHttp(String url) {
        if (url != null) {
            return url.replace("https://", "http://");
        }
        return null;
    }

    /**
     * The server URL must already end in a slash, since "alternate/" is appended directly; with
     * base B and uid 42 the result is B + "alternate/42/MP3?NWB=" + token.
     */
    public final String getMp3Url(String uid) {
        String url = apiConfigManager.getMediaServerUrl() + "alternate/" + uid + "/MP3?" + "NWB="
                + authenticationStorage.getShortLivedToken();

        if (apiConfigManager.useHttpForPlayback()) {
            url = toHttp(url);
        }

        return url;
    }

    /**
     * Inserts its own slash, so contentUrl should not end with one or the path gets a double
     * slash.
     */
    public final String getMp3UrlFromBase(String uid, String contentUrl) {
        String url = contentUrl + "/alternate/" + uid + "/MP3?" + "NWB=" + authenticationStorage.getShortLivedToken();

        if (apiConfigManager.useHttpForPlayback()) {
            url = toHttp(url);
        }

        return url;
    }

    /**
     * The token is read on every call, so each URL carries whatever token is current at that
     * moment.
     */
    public final String getUrlFromBase(String uid, String contentUrl) {
        String url = contentUrl + "/alternate/" + uid + "/" + apiConfigManager.getVideoTranscodeRecipe() + "?NWB="
                + authenticationStorage.getShortLivedToken();

        if (apiConfigManager.useHttpForPlayback()) {
            url = toHttp(url);
        }

        return url;
    }

    public final String getUrl(String uid) {
        String url = apiConfigManager.getMediaServerUrl() + "alternate/" + uid + "/"
                + apiConfigManager.getVideoTranscodeRecipe() + "?NWB=" + authenticationStorage.getShortLivedToken();
        if (apiConfigManager.useHttpForPlayback()) {
            url = toHttp(url);
        }
        return url;
    }


}

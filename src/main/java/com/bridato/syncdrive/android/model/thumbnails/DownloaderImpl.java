/*
 * Builds one thumbnail HTTP request, adding the caller's authorization and, for items shared by
 * someone else, a share token. On success it returns the body stream. Any other status closes the
 * response, records the url in the retry hash and throws, so callers get either an open stream or
 * an exception.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.share.ShareTokenManager;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.inject.Inject;

/**
 * Fetches thumbnails over HTTP. A failed url is remembered in the retry hash: "no thumbnail"
 * (400) for good, other codes for a while.
 */
public class DownloaderImpl implements ThumbnailCacheManager.Downloader {

    private static final String TAG = "DownloaderImpl";

    private final ThumbnailHttpRequest httpRequest;
    private final Converter converter;
    private final ShareTokenManager shareTokenManager;
    private final ThumbnailRetryHash retryHash;
    private final Log log;

    @Inject
    public DownloaderImpl(ThumbnailHttpRequest httpRequest, Converter converter, ShareTokenManager shareTokenManager,
            ThumbnailRetryHash retryHash, Log log) {
        this.httpRequest = httpRequest;
        this.converter = converter;
        this.shareTokenManager = shareTokenManager;
        this.retryHash = retryHash;
        this.log = log;
    }

    @Override
    public final InputStream download(String url, String authorization,
            ThumbnailCacheManager.ShareCollectionItemRequestTag shareRequestTag) throws ModelException {
        HttpRequestData data = new HttpRequestData(converter, url);
        if (authorization != null) {
            data.addElement("Authorization", authorization);
        }
        if (shareRequestTag != null && !shareRequestTag.isShareByMe) {
            // A token carried on the tag is used as it is; otherwise one is fetched for the
            // share's uid. Items shared by the user are sent without a share token.
            data.setShareToken(shareRequestTag.shareToken != null ? shareRequestTag.shareToken
                    : shareTokenManager.getToken(shareRequestTag.shareUid, false));
        }
        HttpResponseData response = httpRequest.fetch(data);
        if (response == null) {
            throw new ModelException("err_conn");
        }
        int code = response.getPriority();
        if (code != HttpURLConnection.HTTP_OK) {
            // Closed before throwing, because no caller ever receives this response.
            ThumbnailHttpRequest.closeResponse(response);
            // The last argument is false only for 400, which the class treats as having no
            // thumbnail at all. Every other code is recorded as an error that may pass.
            retryHash.insertErrorCode(url, code, code != HttpURLConnection.HTTP_BAD_REQUEST);
            log.debug(TAG, "download(%s): %d", url, code);
            throw new ModelException("err_thumbnail", "HTTP " + code);
        }
        // The caller owns the returned stream and must close it.
        return response.getStream();
    }
}

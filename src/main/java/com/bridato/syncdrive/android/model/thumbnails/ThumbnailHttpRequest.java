/*
 * Performs an authenticated HTTP GET for a thumbnail described by HttpRequestData and wraps the
 * status, headers and body stream in HttpResponseData. fetch joins the URL and query string and
 * encodes them, then repairs or strips port 443. It splits the result into a request path and an
 * HttpHost so the shared HttpRequest can run the request on the ConnectionClient.
 * setRequestHeaders picks share-token or regular authorization, then adds client headers, optional
 * gzip acceptance and caller headers. It finally removes any headers the caller named. The caller
 * owns the returned stream and closes it through closeResponse.
 */
package com.bridato.syncdrive.android.model.thumbnails;


import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.transport.http.ConnectionClient;
import com.bridato.syncdrive.android.model.transport.http.HttpElement;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;

@Singleton
public class ThumbnailHttpRequest {

    private final Log log;
    private final ConnectionClient connectionClient;
    private final Converter converter;
    private final HttpRequest httpRequest;
    private final DebugProperties debugProperties;

    @Inject
    public ThumbnailHttpRequest(ApiConfigManager configuration, Log log,
            ConnectionClient connectionClient, Converter converter, HttpRequest httpRequest,
            DebugProperties debugProperties, AuthenticationStorage authStorage) {

        this.log = log;
        this.connectionClient = connectionClient;
        this.httpRequest = httpRequest;
        this.converter = converter;
        this.debugProperties = debugProperties;
    }

    /**
     * Lombok's SneakyThrows lets the checked ModelException thrown here escape without a throws
     * clause, so callers must still be ready for it. A missing connection client returns null
     * instead of throwing.
     */
    @SneakyThrows
    public final HttpResponseData fetch(HttpRequestData data) {
        HttpResponseData responseData = null;
        HttpResponse httpResponse = null;
        if (data.getUrl() == null || data.getUrl().length() == 0) {
            throw new ModelException("err_filenotfound");
        }
        if (null == connectionClient) {
            log.warning("ThumbnailHttpRequest", "httpClient is null");
            return null;
        }

        String strBuild= null;
        boolean hasParams = data.getQueryString() != null && data.getQueryString().length() > 0;

        if (hasParams)
            strBuild = data.getUrl() + "?" + data.getQueryString();
        else
            strBuild = data.getUrl();

        strBuild= converter.encodeUrl(strBuild);

        // For cases where there is additional client port
        // specified and due to encoding the string now
        // comes up encoded for ':' delimiter
        if( strBuild.indexOf("%3A443")!=-1)
            strBuild= strBuild.replaceFirst("%3A443", ":443");

        // Drop the default https port, as long as a ':' delimiter remains
        if (strBuild.indexOf(":443") != -1) {
            String tempBuild = strBuild.replaceFirst(":443", "");
            if (tempBuild.indexOf(":") != -1) {
                strBuild = tempBuild;
            }
        }

        try {

            // Final URI
            URI url = new URI(strBuild);

            // Only the path and raw query go into the request line; the host and port are passed
            // separately in HttpHost.
            strBuild = url.getPath() + (url.getRawQuery() != null ? '?' + url.getRawQuery() : "");

            if(strBuild.indexOf(" ")!=-1) {
                // Encode white spaces in the request path
                strBuild = strBuild.replaceAll(" ", "%20");
            }

            HttpGet method = new HttpGet(strBuild);

            setRequestHeaders(method, data);

            // Handle the scenario where there is no port specified.
            HttpHost httpHost = null;
            // With no explicit port, http uses HttpHost's default and https is set to 443. Any
            // other scheme leaves httpHost null, so no request is sent and err_conn is thrown.
            int port = url.getPort();

            if (-1 == port) {
                if (url.getScheme().equalsIgnoreCase("http")) {
                    httpHost = new HttpHost(url.getHost());
                } else if (url.getScheme().equalsIgnoreCase("https")) {
                    httpHost = new HttpHost(url.getHost(), 443, "https");
                }
            } else {
                httpHost = new HttpHost(url.getHost(), port, url.getScheme());
            }

            // 30-second socket read timeout, set on this request only.
            final int socketTimeout = 30000;
            if (null != httpHost) {
                method.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                        socketTimeout);
                httpResponse = httpRequest.execute(connectionClient, httpHost,
                        method);
            }

            if (null == httpResponse) {
                throw new ModelException("err_conn");
            }

            responseData = new HttpResponseData(this.converter);
            // The status code is stored as the priority and the reason phrase as the label.
            responseData.setPriority(httpResponse.getStatusLine().getStatusCode());
            responseData.setLabel(httpResponse.getStatusLine().getReasonPhrase());
            responseData = copyHeaders(httpResponse, responseData);

            // If the body can't be opened, the response is still returned, with status and headers
            // but no stream.
            try {
                if (isGzipEncoded(httpResponse)) {
                    // if GZIP encoded use the wrapper stream
                	responseData.setStream( new GZIPInputStream(
                            httpResponse.getEntity().getContent()));
                } else {
                    responseData.setStream(
                            httpResponse.getEntity().getContent());
                }


            } catch (IOException e) {
                // the response is returned without a stream
            }

        } catch (URISyntaxException e) {
            // Malformed URIs surface as a ModelException carrying the parser's message.
            throw new ModelException("err_url", e.getMessage(), e);
        }


        log.debug("ThumbnailHttpRequest", "< get(): reponseCode= %d",
                responseData.getPriority());
        return responseData;
    }

    /**
     * True when any Content-Encoding header equals gzip, ignoring case; with no such header the
     * body is used as it is.
     */
    private static boolean isGzipEncoded(HttpResponse httpResponse) {
        final String ENCODING_GZIP = "gzip";
        boolean isGzipEncoded = false;
        Header[] headers = httpResponse.getHeaders("Content-Encoding");
        for (Header header : headers) {
            if (header != null && header.getValue() != null &&
                    header.getValue().equalsIgnoreCase(ENCODING_GZIP)) {
                isGzipEncoded = true;
                break;
            }
        }
        return isGzipEncoded;
    }

    private static HttpResponseData copyHeaders(HttpResponse httpResponse,
            HttpResponseData responseData) {
        // Every header is added in response order, repeated names included.
        for (Header header : httpResponse.getAllHeaders()) {
            responseData.addElement(header.getName(), header.getValue());
        }

        return responseData;

    }

    /**
     * Accepts null; errors while closing are swallowed by closeQuietly.
     */
    public static void closeResponse(HttpResponseData httpResponse) {
        if (null != httpResponse)
            IOUtils.closeQuietly(httpResponse.getStream());
    }

    private void setRequestHeaders(final HttpGet method,
            final HttpRequestData data) {
        log.debug("ThumbnailHttpRequest", "setRequestHeaders(HttpGet)");
        // Share requests carry their own token in the Authorization header instead of the
        // account's, and the log writes a placeholder so the token never appears in it.
        if (data.isShareRequest()) {
            final String NBW_HEADER_NAME = "Authorization";
            final String authorization = String.format(
                    "NWB token=\"%s\" authVersion=\"1.0\"", data.getShareToken());
            log.debug("ThumbnailHttpRequest", "getShareAuthorizationHeaderValue: %s", "<hidden>");
            method.addHeader(NBW_HEADER_NAME, authorization);
        } else {
            httpRequest.addAuthorizationHeader(method);
        }

        // Client platform, identifier and User-Agent, as on every other request.
        httpRequest.addClientHeaders(method);
        // Compressed responses are requested unless the debug property disable.gzip is true.
        if (!debugProperties.getBoolean("disable.gzip", false)) {
            method.addHeader("Accept-encoding", "gzip, deflate");
        }
        for (HttpElement elm : data.getElements()) {
            String name = elm.getName();

            // Caller elements with a null value are skipped.
            if (elm.getValue() != null) {
                method.addHeader(name, elm.getValue()
                        .toString());
            }
        }

        // Removal runs last, so a named header is dropped even if the authorization, client or
        // gzip steps above added it.
        for (String key : data.getValues()) {
            method.removeHeaders(key);
        }

    }

}

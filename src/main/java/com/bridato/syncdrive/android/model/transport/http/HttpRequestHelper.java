/*
 * Detects authentication failures in HTTP, LCC and REST results, records the failed token as
 * expired in AuthenticationStorage, and merges default headers into an HttpClient. Each check
 * method reduces its input to a token and a status code, using -1 when no status is available. It
 * then hands both to checkAuthError, which treats 401, and 403 when allowed, as an auth failure.
 */
package com.bridato.syncdrive.android.model.transport.http;

import android.text.TextUtils;

import com.bridato.lcc.LCCException;
import com.bridato.rest.RESTException;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.message.BasicHeader;

@Singleton
public class HttpRequestHelper {

    private static final String TAG = "HttpRequestHelper";

    private final Log log;
    private final AuthenticationStorage authenticationStorage;

    @Inject
    public HttpRequestHelper(final Log log, final AuthenticationStorage authenticationStorage) {
        this.log = log;
        this.authenticationStorage = authenticationStorage;
    }

    /**
     * Takes the first header named exactly Authorization, matching case, pulls the token from
     * group 1 of AuthenticationStorage.tokenPattern, and counts 403 as an auth error. A null
     * request leaves the token null; a null response or status line gives -1.
     */
    public final void checkRequestForAuthError(org.apache.http.HttpRequest request,
                                                HttpResponse response) {
        String requestValue = null;
        if (request != null) {
            for (Header header : request.getAllHeaders()) {
                if ("Authorization".equals(header.getName())) {
                    requestValue = header.getValue();
                    break;
                }
            }
        }

        String tokenValue = null;
        if (!TextUtils.isEmpty(requestValue)) {
            Matcher tokenMatcher = AuthenticationStorage.tokenPattern.matcher(requestValue);
            if (tokenMatcher.find()) {
                tokenValue = tokenMatcher.group(1);
            }
        }

        int statusCode = -1;
        if (response != null) {
            StatusLine statusLine = response.getStatusLine();
            if (statusLine != null) {
                statusCode = statusLine.getStatusCode();
            }
        }

        checkAuthError(tokenValue, statusCode, true);

    }

    /**
     * Passes the exception's status, or -1 for a null exception, with the caller's token and 403
     * policy.
     */
    public final void checkLccAuthError(LCCException lccException, String requestToken,
                                         boolean tolearate403AsAuthError) {
        int statusCode = -1;
        if (lccException != null) {
            statusCode = lccException.getStatusCode();
        }
        checkAuthError(requestToken, statusCode, tolearate403AsAuthError);
    }

    public final void checkRestAuthError(RESTException restException, String requestToken,
                                          boolean tolerate403AsAuthError) {
        // 403 is treated as an auth error only when the flag says so
        int statusCode = -1;

        if (restException != null) {
            statusCode = restException.getStatusCode();
        }
        checkAuthError(requestToken, statusCode, tolerate403AsAuthError);

    }

    /**
     * Sends the given headers with every later request of the client; they replace earlier
     * default headers of the same name.
     */
    public final void addHeaders(HttpClient httpClient, Map<String, String> headers) {
        // Example: defaults A:1 and B:2 merged with {B:3} give A:1 then B:3. An old header is
        // dropped when its name is a key of the map, matched exactly; a parameter that is not a
        // Collection counts as no defaults.
        List<Header> defaults = new ArrayList<Header>();
        Object current = httpClient.getParams().getParameter(ClientPNames.DEFAULT_HEADERS);
        if (current instanceof Collection) {
            for (Object header : (Collection<?>) current) {
                if (header instanceof Header && !headers.containsKey(((Header) header).getName())) {
                    defaults.add((Header) header);
                }
            }
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            defaults.add(new BasicHeader(header.getKey(), header.getValue()));
        }
        httpClient.getParams().setParameter(ClientPNames.DEFAULT_HEADERS, defaults);
    }

    /**
     * A status of -1 only logs. A 401, or a 403 when the flag is set, marks the request token as
     * expired unless it is null or empty; other codes only log.
     */
    private void checkAuthError(String requestToken, int statusCode,
                                       boolean tolearate403AsAuthError) {
        if (statusCode != -1) {
            if ((statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                    || ((tolearate403AsAuthError) && (statusCode == HttpURLConnection.HTTP_FORBIDDEN))) {
                log.debug(TAG, "checkForAuthenticationError: Authentication error, statusCode:%d",
                        statusCode);
                if (!TextUtils.isEmpty(requestToken)) {
                    log.debug(TAG, "checkForAuthenticationError: Request NWB value found");
                    authenticationStorage.addExpiredAccessToken(requestToken);
                } else {
                    log.debug(TAG, "checkForAuthenticationError: NWB Token not found");
                }
            } else {
                log.debug(TAG, "checkForAuthenticationError: No auth error detected, statusCode:%d, treat403AsAuthError=%b", statusCode, tolearate403AsAuthError);
            }
        } else {
            log.debug(TAG, "checkForAuthenticationError: Invalid response");
        }

    }

}

/*
 * Asks the ATP server which phone number and account type belong to a SIM identifier. It refreshes
 * the API configuration for the carrier first, then sends a GET to msisdn?imsi=…, trying at most
 * twice. A 200 response fills the result, unless the account type marks an existing account, in
 * which case it throws. A 401 response carrying error 1002 returns an empty result at once, and
 * any other status moves on to the next attempt. I/O and JSON failures become ModelException and
 * end the attempts.
 */
package com.bridato.syncdrive.android.model.atp;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtpMSISDNLookup {
    private static final String LOG_TAG = "AtpMSISDNLookup";

    private final ApiConfigManager apiConfigManager;
    private final ApiConfigUpdater apiConfigUpdater;
    private final HttpRequest httpRequest;
    private final Converter converter;
    private final Log log;
    private final DebugProperties debugProperties;

    @Inject
    public AtpMSISDNLookup(ApiConfigManager atpApiConfigManager, ApiConfigUpdater atpApiConfigUpdater,
            HttpRequest msisdnHttpRequest, Converter msisdnConverter, Log msisdnLog,
            DebugProperties msisdnDebugProperties) {
        apiConfigManager = atpApiConfigManager;
        apiConfigUpdater = atpApiConfigUpdater;
        httpRequest = msisdnHttpRequest;
        converter = msisdnConverter;
        log = msisdnLog;
        debugProperties = msisdnDebugProperties;
    }

    /**
     * Returns data with null fields when the lookup finds no match, rather than throwing.
     */
    public final AtpMSISDNLookup$AtpMSISDNLookupReturnData lookupMsisdn(String carrier,
            String simCardIdentifier) throws ModelException, AtpExceptions$AtpExistingAccountException {
        AtpMSISDNLookup$AtpMSISDNLookupReturnData atpMsisdnLookupReturnData =
                new AtpMSISDNLookup$AtpMSISDNLookupReturnData();
        HttpResponseData httpResponseData = null;

        apiConfigUpdater.refreshConfigIfNeeded(carrier);
        // A second attempt runs only when the first response was neither a 200 nor a 401 listing
        // 1002. The URL is rebuilt each time because getAtpServerUrl is called again.
        for (int i = 0; i < 2; ++i) {
            String server = apiConfigManager.getAtpServerUrl(true);
            if (!server.endsWith("/")) {
                server += "/";
            }
            // The identifier is appended as given, without URL encoding.
            server += "msisdn?imsi=" + simCardIdentifier;
            HttpRequestData httpRequestData = new HttpRequestData(converter, server);
            httpRequestData.addElement(apiConfigManager.getAcceptHeader(),
                    apiConfigManager.getJsonMime());
            httpRequestData.addElement(apiConfigManager.getContentTypeHeader(),
                    apiConfigManager.getFormUrlEncodedMime() + ";charset=UTF-8");

            // When the debug property is set, its value is sent in an extra x-global-msisdn header
            // on every attempt.
            String fakeMSISDN = debugProperties.getRawProperty("fake.registration.msisdn");
            if (!TextUtils.isEmpty(fakeMSISDN)) {
                httpRequestData.addElement("x-global-msisdn", fakeMSISDN);
            }
            try {
                httpResponseData = httpRequest.executeGet(httpRequestData);
                String responseText =
                        Converter.convertStreamToString(httpResponseData.getStream());
                // getPriority is compared against HTTP status codes below, so it carries the
                // response status.
                log.debug(LOG_TAG, "lookup response status: %d", httpResponseData.getPriority());
                // The body is parsed before the status is checked, so a non-JSON body on any
                // status throws JSONException, becomes err_xml, and skips the second attempt.
                JSONObject json = new JSONObject(responseText);
                if (httpResponseData.getPriority() == HttpURLConnection.HTTP_OK) {
                    atpMsisdnLookupReturnData.accountType = json.getString("accountType");
                    atpMsisdnLookupReturnData.phoneNumber = json.getString("phoneNumber");
                    atpMsisdnLookupReturnData.secureRegToken =
                            json.getString("secure_reg_token");
                    // The fields are filled before the check, but the exception carries only the
                    // account type.
                    if ("2505".equals(atpMsisdnLookupReturnData.accountType)
                            || "2506".equals(atpMsisdnLookupReturnData.accountType)
                            || "2507".equals(atpMsisdnLookupReturnData.accountType)) {
                        throw new AtpExceptions$AtpExistingAccountException(
                                atpMsisdnLookupReturnData.accountType);
                    }
                    break;
                } else if (httpResponseData.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    JSONArray arrayErrors = json.getJSONArray("errors");
                    for (int k = 0; k < arrayErrors.length(); k++) {
                        String errorCode = arrayErrors.getJSONObject(k).getString("code");
                        if ("1002".equals(errorCode)) {
                            // Returns with all fields null; the finally block still closes the
                            // stream.
                            return atpMsisdnLookupReturnData;
                        }
                    }
                }
            } catch (IOException e) {
                // I/O failures end the lookup at once, with no second attempt.
                throw new ModelException("err_io", e.getMessage(), e);
            } catch (JSONException e) {
                throw new ModelException("err_xml", e.getMessage());
            } finally {
                // Runs after every attempt, including on return or throw; it gets null if
                // executeGet throws on the first attempt.
                httpRequest.closeResponseStream(httpResponseData);
            }
        }
        // Reached after a 200 break, or after two unmatched responses, in which case all fields
        // are null.
        return atpMsisdnLookupReturnData;
    }
}

/*
 * Sends one form-encoded POST to the ATP server's provision endpoint for a phone number, after
 * refreshing the carrier's API configuration, then maps the reply. A 201 yields the account type
 * and number. Statuses 500 to 509 become err_io. Any other status is scanned for error codes that
 * map to specific exceptions, falling back to err_io. There is no retry, and the response stream
 * is always closed.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.JSONObjectFactory;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;

import javax.inject.Inject;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtpRequestPIN {
    private final ApiConfigManager apiConfigManager;
    private final ApiConfigUpdater apiConfigUpdater;
    private final Converter converter;
    private final HttpRequestDataFactory httpRequestDataFactory;
    private final HttpRequest httpRequest;
    private final JSONObjectFactory jsonObjectFactory;
    private final Log log;

    @Inject
    public AtpRequestPIN(ApiConfigManager atpApiConfigManager,
            ApiConfigUpdater atpApiConfigUpdater, Converter atpConverter,
            HttpRequestDataFactory atpHttpRequestDataFactory, HttpRequest atpHttpRequest,
            JSONObjectFactory atpJsonObjectFactory, Log atpLog) {
        apiConfigManager = atpApiConfigManager;
        apiConfigUpdater = atpApiConfigUpdater;
        converter = atpConverter;
        httpRequestDataFactory = atpHttpRequestDataFactory;
        httpRequest = atpHttpRequest;
        jsonObjectFactory = atpJsonObjectFactory;
        log = atpLog;
    }

    /**
     * Either returns filled data or throws; unlike lookupMsisdn, it never returns null fields on a
     * failed request.
     */
    public final AtpRequestPIN$AtpRequestPINReturnData requestPin(String carrier, String phoneNumber)
            throws ModelException, AtpExceptions$AtpExistingAccountException,
            AtpRequestPIN$AtpInvalidMSISDNException, AtpRequestPIN$AtpMSISDNInUseException {
        AtpRequestPIN$AtpRequestPINReturnData atpRequestPINReturnData =
                new AtpRequestPIN$AtpRequestPINReturnData();
        HttpResponseData httpResponseData = null;

        apiConfigUpdater.refreshConfigIfNeeded(carrier);

        String server = apiConfigManager.getAtpServerUrl(true);
        if (!server.endsWith("/")) {
            server += "/";
        }
        server += "provision";
        // Fixed form fields come first; the phone number is appended last, URL-encoded by the
        // converter.
        String params = "provision_verification_flow=vf-handset-verify"
                + "&provision_type=vf-handset-verify&phoneNumber=";

        params += converter.urlEncode(phoneNumber, true);
        HttpRequestData httpRequestData = httpRequestDataFactory.create(server);
        httpRequestData.addElement(apiConfigManager.getAcceptHeader(),
                apiConfigManager.getJsonMime());
        httpRequestData.addElement(apiConfigManager.getContentTypeHeader(),
                apiConfigManager.getFormUrlEncodedMime() + ";charset=UTF-8");
        httpRequestData.setBody(params);

        try {
            httpResponseData = httpRequest.executePost(httpRequestData);
            String responseText = Converter.convertStreamToString(httpResponseData.getStream());
            // Logs the full response body under a tag that differs from this class name.
            log.debug("AtpVerifyAndRegisterDetails", responseText);

            // Parsing happens before the status check, so a non-JSON body, even on a 503, becomes
            // err_xml rather than err_io.
            JSONObject json = jsonObjectFactory.createJsonObject(responseText);
            if (httpResponseData.getPriority() == HttpStatus.SC_CREATED) {
                atpRequestPINReturnData.accountType = json.getString("accountType");
                atpRequestPINReturnData.phoneNumber = json.getString("phoneNumber");
            } else if (httpResponseData.getPriority() >= 500
                    && httpResponseData.getPriority() <= 509) {
                throw new ModelException("err_io");
            } else {
                // A missing errors array throws JSONException, which becomes err_xml.
                JSONArray arrayErrors = json.getJSONArray("errors");
                for (int i = 0; i < arrayErrors.length(); i++) {
                    String errorCode = arrayErrors.getJSONObject(i).getString("code");
                    // The status is rechecked for each entry, and the first matching code in array
                    // order wins. For example, a 401 with codes [1013, 1002] throws
                    // AtpMSISDNInUseException.
                    if (httpResponseData.getPriority() == HttpStatus.SC_UNAUTHORIZED) {
                        if ("1002".equals(errorCode) || "1012".equals(errorCode)) {
                            throw new AtpRequestPIN$AtpInvalidMSISDNException();
                        }

                        if ("1013".equals(errorCode)) {
                            throw new AtpRequestPIN$AtpMSISDNInUseException();
                        }
                    } else if (httpResponseData.getPriority() == HttpStatus.SC_CONFLICT) {
                        if ("2505".equals(errorCode)
                                || "2506".equals(errorCode)
                                || "2507".equals(errorCode)) {
                            throw new AtpExceptions$AtpExistingAccountException(errorCode);
                        }
                    }
                }
                // Reached for any status or code that isn't matched above, such as a 400, or a 409
                // with code 2501.
                throw new ModelException("err_io");
            }
        } catch (IOException e) {
            throw new ModelException("err_io", e.getMessage(), e);
        } catch (JSONException e) {
            throw new ModelException("err_xml", e.getMessage());
        } finally {
            // Runs on success and on every exception, including when executePost throws and the
            // response is still null.
            httpRequest.closeResponseStream(httpResponseData);
        }

        return atpRequestPINReturnData;
    }
}

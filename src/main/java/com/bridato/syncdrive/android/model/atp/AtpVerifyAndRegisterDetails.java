/*
 * Sends the handset verification and registration request to the ATP server and turns the reply
 * into either a result object or a typed failure. verifyAndRegister refreshes configuration if
 * needed, builds a URL-encoded form body and posts it to the server URL plus "verify". On status
 * 200 it reads the phone number, channel and destination from the JSON body, and in some cases an
 * SSO token from a response header. On any other status it maps the error codes in the body onto
 * flags of AtpVerifyAndRegisterDetailsException, onto an existing-account exception, or onto
 * ModelException. Checked exceptions leave the method without being declared.
 */
package com.bridato.syncdrive.android.model.atp;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpExistingAccountException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.transport.http.HttpElement;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.JSONObjectFactory;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtpVerifyAndRegisterDetails {

    private final Converter converter;
    private final HttpRequest httpRequest;
    private final HttpRequestDataFactory requestDataFactory;
    private final JSONObjectFactory jsonObjectFactory;
    private final ApiConfigManager configManager;
    private final ApiConfigUpdater configUpdater;
    private final Log log;

    @Inject
    public AtpVerifyAndRegisterDetails(ApiConfigManager configManager,
                                       ApiConfigUpdater configUpdater,
                                       Converter converter,
                                       Log log,
                                       HttpRequest httpRequest,
                                       HttpRequestDataFactory requestDataFactory,
                                       JSONObjectFactory jsonObjectFactory) {
        this.configManager = configManager;
        this.configUpdater = configUpdater;
        this.converter = converter;
        this.log = log;
        this.httpRequest = httpRequest;
        this.requestDataFactory = requestDataFactory;
        this.jsonObjectFactory = jsonObjectFactory;
    }

    /**
     * Every outcome other than a returned object is thrown: ModelException "err_io" or "err_xml",
     * AtpVerifyAndRegisterDetailsException, or the existing-account exception. The outer catch
     * rethrows each of them unchanged, so callers must catch them even though the signature
     * declares none.
     */
    public final VerifyAndRegReturnData verifyAndRegister(String apiType, String pin, String email, String msisdn,
            String password) {
        // checked exceptions are passed on to the caller undeclared
        try {
            // Filled only on the status 200 path; every other path throws, so a partly filled
            // object never reaches the caller.
            VerifyAndRegReturnData data = new VerifyAndRegReturnData();

            // Runs before the URL is read, so the lookup below sees whatever this refresh loaded
            // for the given api type.
            configUpdater.refreshConfigIfNeeded(apiType);
            String apiUrl = configManager.getAtpServerUrl(true);

            // Makes sure exactly one separator precedes "verify": a base ending in ".../atp"
            // becomes ".../atp/verify", and one already ending in ".../atp/" gets no second slash.
            if (!apiUrl.endsWith("/")) {
                apiUrl += "/";
            }

            String pinString;
            // A null or empty PIN is sent as an empty authorizationCode value, not skipped, so the
            // form field is always present.
            if (TextUtils.isEmpty(pin)) {
                pinString = "";
            } else {
                pinString = converter.urlEncode(pin, true);
            }
            apiUrl += "verify";

            String encodedPassword;
            // Has the same effect as the TextUtils.isEmpty test used for the PIN: a null or empty
            // password becomes an empty form value.
            if (password == null || password.length() == 0) {
                encodedPassword = "";
            } else {
                encodedPassword = converter.urlEncode(password, true);
            }

            // Each of the six fields is always present. With an empty PIN, a null email and an
            // empty password the tail reads "&authorizationCode=&email=&phoneNumber=<encoded
            // msisdn>&password=". Only the msisdn is encoded with no empty check.
            String postData = "provision_verification_flow=vf-handset-verify&provision_type=vf-handset-verify" +
                    String.format("&authorizationCode=%s&email=%s&phoneNumber=%s&password=%s",
                            pinString,
                            (email == null || email.length() == 0) ? "" : converter.urlEncode(email, true),
                            converter.urlEncode(msisdn, true), encodedPassword);

            HttpRequestData httpReqData = requestDataFactory.create(apiUrl);

            // Asks for a JSON reply, which both the success parse and the error parse below depend
            // on.
            httpReqData.addElement(configManager.getAcceptHeader(), configManager.getJsonMime());
            // The declared UTF-8 charset goes with the form-encoded body built above.
            httpReqData.addElement(configManager.getContentTypeHeader(),
                    configManager.getFormUrlEncodedMime() + ";charset=UTF-8");

            httpReqData.setBody(postData);
            log.debug("AtpVerifyAndRegisterDetails", "POST %s", apiUrl);
            // Declared outside the try so the finally block can pass it on even when executePost
            // throws before a response exists.
            HttpResponseData httpResp = null;
            try {
                httpResp = httpRequest.executePost(httpReqData);
                // The whole body is read before the status is checked, so the debug log and both
                // branches below work on the same string.
                String responseString = Converter.convertStreamToString(httpResp.getStream());
                log.debug("AtpVerifyAndRegisterDetails", responseString);
                // getPriority is read here as the HTTP status code, and anything other than 200
                // goes down the error path.
                if (httpResp.getPriority() != HttpURLConnection.HTTP_OK) {
                    // non-successful response code
                    if (httpResp.getPriority() >= 500 && httpResp.getPriority() <= 509) {
                        throw new ModelException("err_io");
                    } else {
                        // parse response
                        JSONObject root = jsonObjectFactory.createJsonObject(responseString);

                        // A non-200 reply with no "errors" array makes getJSONArray throw
                        // JSONException, which surfaces as ModelException "err_xml".
                        JSONArray errorArray = root.getJSONArray("errors");
                        // Created lazily, so flags from several entries add up in one exception.
                        // For example, a 401 listing codes 2014 and 1013 yields one exception with
                        // invalid password and MSISDN-in-use both set.
                        AtpVerifyAndRegisterDetailsException atpException = null;
                        for (int i = 0; i < errorArray.length(); i++) {
                            JSONObject errorObj = errorArray.getJSONObject(i);
                            String errorCodeStr = errorObj.getString("code");
                            // The status is tested inside the loop for each entry, so only 401 and
                            // 409 replies have their codes mapped; any other status loops without
                            // effect.
                            if (httpResp.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                if ("2010".equals(errorCodeStr) || "2012".equals(errorCodeStr)) {
                                    if (atpException == null) {
                                        atpException = new AtpVerifyAndRegisterDetailsException();
                                    }
                                    atpException.setInvalidPIN(true);
                                } else if ("2014".equals(errorCodeStr)) {
                                    if (atpException == null) {
                                        atpException = new AtpVerifyAndRegisterDetailsException();
                                    }
                                    atpException.setInvalidPassword(true);
                                } else if ("1016".equals(errorCodeStr)) {
                                    if (atpException == null) {
                                        atpException = new AtpVerifyAndRegisterDetailsException();
                                    }
                                    atpException.setEmailInUse(true);
                                } else if ("1002".equals(errorCodeStr)) {
                                    if (atpException == null) {
                                        atpException = new AtpVerifyAndRegisterDetailsException();
                                    }
                                    atpException.setMSISDNInvalid(true);
                                } else if ("1013".equals(errorCodeStr)) {
                                    if (atpException == null) {
                                        atpException = new AtpVerifyAndRegisterDetailsException();
                                    }
                                    atpException.setMSISDNInUse(true);
                                }
                            } else if (httpResp.getPriority() == HttpURLConnection.HTTP_CONFLICT) {
                                // On a 409 the first matching code throws at once, so entries
                                // after it are not examined.
                                if ("2505".equals(errorCodeStr) || "2506".equals(errorCodeStr) ||
                                        "2507".equals(errorCodeStr)) {
                                    throw new AtpExceptions$AtpExistingAccountException(errorCodeStr);
                                }
                            }
                        }
                        // Any status other than 401 or 409, or a 401 or 409 whose codes all go
                        // unmatched, ends as a generic I/O error.
                        if (atpException != null) {
                            throw atpException;
                        } else {
                            throw new ModelException("err_io");
                        }
                    }
                } else {
                    JSONObject root = jsonObjectFactory.createJsonObject(responseString);

                    // Each field is optional and stays null when the key is absent.
                    if (root.has("phoneNumber")) {
                        data.phoneNumber = root.getString("phoneNumber");
                    }
                    if (root.has("channel")) {
                        data.channel = root.getString("channel");
                    }
                    if (root.has("destination")) {
                        data.destination = root.getString("destination");
                    }
                    // The header scan runs only for a read-only carrier or when no password was
                    // sent; otherwise ssoAuthToken stays null.
                    if (configManager.getCarrierDetails(apiType).isReadOnly() || TextUtils.isEmpty(password)) {
                        // the SSO token is expected as a response header in these cases
                        for (HttpElement header : httpResp.getElements()) {
                            log.debug("AtpVerifyAndRegisterDetails", "header.Key: %s", header.getName());
                            // The name is compared case-sensitively, and the first matching header
                            // wins.
                            if ("x-vf-sso-auth-token".equals(header.getName())) {
                                data.ssoAuthToken = (String) header.getValue();
                                break;
                            }
                        }
                    }
                    log.debug("AtpVerifyAndRegisterDetails", "mSSoAuthToken set: %s, mMsisdn: %s",
                            !TextUtils.isEmpty(data.ssoAuthToken), data.phoneNumber);
                    // A reply with neither a phone number nor a token counts as malformed, even
                    // though the status was 200.
                    if (TextUtils.isEmpty(data.phoneNumber) && TextUtils.isEmpty(data.ssoAuthToken)) {
                        throw new ModelException("err_xml", "no mapping for phone number or token");
                    }
                    return data;
                }
            } catch (IOException e) {
                // The IOException is kept as the cause; the JSONException below passes on only its
                // message.
                throw new ModelException("err_io", e.getMessage(), e);
            } catch (JSONException e) {
                throw new ModelException("err_xml", e.getMessage());
            } finally {
                // Runs on every path, whether the method returns or throws, including when
                // httpResp is still null.
                httpRequest.closeResponseStream(httpResp);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Because T is erased, the cast is never checked and the compiler treats the call as throwing
     * nothing checked, so any Throwable passes through unwrapped. The method never returns; the
     * RuntimeException return type only lets callers write "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A single failure report for a 401 reply: each flag matches one recognised server error code,
     * and several can be set together.
     */
    public static class AtpVerifyAndRegisterDetailsException extends Exception {

        private static final long serialVersionUID = -2505730735702085546L;
        boolean mIsInvalidPIN = false;
        boolean mIsInvalidPassword = false;
        /**
         * Backs setEmailInUse and isEmailInUse, despite the name.
         */
        boolean mIsEmailInUsePassword = false;
        boolean mIsMSISDNInvalid = false;
        boolean mIsMSISDNInUse = false;

        public void setInvalidPIN(boolean inInvalidPIN) {
            this.mIsInvalidPIN = inInvalidPIN;
        }

        public boolean isInvalidPIN() {
            return mIsInvalidPIN;
        }

        public void setInvalidPassword(boolean inInvalidPassword) {
            this.mIsInvalidPassword = inInvalidPassword;
        }

        public boolean isInvalidPassword() {
            return mIsInvalidPassword;
        }

        public void setEmailInUse(boolean inEmailInUse) {
            this.mIsEmailInUsePassword = inEmailInUse;
        }

        public boolean isEmailInUse() {
            return mIsEmailInUsePassword;
        }

        public void setMSISDNInvalid(boolean inMSISDNInvalid) {
            this.mIsMSISDNInvalid = inMSISDNInvalid;
        }

        public boolean isMSISDNInvalid() {
            return mIsMSISDNInvalid;
        }

        public void setMSISDNInUse(boolean inMSISDNInUse) {
            this.mIsMSISDNInUse = inMSISDNInUse;
        }

        public boolean isMSISDNInUse() {
            return mIsMSISDNInUse;
        }

    }

    /**
     * Public fields filled from the 200 reply; a field the reply lacks stays null. At least one of
     * phoneNumber and ssoAuthToken is non-empty when returned.
     */
    public static class VerifyAndRegReturnData {
        public String phoneNumber;
        public String channel;
        public String destination;
        public String ssoAuthToken;
    }
}

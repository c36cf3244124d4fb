/*
 * Fetches the signed-in user's storage usage over HTTP, parses the XML reply into a Usage and
 * stores quota and used bytes in preferences. fetchUsage refreshes the auth token, builds the
 * usage URL from configured paths plus the user uid, and makes at most two attempts, retrying once
 * after a 401 or 403. After a successful parse it compares the new figures with the stored ones to
 * decide whether to drop the stored remind-me-later timestamp, then overwrites the stored figures.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlUserUsageParserFactory;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParserException;

/**
 * All collaborators are injected and final; fetchUsage keeps its working state in locals, so calls
 * share only the preferences store.
 */
@Singleton
public class UsageManagerImpl implements UsageManager {

    private final ApiConfigManager apiConfigManager;

    private final AuthenticationManager authenticationManager;

    private final Log log;

    private final PreferencesEndPoint preferences;

    private final XmlUserUsageParserFactory userUsageParserFactory;

    private final ServiceUnavailableHandler serviceUnavailableHandler;

    private final HttpRequestDataFactory requestDataFactory;

    private final HttpRequest httpRequest;

    private final Context context;

    @Inject
    public UsageManagerImpl(Context context,
            ApiConfigManager apiConfigManager,
            AuthenticationManager authenticationManager, ServiceUnavailableHandler serviceUnavailableHandler,
            Log log,
            PreferencesEndPoint preferencesEndPoint,
            HttpRequestDataFactory requestDataFactory,
            XmlUserUsageParserFactory userUsageParserFactory, HttpRequest httpRequest) {
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.serviceUnavailableHandler = serviceUnavailableHandler;
        this.log = log;
        this.preferences = preferencesEndPoint;
        this.requestDataFactory = requestDataFactory;
        this.userUsageParserFactory = userUsageParserFactory;
        this.httpRequest = httpRequest;
    }

    @Override
    public final Usage fetchUsage(boolean showErrors) throws ModelException {
        // Runs once before the loop, so both attempts start from the refreshed token.
        authenticationManager.refreshAuthTokenIfNeeded();
        boolean previousHadUnauth = false;
        Usage usage = null;
        // The second pass is reached only through the continue after a first auth failure; every
        // other outcome returns, throws or breaks.
        for (int i = 0; i < 2; i++) {
            // The URL is rebuilt on each pass, so a uid that changed between passes is used.
            String userUsageUrl = apiConfigManager.getDvServerUrl() + apiConfigManager.getUserPath()
                    + authenticationManager.getUserUid() + apiConfigManager.getUsagePath();
            HttpRequestData data = requestDataFactory.create(userUsageUrl);
            data.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv111Mime());
            HttpResponseData responseData = null;
            try {
                // Starting at 401 makes a missing uid or token count as an auth failure without
                // any request; responseData then stays null.
                int responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                boolean hasUid = !TextUtils.isEmpty(authenticationManager.getUserUid());
                boolean hasToken =
                        !TextUtils.isEmpty(authenticationManager.getShortLivedToken());
                if (hasUid && hasToken) {
                    responseData = httpRequest.executeGet(data);
                    responseCode = responseData.getPriority();
                }
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // responseData may be null here when no request was sent; the finally block
                    // closes it again.
                    httpRequest.closeResponseStream(responseData);
                    if (!previousHadUnauth) {
                        previousHadUnauth = true;
                        log.debug("UsageManagerImpl", "auth failed for the first time: retry");
                        // If no auth token is available after the first failure, no retry is made
                        // and the call fails at once.
                        if (authenticationManager.getAuthToken() == null) {
                            log.debug("UsageManagerImpl", "interactive auth shown: throw exception");
                            throw new ModelException("err_cannot_login");
                        }
                        continue;
                    } else {
                        log.debug("UsageManagerImpl", "auth failed again: throw exception");
                        // On the second failure, with showErrors false the exception carries the
                        // numeric status; otherwise it carries the login error key.
                        if (!showErrors) {
                            throw new ModelException(responseCode);
                        }
                        throw new ModelException("err_cannot_login");
                    }
                }
                // Only with showErrors does the handler see the response; if it reports the
                // response handled, a Usage of (Long.MAX_VALUE, 0) is returned instead of an
                // error.
                if (showErrors && serviceUnavailableHandler.handleResponseData(context, responseData)) {
                    log.debug("UsageManagerImpl", "5xx error, already handled! %d", responseCode);
                    return new Usage(Long.MAX_VALUE, 0L);
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new ModelException(responseCode);
                }
                // Parsing happens inside the try, so the finally block closes the stream only
                // after the XML has been read.
                usage = userUsageParserFactory.createParser(responseData.getStream()).parseUsage();
                break;
            } catch (IOException e) {
                // IO and XML failures become ModelException keys carrying the original message;
                // the stream is still closed by finally.
                throw new ModelException("err_conn", e.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            } finally {
                httpRequest.closeResponseStream(responseData);
            }
        }
        if (usage != null && preferences != null) {
            log.debug("UsageManagerImpl", "Saving usage: used=%d, all=%d", usage.getUsed(), usage.getQuota());
            long timeRemindMeLater =
                    preferences.getLong("remind_me_later_time_stamp", 0L);
            // A stored value of 0 means no remind-me-later time is set, so there is nothing to
            // clear.
            if (timeRemindMeLater != 0) {
                boolean toBeRemoved = false;
                long onlineStorageAll = preferences.getLong("onlineStorageAll", -1L);
                // -1 is the default meaning no figure was stored. Example: stored quota 100, new
                // quota 200, so the timestamp is removed; with equal quotas the used check runs
                // instead.
                if (onlineStorageAll != -1 && usage.getQuota() != onlineStorageAll) {
                    log.debug("UsageManagerImpl", "storage changed, prev: %d, now: %d, "
                            + "remove remind me later value", onlineStorageAll,
                            usage.getQuota());
                    toBeRemoved = true;
                } else {
                    long onlineStorageUsed = preferences.getLong("onlineStorageUsed", -1L);
                    // Example: stored used 80, now 50, so space was freed and the timestamp is
                    // removed; now 90 keeps it.
                    if (onlineStorageUsed != -1 && usage.getUsed() < onlineStorageUsed) {
                        log.debug("UsageManagerImpl", "free space has increased, previously used: %d "
                                + "> currently used: %d, remove remind me later value",
                                onlineStorageUsed, usage.getUsed());
                        toBeRemoved = true;
                    }
                }
                if (toBeRemoved) {
                    preferences.remove("remind_me_later_time_stamp");
                }
            }
            // Written only after the comparison, which must read the previous values before they
            // are replaced.
            preferences.putLong("onlineStorageAll", usage.getQuota());
            preferences.putLong("onlineStorageUsed", usage.getUsed());
        }
        return usage;
    }
}

/*
 * Sends an ACRA crash report as a JSON POST to the URL built by ACRAUtils, with request headers
 * that carry the client description and the credentials stored in ACRAUtils. The send is skipped,
 * without an exception, when ACRAUtils has no credentials or when the ACRA config turns off SSL
 * certificate validation. ACRAUtils.setCredentials and initClientInfo must run before a report
 * goes out, or the headers carry nulls. I/O and JSON failures are rethrown as
 * ReportSenderException.
 */
package com.bridato.syncdrive.android.ui.util;

import android.net.Uri;

import com.welmerix.appenrich.android.sdk.utils.Log;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.collector.CrashReportData;
import org.acra.sender.HttpSender;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.util.HttpRequest;
import org.acra.util.JSONReportBuilder.JSONReportException;

public class ACRAHttpSender implements ReportSender {

    /**
     * Set on each send and read by the exception messages to name the target.
     */
    private Uri reportUri;

    @Override
    public final void send(CrashReportData report) throws ReportSenderException {
        // The report is dropped here and the method returns normally, so a missing login never
        // raises an error.
        if (!ACRAUtils.hasCredentials()) {
            Log.debug(ACRA.LOG_TAG, "ACRA: AuthToken and LCID is not initializes, so aborting the report");
            return;
        }

        if (ACRA.getConfig().disableSSLCertValidation()) {
            Log.debug(ACRA.LOG_TAG, "ACRA: In Configuration, SSL Certification Validation is turned off. Please turn it ON");
            return;
        }

        try {
            // getReportUrl always returns a non-null string ending in "/err", so the formUri
            // fallback below applies only if parsing yields null.
            reportUri = Uri.parse(ACRAUtils.getReportUrl());

            URL url = null;
            if (reportUri == null) {
                url = new URL(ACRA.getConfig().formUri());
            } else {
                url = new URL(reportUri.toString());
            }

            Log.debug(ACRA.LOG_TAG, "Connect to " + url.toString());

            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setConnectionTimeOut(ACRA.getConfig().connectionTimeout());
            httpRequest.setSocketTimeOut(ACRA.getConfig().socketTimeout());
            httpRequest.setMaxNrRetries(ACRA.getConfig().maxNumberOfRequestRetries());

            // Starts from the config's header map, or an empty one; the puts below replace any
            // config header that has the same name.
            Map<String, String> additionalHeaders = ACRA.getConfig().getHttpHeaders();
            if (additionalHeaders == null) {
                additionalHeaders = new HashMap<String, String>();
            }
            additionalHeaders.put("Pragma", "no-cache");
            additionalHeaders.put("Cache-Control", "no-store");
            additionalHeaders.put("User-Agent", "ACRA/1 (Android)");
            additionalHeaders.put("X-API-Version", "1");
            // clientPlatform and clientIdentifier stay null until ACRAUtils.initClientInfo has
            // run.
            additionalHeaders.put("X-Client-Platform", ACRAUtils.clientPlatform);
            additionalHeaders.put("X-Client-Identifier", ACRAUtils.clientIdentifier);
            additionalHeaders.put("X-API-TOKEN", ACRAUtils.getAuthToken());
            additionalHeaders.put("X-API-LCID", ACRAUtils.getLcid());

            httpRequest.setHeaders(additionalHeaders);

            // toJSON can throw JSONReportException, which is wrapped below in the same way as an
            // I/O failure.
            String json = report.toJSON().toString();
            httpRequest.send(url, HttpSender.Method.POST, json, HttpSender.Type.JSON);

        } catch (IOException e) {
            // Both failure types keep the original cause and add the report type and target URL to
            // the message.
            throw new ReportSenderException("Error while sending " + ACRA.getConfig().reportType() + " report via Http POST to "
                    + reportUri.toString(), e);
        } catch (JSONReportException e) {
            throw new ReportSenderException("Error while sending " + ACRA.getConfig().reportType() + " report via Http POST to "
                    + reportUri.toString(), e);
        }
    }

}

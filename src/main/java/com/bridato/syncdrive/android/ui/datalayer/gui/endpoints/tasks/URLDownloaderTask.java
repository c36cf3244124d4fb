/*
 * Fetches the text body of one URL with an HTTP GET in the task's background step and passes it to
 * a listener. When an activity and a dialog factory are given, a progress dialog is shown before
 * the work and dismissed after it. On failure, the listener first gets onDownloadFailed from the
 * background step, then onDownloadComplete with null from onPostExecute.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class URLDownloaderTask extends AsyncTask<String, Object, String> {

    private final String tag = URLDownloaderTask.class.getSimpleName();

    Dialog progressDialog;

    URLDownloaderTask$OnDownloadCompleteListener listener = null;

    /**
     * Set from the first argument in downloadUrl so the failure callback can name it.
     */
    String url = null;

    WebView webView = null;

    DialogFactory dialogFactory = null;

    Activity activity;

    @Override
    protected String doInBackground(String... strUrls) {
        return downloadUrl(strUrls);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // The dialog is touched only when an activity and a factory were supplied, the same check
        // onPreExecute uses to create it.
        if (activity != null && dialogFactory != null) {
            if (progressDialog != null) {
                dialogFactory.dismissDialog(activity, progressDialog);
            }
        }

        listener.onDownloadComplete(result);
    }

    public URLDownloaderTask(Log log, Activity activity, DialogFactory dialogFactory,
            URLDownloaderTask$OnDownloadCompleteListener listener) {
        super(log);
        this.listener = listener;
        this.activity = activity;
        this.dialogFactory = dialogFactory;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (activity != null && dialogFactory != null) {
            // A dialog left from an earlier run of this instance is dismissed before a new one is
            // made.
            if (progressDialog != null) {
                dialogFactory.dismissDialog(activity, progressDialog);
                progressDialog = null;
            }

            // The cancel listener is empty, so cancelling the dialog neither stops the request nor
            // informs the listener.
            progressDialog = dialogFactory.createProgressDialog(activity, false, null,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
            progressDialog.setCanceledOnTouchOutside(false);
            dialogFactory.showDialog(activity, progressDialog);
        }

        if (this.activity != null) {
            this.webView = new WebView(this.activity);
        }
    }

    private String downloadUrl(String... strUrls) {

        HttpClient httpclient = new DefaultHttpClient();

        try {
            // Only the first URL is used; any further arguments are ignored.
            url = strUrls[0];

            HttpGet httpget = new HttpGet(url);
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();

            InputStream instream = entity.getContent();

            // InputStreamReader without a charset decodes with the platform default, not with any
            // charset the response declares.
            BufferedReader rd = new BufferedReader(new InputStreamReader(instream));

            char[] buffer = new char[2 * 1024];
            StringBuilder out = new StringBuilder();
            int numRead = 0;

            // Reads in 2048-char chunks: a 5000-char body takes reads of 2048, 2048 and 904, then
            // read returns -1 and the loop ends.
            while ((numRead = rd.read(buffer)) > 0) {
                out.append(buffer, 0, numRead);
            }

            return out.toString();
        } catch (ClientProtocolException e) {
            mLog.errorWithThrowable(tag, "Error loading url", e);
            // Both catch blocks log and notify the same way, then fall through to return null.
            listener.onDownloadFailed(url, e);
        } catch (Exception e) {
            mLog.errorWithThrowable(tag, "Error loading url", e);
            listener.onDownloadFailed(url, e);
        }
        return null;
    }
}

/*
 * Reads the saved login values and service location from the "ch_prefs" preferences once, at
 * construction, then authenticates with them on a background thread and hands the outcome to the
 * callback. The callback gets null on success, the caught exception on failure, or NabException(2)
 * when the lcid, access token or location uri is empty. Preference changes made after construction
 * are not seen by this instance.
 */
package com.bridato.syncdrive.android.model.nab.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.atp.NabAtpHelper;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

public class SncConfigTask extends AsyncTask<Void,  Void,  Exception> {

    String lcid;
    String accessToken;
    String refreshToken;
    String sncLocationUri;
    String prevSncLocationUri;

    final AtpHelper mAtpHelper;
    final SharedPreferences prefs;
    final Context context;
    private SncConfigDownloadCallBack mcallBack;

    public SncConfigTask(Log log, AtpHelper nabAtpHelper, Context context, SncConfigDownloadCallBack callBack) {
        super(log);
        this.context = context;
        // prefs must be assigned before loadTokensAndUrls runs, because that method reads from it.
        this.prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        this.loadTokensAndUrls();
        this.mAtpHelper = nabAtpHelper;
        this.mcallBack = callBack;
    }

    private void loadTokensAndUrls() {
        this.lcid = prefs.getString("lcid", null);

        this.accessToken = prefs.getString("sl_token", null);
        this.refreshToken = prefs.getString("refresh_token", null);
        this.sncLocationUri = prefs.getString("location.uri", null);
        this.prevSncLocationUri = prefs.getString("prev_location.uri", null);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // Only these three values are required; the refresh token and previous location may be
        // null and are passed on as they are.
        if (!TextUtils.isEmpty(this.lcid)
                && !TextUtils.isEmpty(this.accessToken)
                && !TextUtils.isEmpty(this.sncLocationUri)) {
            try {
                ((NabAtpHelper) this.mAtpHelper).authenticateWithTokens(this.lcid, this.accessToken, this.refreshToken, this.sncLocationUri, this.prevSncLocationUri, true);
                return null;
            } catch (Exception e) {
                return e;
            }
        } else {
            return new NabException(2);
        }

    }

    @Override
    protected void onPostExecute(Exception result) {
        // This is called for both outcomes, so callers must check whether result is null to tell
        // success from failure.
        mcallBack.sncConfigDownloadSuccess(result);
    }
}

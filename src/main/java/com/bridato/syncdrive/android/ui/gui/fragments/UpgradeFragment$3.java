/*
 * Background task that gets a short-lived session token for UpgradeFragment and then loads the
 * upgrade page. doInBackground refreshes the token through AuthenticationManager when
 * AuthenticationStorage reports a refresh as due, and otherwise reads the stored token.
 * onPostExecute writes the token as the page's session cookie before calling loadUrl. If the token
 * is null, it shows the fragment's error dialog instead.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.webkit.WebView;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

class UpgradeFragment$3 extends AsyncTask
{
    final UpgradeFragment fragment;
    private final String url;
    private final WebView webView;
    
    UpgradeFragment$3(UpgradeFragment fragment, Log log, String url2, WebView webView)
    {
        super(log);
        this.fragment = fragment;
        url = url2;
        this.webView = webView;
    }
    
    @Override
    protected Object doInBackground(Object[] params)
    {
        return fetchSessionToken();
    }
    
    @Override
    protected void onPostExecute(Object shortLivedToken)
    {
        if (shortLivedToken != null)
        {
            this.fragment.syncSessionCookie(((String) shortLivedToken), url);
            this.webView.loadUrl(url);
        }
        else
        {
            this.fragment.showErrorDialog();
        }
    }

    private String fetchSessionToken()
    {
        String shortLivedToken = null;
        // A ModelException from the refresh is printed and leaves the token null, which
        // onPostExecute turns into the error dialog.
        if (this.fragment.mAuthenticationStorage.isRefreshDue(2))
        {
            try
            {
                this.fragment.mAuthenticationManager.getAuthToken();
                shortLivedToken = this.fragment.mAuthenticationStorage.getShortLivedToken();
            }
            catch (ModelException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            shortLivedToken = this.fragment.mAuthenticationStorage.getShortLivedToken();
        }
        return shortLivedToken;
    }
}

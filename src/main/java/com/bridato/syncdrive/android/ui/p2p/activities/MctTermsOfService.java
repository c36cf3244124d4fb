/*
 * Shows the terms of service in a JavaScript-enabled WebView under its header, with an accept
 * button that only finishes the activity. The page loads from a URL string resource, and a load
 * error for that exact URL replaces it with the bundled t_and_c.htm asset.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;

public class MctTermsOfService extends MctBaseActivity
{

    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbed_activity_webview);
        setHeaderText(R.string.ui_header_title_terms_of_service);

        // Unlike the privacy screen, this one leaves the shared layout's description text as the
        // layout sets it.
        Button acceptButton =  (Button) findViewById(R.id.mct_webview_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Accepting stores nothing; it only closes the screen.
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.mct_webview_layout);
        webView.getSettings().setJavaScriptEnabled(true);

        final String url = getString(R.string.local_url_p_ps);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Only a failure of the main URL triggers the fallback, so an error while loading
                // the asset does not start another reload.
                if(failingUrl.equals(url)) {
                    webView.loadUrl("file:///android_asset/t_and_c.htm");
                }
            }

        });
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected final Object getLogTag()
    {
        return "MCT_TermsAndConditions";
    }

}

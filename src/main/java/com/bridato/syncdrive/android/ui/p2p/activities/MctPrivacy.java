/*
 * Shows the privacy policy in a JavaScript-enabled WebView under the privacy-policy header and
 * description text, with an accept button that only closes the screen. The page loads from a URL
 * string resource. If loading that exact URL fails, the WebViewClient loads the bundled
 * privacy.htm asset instead.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

public class MctPrivacy extends MctBaseActivity
{

    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbed_activity_webview);
        setHeaderText(R.string.ui_header_title_privacy_policy);

        TextView testDescriptionTextView = (TextView) findViewById(R.id.mct_webview_description);
        testDescriptionTextView.setText(R.string.mct_privacy_policy_web_view_text);

        Button acceptButton =  (Button) findViewById(R.id.mct_webview_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Accepting stores nothing here; it only finishes the activity.
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.mct_webview_layout);
        webView.getSettings().setJavaScriptEnabled(true);

        final String url = getString(R.string.local_url_p_mobile_privacy_policy);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl)
            {
                // Only a failure of the main URL triggers the fallback, so errors on other URLs,
                // including the asset itself, do not cause another reload.
                if(failingUrl.equals(url))
                {
                    webView.loadUrl("file:///android_asset/privacy.htm");
                }
            }
        } );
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
        return "MCT_PrivacyPolicy";
    }

}

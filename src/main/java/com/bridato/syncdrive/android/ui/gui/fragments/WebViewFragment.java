/*
 * Builds the page view in code: a vertical column with an optional title above a frame that stacks
 * the web view and a centred spinner. The web client's page start and finish callbacks show and
 * hide the spinner. The view's history is saved into the fragment's instance state and restored
 * from it, and the web view is stopped and destroyed with the fragment's view. The host passes key
 * presses to handleKeyDown, which uses back only while the page history has a previous page.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows one web page (help, terms, privacy) given by the PARAMETER_URL argument; links open in the
 * same view, and back steps through the page history first (handleKeyDown). On a dialog-styled
 * screen ("use_dialog_theme"), the PARAMETER_TITLE argument is shown above the page.
 */
public class WebViewFragment extends AbstractBaseFragment {

    public static final String PARAMETER_URL = "url";
    public static final String PARAMETER_TITLE = "name";

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment created without arguments gets an empty bundle, so it shows no title and
        // loads nothing instead of failing on null.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        final String title = args.getString(PARAMETER_TITLE);
        // The title shows only when the dialog flag is set and the title is non-empty; otherwise
        // the title argument is ignored.
        if (args.getBoolean("use_dialog_theme", false) && !TextUtils.isEmpty(title)) {
            final TextView titleView = new TextView(getActivity());
            titleView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
            // The padding is a quarter of the platform's app icon size, e.g. 12 px when the icon
            // is 48 px.
            final int padding = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 4;
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setText(title);
            root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        final FrameLayout frame = new FrameLayout(getActivity());
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebView with a client that does not override URL handling loads tapped links itself,
        // so navigation stays in this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // progressBar is assigned a few lines below; these callbacks only run once loading
                // starts, which happens after that assignment.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        frame.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Height 0 with weight 1 gives the frame all the height left under the title, or the whole
        // height when there is no title.
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // On recreation the saved history brings back the page the user had reached, in place of
        // the argument URL.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            final String url = args.getString(PARAMETER_URL);
            mLog.debug("WebViewFragment", "load url: %s", url);
            // A missing or empty URL leaves a blank page.
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the web view's history into the same bundle that onCreateView restores from.
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            // Cleared so that a later onSaveInstanceState or handleKeyDown sees null and does
            // nothing.
            webView = null;
        }
        super.onDestroyView();
    }

    /**
     * Back goes to the previous page when there is one; returns whether the key was used.
     */
    public final boolean handleKeyDown(int keyCode) {
        // Any other key, or back on the first page, returns false so the host can handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}

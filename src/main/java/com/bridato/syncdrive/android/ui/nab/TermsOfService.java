/*
 * Shows the terms of service in a WebView after an async download of the global config. The
 * download reports back through ConfigHandler: message 0 loads the terms URL from
 * mApiConfigManager, and message 1 shows an error dialog that cancels the screen. When started
 * with terms_of_service_update set, this is a mandatory screen. Back is ignored until the page
 * finishes loading, and then an accept button appears that returns RESULT_OK. force_close starts
 * true and is cleared on every deliberate exit. If a mandatory screen is stopped while it is still
 * true, onStop finishes it with RESULT_CANCELED and an activity_force_closed extra.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.Util.AsyncTaskHandler;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.DownloadGlobalConfigTaskFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabCustomAlertDialogBuilder;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

public class TermsOfService extends NabBaseActivity implements View.OnClickListener {

    WebView mWebView;

    /**
     * The handler holds only a weak reference to the activity, so a config result that arrives
     * after the activity is gone is dropped.
     */
    private ConfigHandler mHandler = new ConfigHandler(this);
    /**
     * Set from the terms_of_service_update extra, and false when there are no extras.
     */
    boolean isMandatoryTOSUpdate = false;
    /**
     * Becomes true only in enableAcceptButton, that is, once the page has loaded in mandatory
     * mode.
     */
    private boolean enableBackPress = false;
    private boolean force_close = true;

    @Inject
    DownloadGlobalConfigTaskFactory mDownloadGlobalConfigTaskFactory;

    @Inject
    Log mLog;

    @Inject
    AsyncTaskHandler mAsyncTaskHandler;

    static final String TAG = TermsOfService.class.getSimpleName();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(TAG, "onCreate");

        if (getIntent().getExtras() != null) {
            isMandatoryTOSUpdate = getIntent().getExtras().getBoolean("terms_of_service_update", false);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.ic_00c6);
            actionBar.setTitle(R.string.terms_of_service_title);
        }

        setContentView(R.layout.terms_of_service_00f6);
        setProgressBarIndeterminateVisibility(true);
        mWebView = (WebView) findViewById(R.id.term_of_service_wv);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebClient());
        // The handler is passed to the task, so the download result arrives as a message and the
        // page loads only after the config is available.
        mAsyncTaskHandler.executeAsyncTask(mDownloadGlobalConfigTaskFactory.newDownloadGlobalConfigTask(mHandler), new Void[0]);
    }

    @Override
    public void initView() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            // In mandatory mode, Up is a deliberate decline. Clearing force_close stops onStop
            // from replacing this result with the force-closed one.
            if (isMandatoryTOSUpdate) {
                force_close = false;
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // This id belongs to the custom action bar button that enableAcceptButton installs, so
            // accepting is only possible after the page has loaded.
            case R.id.action_bar_custom_button:
                force_close = false;
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // In mandatory mode, back does nothing until the page finishes loading. After that it
        // declines with RESULT_CANCELED.
        if (isMandatoryTOSUpdate) {
            if (enableBackPress) {
                force_close = false;
                setResult(Activity.RESULT_CANCELED);
            } else {
                return;
            }
        }
        super.onBackPressed();
    }

    private class WebClient extends WebViewClient {

        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // http and https links stay inside the WebView. Any other scheme, such as mailto:,
            // goes to an ACTION_VIEW intent. Returning true means the WebView does not load the
            // URL a second time.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            } else {

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            return true;
        }

        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            setSupportProgressBarIndeterminateVisibility(false);
            // Only the mandatory flow gets the accept button. An optional view is just read and
            // closed.
            if (isMandatoryTOSUpdate) {
                enableAcceptButton();
            }
        }
    }

    final void enableAcceptButton() {
        setActionBarCustomButton(R.string.terms_accept_button, this);
        enableBackPress = true;
    }

    private static class ConfigHandler extends Handler {
        private final WeakReference<TermsOfService> serviceRef;

        ConfigHandler(TermsOfService service) {
            serviceRef = new WeakReference<TermsOfService>(service);
        }

        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {

            final TermsOfService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // 0 means the config was loaded and 1 means it failed. Any other value is ignored.
            switch (msg.what) {

                case 1: // on error
                    service.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            service.setProgressBarIndeterminateVisibility(false);
                            TextView myMsg = new TextView(service.getApplicationContext());
                            // Padding is in pixels because the TextView is built in code without a
                            // layout.
                            myMsg.setPadding(20, 15, 20, 15);
                            myMsg.setText(service.getString(R.string.terms_load_failed));
                            // tos cant be loaded, pop-up a dialog
                            NabCustomAlertDialogBuilder popupBuilder = new NabCustomAlertDialogBuilder(service);
                            popupBuilder.setTitle(R.string.dialog_title_error_default);
                            popupBuilder.setView(myMsg);
                            // ok button
                            popupBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // finish the activity
                                    dialog.dismiss();
                                    service.force_close = false;
                                    service.setResult(RESULT_CANCELED);
                                    service.finish();
                                }
                            });
                            // The dialog can only be closed with OK. That clears force_close
                            // before finishing, so onStop does not overwrite the cancel result.
                            popupBuilder.setCanceledOnTouchOutside(false);
                            popupBuilder.show();

                        }
                    });
                    break;

                case 0: // global config loaded

                    // Both the view and the config manager are checked because the message can
                    // arrive while the activity is being torn down.
                    if (service.mWebView != null && service.mApiConfigManager != null) {
                        service.mWebView.loadUrl(service.mApiConfigManager.getTermsOfServiceUrl());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStop() {
        mLog.debug(TAG, "onStop");
        super.onStop();
        // For example, if the user leaves a mandatory screen without accepting or declining,
        // force_close is still true here. The caller then gets RESULT_CANCELED with
        // activity_force_closed set.
        if (isMandatoryTOSUpdate && force_close) {
            mLog.debug(TAG, "onStop : ACTIVITY_FORCE_CLOSED");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("activity_force_closed", true);
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        }
    }
}

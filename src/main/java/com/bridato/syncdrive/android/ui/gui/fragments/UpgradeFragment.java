/*
 * Fragment that shows an upgrade web page in a WebView with JavaScript on, signed in through a
 * session cookie. onCreateView fills the configured URL template with user, locale and language
 * values and writes the current short-lived token as a cookie. With a Wi-Fi or mobile connection
 * it starts UpgradeFragment$3 to fetch a token and load the page. Without one it refreshes the
 * paging activity and may open a warning screen. The progress bar shows from the start until
 * onPageFinished, and both the dialog button and the error dialog lead to pagingActivity.refresh.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class UpgradeFragment extends AbstractBaseFragment implements View.OnClickListener {

    protected WebView webView = null;
    protected ProgressBar progressBar = null;

    /**
     * Host set through setPagingActivity; refresh and getActivity2 are called on it from the
     * offline path, the error dialog, the button listener and UpgradeFragment$4.
     */
    PagingActivity pagingActivity = null;

    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    AuthenticationManager mAuthenticationManager;
    @Inject
    ActivityRuntimeState mActivityRuntimeState;
    @Inject
    Client mClient;
    @Inject
    DialogFactory mDialogFactory;
    @Inject
    WifiStatusProvider mWifiStatusProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View retVal = null;
        // Nothing is built without a parent container, and null is returned.
        if (container != null) {
            retVal = inflater.inflate(2130903294, null);
            progressBar = (ProgressBar) retVal.findViewById(R.id.loadingBar);
            DialogButtons buttonsLayout = (DialogButtons) retVal.findViewById(R.id.dialogButtonsLayout);
            if(buttonsLayout != null) {
                buttonsLayout.setFirstButtonListener(this);
            }

            final String urlStr = mApiConfigManager.getUpgradeUrl();
            String replacedUrl = null;
            // Each placeholder is replaced by its value, or by an empty string when that value is
            // null, so ${language} becomes en under an English default locale; with a null
            // template, replacedUrl stays null.
            if (urlStr != null) {
                replacedUrl = urlStr.replace("${lcid}", nullToEmpty(mAuthenticationStorage.getDvUserUid()))
                                    .replace("${natco}", nullToEmpty(mApiConfigManager.getSncLocale()))
                                    .replace("${username}", nullToEmpty(mAuthenticationManager.getUserUid()))
                                    .replace("${language}", nullToEmpty(Locale.getDefault().getLanguage()));
            }
            //rewrite and sync the session cookie for the WebView
            syncSessionCookie(mAuthenticationStorage.getShortLivedToken(), replacedUrl);
            webView = (WebView) retVal.findViewById(R.id.webview1);
            WebSettings settings = webView.getSettings();
            // Scripts on the loaded page can run and can reach the nativeclient object added
            // below.
            settings.setJavaScriptEnabled(true);
            settings.setUserAgentString(mClient.getUserAgent());

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hides the bar shown before loading; this runs for every finished page,
                    // including back navigation.
                    hideProgress();
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    webView.loadUrl("");
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
            // Exposes JavaScriptInterface to page scripts under the name nativeclient; its only
            // method, onToggleChanged, ignores the value it receives.
            webView.addJavascriptInterface(new JavaScriptInterface(), "nativeclient");

            // show progress bar on load
            showProgress();
            if (mWifiStatusProvider.isWifiOrMobileConnected()) {
                fetchAndLoadUrl(webView, replacedUrl);
            } else {
                if (pagingActivity != null) {
                    pagingActivity.refresh();
                }

                // The warning screen gets three string resource ids under TITLE, HEAD and BODY,
                // and uses pagingActivity's getActivity2 as its context, so pagingActivity must be
                // set on this path.
                if(mActivityRuntimeState.isConnectivityWarningAllowed()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("TITLE",  2131296582);
                    bundle.putInt("HEAD",  2131296511);
                    bundle.putInt("BODY",  2131296512);
                    Intent intent = new Intent(pagingActivity.getActivity2(), WarningActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }

        return retVal;
    }

    public final void setPagingActivity(PagingActivity pagingActivity) {
        this.pagingActivity = pagingActivity;
    }

    /**
     * Returns true only when the key is back and the WebView has history to go back into, so the
     * caller can skip its own back handling; otherwise nothing changes.
     */
    public final boolean handleBackKey(int keycode) {
        boolean retVal = false;
        if (keycode == KeyEvent.KEYCODE_BACK && webView != null
                && webView.canGoBack()) {
            webView.goBack();
            retVal = true;
        }

        return retVal;
    }

    /**
     * Keeps null out of String.replace, which throws a NullPointerException for a null
     * replacement.
     */
    private static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Object bound to page scripts; only methods marked JavascriptInterface can be called from
     * them.
     */
    class JavaScriptInterface {

        @JavascriptInterface
        public void onToggleChanged(boolean isChecked) {
        }
    }

    /**
     * Stores the token as cookie NWB on the URL's host, so the WebView sends it with requests to
     * that host. If the URL can't be parsed, the whole string is used as the domain. Nothing is
     * written while the fragment has no activity, because CookieSyncManager needs a context.
     */
    protected final void syncSessionCookie(String sessionToken, String url) {
        String domain = url;
        try {
            URL _url = new URL(url);
            mLog.debug("UpgradeFrament", "url.host: %s", _url.getHost());
            domain = _url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        CookieManager c = CookieManager.getInstance();
        FragmentActivity activity = getActivity();
        if(activity == null && pagingActivity != null) {
            activity = getActivity();
        }
        if(activity != null) {
            CookieSyncManager.createInstance(activity);
            // Cookies are accepted before writing, and sync then pushes the store out so the
            // following page load sees the cookie.
            c.setAcceptCookie(true);
            c.setCookie(domain, "NWB=" + sessionToken + ";");
            CookieSyncManager.getInstance().sync();
        }
    }

    protected final void fetchAndLoadUrl(WebView webView, String url) {
        // Runs UpgradeFragment$3, which fetches the token in the background and loads url into
        // webView when it is done.
        new UpgradeFragment$3(this, mLog, url, webView).execute(new Void[0]);
    }

    protected final void showErrorDialog() {
        // Shown only when ActivityRuntimeState allows connectivity warnings; its button runs
        // UpgradeFragment$4.
        if(mActivityRuntimeState.isConnectivityWarningAllowed()) {
            UpgradeFragment$4 listener = new UpgradeFragment$4(this);

            // The dialog is built against the paging activity's getActivity2 and owned by it, so
            // pagingActivity must be set; the string resource ids are passed through as given.
            DialogDetails details =
                    new DialogDetails(
                            pagingActivity.getActivity2(),
                            DialogDetails.MessageType.WARNING,
                            getString(2131296582),
                            getString(2131296511),
                            getString(2131296584),
                            listener, null, null);
            CustomAlertDialog dialog = mDialogFactory.createAlertDialog(details);
            ((CustomAlertDialog) dialog)
                    .setOwnerActivity(pagingActivity.getActivity2());
            ((CustomAlertDialog) dialog).setDetailText((CharSequence) getString(2131296512));
            mDialogFactory.showDialog(getActivity(), dialog);
        }
    }



    @Override
    public void onClick(View view) {
        // Handler for the first button of the dialog buttons layout; it refreshes the paging
        // activity if one is set.
        if (pagingActivity != null) {
            pagingActivity.refresh();
        }
    }

    /**
     * Both progress helpers allow a missing bar, because progressBar is only set in onCreateView
     * when a container exists.
     */
    protected final void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected final void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a sign-in screen for the selected carrier, collects a username and password, and runs the
 * login on a background thread so the UI stays responsive. onCreate wires the fields, buttons and
 * link texts, and starts a login at once when the launching intent carries a password or SSO
 * token. startAuth shows a cancellable progress dialog and starts an AuthRunnable, which calls
 * doLogin and then clears authThread under authLock; stopAuthThread, called on cancel and on
 * destroy, interrupts that thread under the same lock. doLogin turns each login outcome into
 * finishing, opening the tariffs or warning screen, or posting a warning dialog back to the UI
 * thread. Broadcasts on resume and destroy report whether the screen came back after a link opened
 * an external page.
 */
package com.bridato.syncdrive.android.ui.atp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.DefaultRepositoryManager;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpAccountReadOnlyTerminated;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpLoginFailedException;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpLoginRedirectToTariffsException;
import com.bridato.syncdrive.android.model.atp.AtpExceptions$AtpLoginUnauthorizedException;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.MainActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.tariffs.TariffsActivity;

import java.util.List;

import javax.inject.Inject;

public class AtpAuthActivity extends MainActivity implements DialogInterface.OnCancelListener, TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, Constants
{
    /**
     * Carrier key from the launching intent; onCreate sets it to "default" when the extra is
     * missing or empty, and it is used to look up CarrierDetails for the links and for the login.
     */
    private String lastSelectedOpco;
    private TextView usernameField;
    private TextView passwordField;
    protected TextView headerText;
    protected TextView linkText;
    protected TextView detailsText;
    protected TextView carrierText;
    @Inject
    AtpHelper mAtpHelper;
    /**
     * The first button starts login and is enabled only while both fields are non-empty; the
     * second button reaches the else branch of onClick.
     */
    DialogButtons dialogButtons;
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    /**
     * Background login thread; after construction it is written only by startAuth and
     * AuthRunnable, both holding authLock, so stopAuthThread reads a consistent reference.
     */
    Thread authThread;
    /**
     * Monitor shared by the UI thread and the login thread; it is created once in the constructor
     * so both sides lock the same object.
     */
    Object authLock;
    @Inject
    AuthenticationManager mAuthenticationManager;
    @Inject
    UploadQueue mUploadQueue;
    @Inject
    DownloadQueue mDownloadQueue;
    /**
     * When true, updateLinks skips the formatted create-account string and goes straight to the
     * clickable link form.
     */
    private boolean inAppNativeRegistration;
    /**
     * When true, the back key runs cancelAndClose instead of the default key handling.
     */
    private boolean initFromWelcomeActivity;
    /**
     * The only tracked progress dialog; showProgressDialog dismisses the old one before creating a
     * new one.
     */
    private ProgressDialog progressDialog;
    @Inject
    SpanTokensHelper mSpanTokensHelper;
    /**
     * One-shot token from the launching intent; doLogin prefers it over the typed credentials and
     * clears it after use, so a retry uses the fields.
     */
    private String ssoAuthToken;
    /**
     * Set by cancelAndClose; makes onDestroy call getAuthToken on the authentication manager.
     */
    private boolean logoutOnDestroy;
    /**
     * True from the moment a link span launches an external page until the next onResume; if still
     * true in onDestroy, a force-closed broadcast is sent.
     */
    boolean authDialogResumed;
    
    /**
     * Views stay null until onCreate finds them, so every view-using method assumes onCreate got
     * past its early returns.
     */
    public AtpAuthActivity() {
        this.lastSelectedOpco = "default";
        this.usernameField = null;
        this.passwordField = null;
        this.headerText = null;
        this.linkText = null;
        this.detailsText = null;
        this.carrierText = null;
        this.authThread = null;
        this.authLock = new Object();
        this.inAppNativeRegistration = false;
        this.initFromWelcomeActivity = false;
        this.progressDialog = null;
        this.ssoAuthToken = null;
        this.logoutOnDestroy = false;
        this.authDialogResumed = false;
    }
    
    /**
     * Empty body, so it does nothing unless a subclass overrides it.
     */
    protected void doAuthOnResume() {
    }
    
    /**
     * Builds the screen in a fixed order: window feature, views and listeners, stored username,
     * carrier and forgot-password links, create-account text, then an optional automatic login.
     * Text listeners are attached before the username is filled in, so that setText already runs
     * afterTextChanged and sets the first button's enabled state.
     */
    protected void onCreate(final Bundle bundle) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        // When getExited reports true nothing is set up, and the view fields stay null.
        if (this.getExited()) {
            return;
        }
        final List<CarrierDetails> carriers = this.mApiConfigManager.getCarriers();
        // Without carrier data the screen cannot build its links or choose an opco, so it closes
        // before any layout is inflated.
        if (carriers == null) {
            this.mLog.debug("AtpAuthActivity", "Carriers==null! Finishing...");
            this.finish();
        }
        else {
            this.setContentView(com.bridato.syncdrive.android.ui.R.layout.acctmgmt);
            this.lastSelectedOpco = this.getIntent().getStringExtra("lastSelectedOpco");
            this.inAppNativeRegistration = this.getIntent().getBooleanExtra("isInAppNativeRegistration", false);
            this.initFromWelcomeActivity = this.getIntent().getBooleanExtra("initFromWelcomeActivity", false);
            // Phones are locked to portrait; onConfigurationChanged repeats this after each
            // configuration change.
            if (!this.showTabletUI()) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (TextUtils.isEmpty(this.lastSelectedOpco)) {
                this.lastSelectedOpco = "default";
            }
            this.headerText = (TextView)this.findViewById(com.bridato.syncdrive.android.ui.R.id.acctmgmt_top_text);
            this.dialogButtons = (DialogButtons)this.findViewById(com.bridato.syncdrive.android.ui.R.id.acctmgmtAuthDialog_buttons);
            this.usernameField = (TextView)this.findViewById(com.bridato.syncdrive.android.ui.R.id.acctmgmtAuth_username);
            this.passwordField = (TextView)this.findViewById(com.bridato.syncdrive.android.ui.R.id.acctmgmtAuth_password);
            this.linkText = (TextView)this.findViewById(com.bridato.syncdrive.android.ui.R.id.acctmgmtAuth_link_txt);
            this.mSpanTokensHelper.enableLinkMovement(this.linkText);
            this.detailsText = (TextView)this.findViewById(com.bridato.syncdrive.android.ui.R.id.acctmgmtAuth_details_txt);
            this.dialogButtons.setFirstButtonListener(this);
            this.dialogButtons.setSecondButtonListener(this);
            this.usernameField.addTextChangedListener(this);
            this.usernameField.setOnEditorActionListener(this);
            this.passwordField.addTextChangedListener(this);
            this.passwordField.setOnEditorActionListener(this);
            final CheckBox checkBox = (CheckBox)this.findViewById(com.bridato.syncdrive.android.ui.R.id.acctmgmtAuth_showPasswordCheck);
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(this);
            }
            // Prefills the username with whatever getAccessToken returns; doLogin stores the typed
            // username through setAccessToken, so the last signed-in name reappears here.
            this.usernameField.setText(this.mAuthenticationStorage.getAccessToken());
            this.carrierText = (TextView)this.findViewById(com.bridato.syncdrive.android.ui.R.id.acctmgmtAuth_carrier_txt);
            final List<CarrierDetails> carrierList = this.mApiConfigManager.getCarriers();
            // The country line is made visible only when more than one carrier exists; with zero
            // or one carrier the view keeps its layout visibility.
            if (carrierList != null && carrierList.size() > 1) {
                this.carrierText.setVisibility(View.VISIBLE);
                this.mSpanTokensHelper.enableLinkMovement(this.carrierText);
                final CarrierDetails carrierDetails = this.mApiConfigManager.getCarrierDetails(this.lastSelectedOpco);
                if (carrierDetails != null) {
                    final String pickCountryText = this.getString(com.bridato.syncdrive.android.ui.R.string.txt_atp_pick_country, new Object[] { carrierDetails.getCountryName() });
                    // Tablet and phone variants differ only in the bold StyleSpan; both pass the
                    // "##" token and a click span that calls cancelAndClose, which resets the opco
                    // and finishes this screen.
                    final CharSequence text = this.showTabletUI() ? this.mSpanTokensHelper.applySpanBetweenTokens(pickCountryText, "##", new ForegroundColorSpan(-12303105), new UnderlineSpan(), new StyleSpan(Typeface.BOLD), new ClickableSpan() {
                        public void onClick(final View view) {
                            AtpAuthActivity.this.cancelAndClose();
                        }
                    }) : this.mSpanTokensHelper.applySpanBetweenTokens(pickCountryText, "##", new ForegroundColorSpan(-12303105), new UnderlineSpan(), new ClickableSpan() {
                        public void onClick(final View view) {
                            AtpAuthActivity.this.cancelAndClose();
                        }
                    });
                    if (this.carrierText != null) {
                        this.carrierText.setText(text);
                    }
                }
            }
            // The forgot-password text is clickable only when the carrier has a non-empty URL;
            // otherwise the "##" tokens are removed and the string is shown as plain text.
            final CarrierDetails details = this.mApiConfigManager.getCarrierDetails(this.lastSelectedOpco);
            final String forgotPasswordText = this.getString(com.bridato.syncdrive.android.ui.R.string.txt_atp_forgot_password);
            CharSequence sequence = null;
            if (details != null) {
                final String forgotPasswordUrl = details.getForgotPasswordUrl();
                if (!TextUtils.isEmpty(forgotPasswordUrl)) {
                    if (this.showTabletUI()) {
                        sequence = this.mSpanTokensHelper.applySpanBetweenTokens(forgotPasswordText, "##", new ForegroundColorSpan(this.getResources().getColor(com.bridato.syncdrive.android.ui.R.color.status_bar_indicator)), new UnderlineSpan(), new StyleSpan(Typeface.BOLD), new ClickableSpan() {
                            public void onClick(final View view) {
                                try {
                                    // Opens the URL in an external viewer; authDialogResumed is
                                    // set before leaving so onDestroy can tell the screen was
                                    // destroyed without resuming. Exceptions from parsing or
                                    // starting the activity are only printed.
                                    final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(forgotPasswordUrl));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    AtpAuthActivity.this.authDialogResumed = true;
                                    AtpAuthActivity.this.startActivity(intent);
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    else {
                        sequence = this.mSpanTokensHelper.applySpanBetweenTokens(forgotPasswordText, "##", new ForegroundColorSpan(this.getResources().getColor(com.bridato.syncdrive.android.ui.R.color.status_bar_indicator)), new UnderlineSpan(), new ClickableSpan() {
                            public void onClick(final View view) {
                                try {
                                    final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(forgotPasswordUrl));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    AtpAuthActivity.this.authDialogResumed = true;
                                    AtpAuthActivity.this.startActivity(intent);
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
                else {
                    sequence = this.mSpanTokensHelper.removeTokens(forgotPasswordText, "##");
                }
            }
            else {
                sequence = this.mSpanTokensHelper.removeTokens(forgotPasswordText, "##");
            }
            if (this.linkText != null) {
                this.linkText.setText(sequence);
            }
            // Fills detailsText from the same carrier; onItemSelected runs it again.
            this.updateLinks();
            // Either extra triggers the check, but only a non-empty password or token starts the
            // login.
            if (this.getIntent().hasExtra("userPassword") || this.getIntent().hasExtra("ssoAuthToken")) {
                final String userPassword = this.getIntent().getStringExtra("userPassword");
                this.ssoAuthToken = this.getIntent().getStringExtra("ssoAuthToken");
                if (!TextUtils.isEmpty(userPassword) || !TextUtils.isEmpty(this.ssoAuthToken)) {
                    // The extras are removed before starting so a later read of this intent does
                    // not start a second login; the token has already been copied to ssoAuthToken.
                    this.getIntent().removeExtra("userPassword");
                    this.getIntent().removeExtra("ssoAuthToken");
                    // Setting the password fires afterTextChanged, so the first button reflects
                    // the filled fields before startAuth runs.
                    this.passwordField.setText(userPassword);
                    this.startAuth();
                }
            }
        }
    }
    
    /**
     * Chooses the create-account text for the current carrier. Without carrier details the view is
     * hidden. Outside in-app registration, the formatted string with the URL is shown, linkified
     * when the carrier asks, and the method returns if that string is non-empty; otherwise the
     * clickable "##" form is built from the raw URL, or the view is hidden when the URL is empty.
     */
    private void updateLinks() {
        final CarrierDetails carrierDetails = this.mApiConfigManager.getCarrierDetails(this.lastSelectedOpco);
        if (carrierDetails == null) {
            if (this.detailsText != null) {
                this.detailsText.setVisibility(View.GONE);
            }
            return;
        }
        if (!this.inAppNativeRegistration) {
            // getString formats the URL into the string; an empty result falls through to the
            // clickable form below.
            final String createAccountInfo = this.getString(com.bridato.syncdrive.android.ui.R.string.txt_native_login_create_account, new Object[] { carrierDetails.getCreateAccountUrl() });
            if (!TextUtils.isEmpty(createAccountInfo)) {
                if (this.detailsText != null) {
                    this.detailsText.setText(createAccountInfo);
                }
                if (carrierDetails.isLinkify() && this.detailsText != null) {
                    Linkify.addLinks(this.detailsText, Linkify.ALL);
                }
                return;
            }
        }
        final String createAccountUrl = carrierDetails.getCreateAccountUrl();
        if (TextUtils.isEmpty(createAccountUrl)) {
            if (this.detailsText != null) {
                this.detailsText.setVisibility(View.GONE);
            }
            return;
        }
        // Link movement is enabled so that taps reach the ClickableSpan.
        this.mSpanTokensHelper.enableLinkMovement(this.detailsText);
        final String createAccountText = this.getString(com.bridato.syncdrive.android.ui.R.string.txt_atp_create_account);
        CharSequence sequence = null;
        if (!TextUtils.isEmpty(createAccountUrl)) {
            if (this.showTabletUI()) {
                // The tablet form adds bold and uses the status_bar_indicator color; the phone
                // form below uses a fixed color value and no bold.
                sequence = this.mSpanTokensHelper.applySpanBetweenTokens(createAccountText, "##", new ForegroundColorSpan(this.getResources().getColor(com.bridato.syncdrive.android.ui.R.color.status_bar_indicator)), new UnderlineSpan(), new StyleSpan(Typeface.BOLD), new ClickableSpan() {
                    public void onClick(final View view) {
                        try {
                            // authDialogResumed is marked before leaving so onDestroy can report a
                            // force close if the screen is destroyed before resuming.
                            final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(createAccountUrl));
                            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            AtpAuthActivity.this.authDialogResumed = true;
                            AtpAuthActivity.this.startActivity(intent);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            else {
                sequence = this.mSpanTokensHelper.applySpanBetweenTokens(createAccountText, "##", new ForegroundColorSpan(-12303105), new UnderlineSpan(), new ClickableSpan() {
                    public void onClick(final View view) {
                        try {
                            final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(createAccountUrl));
                            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            AtpAuthActivity.this.authDialogResumed = true;
                            AtpAuthActivity.this.startActivity(intent);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
        else {
            sequence = this.mSpanTokensHelper.removeTokens(createAccountText, "##");
        }
        if (this.detailsText != null) {
            this.detailsText.setText(sequence);
        }
    }
    
    /**
     * Both fields must be non-empty; whitespace counts as content because TextUtils.isEmpty only
     * checks for null or zero length.
     */
    private boolean hasCredentials() {
        return !TextUtils.isEmpty(this.usernameField.getText()) && !TextUtils.isEmpty(this.passwordField.getText());
    }
    
    protected void refreshViews() {
    }
    
    protected void setUpViews(final Constants.AuthResponseStage authResponseStage, final boolean isOffline) {
    }
    
    /**
     * Shows a warning with the sign-in title and one OK button; it must run on the UI thread,
     * which is why doLogin goes through showErrorAsync.
     */
    protected final void showWarningDialog(final String message) {
        final DialogDetails dialogDetails = new DialogDetails(this, DialogDetails.MessageType.WARNING, this.getString(R.string.sign_in_title), message, this.getString(R.string.button_ok), null, null, null);
        final AlertDialog dialog = this.mDialogFactory.createDialog(dialogDetails);
        dialog.setOwnerActivity(this);
        this.mDialogFactory.showDialog(this, dialog);
    }
    
    /**
     * Posted to the UI thread: the progress dialog is hidden first, then the warning is shown, so
     * the two are never on screen together.
     */
    private void showErrorAsync(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AtpAuthActivity.this.showProgressDialog(false);
                AtpAuthActivity.this.showWarningDialog(message);
            }
        });
    }
    
    /**
     * Always dismisses the current dialog first, so at most one exists. The new dialog ignores
     * outside touches but can be cancelled with back, which calls onCancel and stops the login.
     */
    private void showProgressDialog(final boolean show) {
        this.dismissProgressDialog();
        if (show) {
            (this.progressDialog = new ProgressDialog(this)).setIndeterminate(true);
            this.progressDialog.setMessage(this.getText(com.bridato.syncdrive.android.ui.R.string.txt_native_login_progress_message));
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(this);
            this.progressDialog.setOwnerActivity(this);
            this.mDialogFactory.showDialog(this, this.progressDialog);
        }
    }
    
    /**
     * Passes the current reference to the dialog factory, which is null before the first
     * showProgressDialog(true).
     */
    public void dismissProgressDialog() {
        this.mDialogFactory.dismissDialog(this, this.progressDialog);
    }
    
    /**
     * Resets the selected opco to "default"; the null check allows the call when the manager is
     * absent.
     */
    private void clearDefaultCarrier() {
        if (this.mApiConfigManager != null) {
            this.mApiConfigManager.setSelectedOpco("default");
        }
    }
    
    /**
     * finish only schedules destruction, so setting logoutOnDestroy afterwards is still seen by
     * onDestroy.
     */
    protected final void cancelAndClose() {
        this.clearDefaultCarrier();
        this.finish();
        this.logoutOnDestroy = true;
    }
    
    /**
     * Back runs cancelAndClose only when the screen came from the welcome flow; every other key,
     * and back otherwise, goes to the superclass, whose result is returned.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && this.initFromWelcomeActivity) {
            this.cancelAndClose();
        }
        else {
            handled = super.onKeyDown(keyCode, keyEvent);
        }
        return handled;
    }
    
    /**
     * Teardown order: superclass first, stop if getExited, stop the login thread and its progress
     * dialog, then the optional getAuthToken call, then the force-closed broadcast. A
     * ModelException from getAuthToken is logged and ignored.
     */
    protected void onDestroy() {
        this.mLog.debug("AtpAuthActivity", ".called");
        super.onDestroy();
        if (this.getExited()) {
            return;
        }
        this.stopAuthThread();
        if (this.logoutOnDestroy) {
            try {
                this.mAuthenticationManager.getAuthToken();
            }
            catch (ModelException ex) {
                this.mLog.debug("AtpAuthActivity", "Exc: %s", ex);
            }
        }
        if (this.authDialogResumed) {
            final Intent intent = new Intent("com.bridato.syncdrive.android.ui.atp.AUTH_DIALOG_RESUMED");
            intent.putExtra("activity_force_closed", true);
            this.sendBroadcast(intent);
        }
    }
    
    /**
     * Interrupts only a thread that has started and not finished; a NEW or TERMINATED thread is
     * left alone. The progress dialog is dismissed in every case, even when no thread exists.
     */
    private void stopAuthThread() {
        synchronized (this.authLock) {
            if (this.authThread != null) {
                final Thread.State state = this.authThread.getState();
                this.mLog.debug("AtpAuthActivity", "stopauth: auth thread state = %s", state.toString());
                if (state != Thread.State.TERMINATED && state != Thread.State.NEW) {
                    this.authThread.interrupt();
                }
            }
            this.dismissProgressDialog();
        }
    }
    
    /**
     * Runs on the login thread: resets the configuration, resolves the opco, authenticates by
     * token or by credentials, then ensures the default repository. The application context must
     * implement DefaultRepositoryManager or the cast throws a ClassCastException, which no catch
     * here handles. Each failure type leads to its own screen or message, and all messages go
     * through showErrorAsync.
     */
    public final void doLogin() {
        this.mApiConfigManager.resetConfiguration();
        final String username = this.usernameField.getText().toString();
        final String password = this.passwordField.getText().toString();
        unauthorized: {
            try {
                final CarrierDetails carrierDetails = this.mApiConfigManager.getCarrierDetails(this.lastSelectedOpco);
                // Uses the carrier's opco code when details exist; otherwise the raw
                // lastSelectedOpco value, for example "default", is sent as the opco.
                final String opcoId = carrierDetails != null ? carrierDetails.getOpcoCode() : this.lastSelectedOpco;
                this.mApiConfigManager.setPreferredOpco(opcoId);
                this.mApiConfigManager.setSelectedOpco(opcoId);
                // A non-empty SSO token wins over the typed fields; clearing it makes any retry
                // use username and password.
                if (this.ssoAuthToken != null && this.ssoAuthToken.length() > 0) {
                    this.mAtpHelper.authenticateWithToken(this.ssoAuthToken);
                    this.ssoAuthToken = null;
                }
                else {
                    this.mAtpHelper.authenticateWithCredentials(username, password, opcoId);
                }
                ((DefaultRepositoryManager)this.getApplicationContext()).ensureDefaultRepository();
                // Thread.interrupted also clears the flag; when stopAuthThread has interrupted
                // this thread, nothing is stored and the screen stays open, even though
                // authentication already completed.
                if (!Thread.interrupted()) {
                    this.mAuthenticationStorage.setAccessToken(username);
                    this.mAuthenticationStorage.setLoggedIn(true);
                    this.mPreferencesEndPoint.putBoolean("authenticated_once", true);
                    // The keyboard can only be hidden from the UI thread, so this is posted; the
                    // progress dialog is not dismissed here but by stopAuthThread when finish
                    // leads to onDestroy.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((InputMethodManager)AtpAuthActivity.this.getSystemService("input_method")).hideSoftInputFromWindow(dialogButtons.getApplicationWindowToken(), 0);
                        }
                    });
                    // Each queue is asked to verify its network permission only when it reports
                    // that networks should be checked.
                    if (this.mUploadQueue.shouldCheckNetworks()) {
                        this.mUploadQueue.verifyNetworkPermission(4);
                    }
                    if (this.mDownloadQueue.shouldCheckNetworks()) {
                        this.mDownloadQueue.verifyNetworkPermission(4);
                    }
                    this.finish();
                }
                return;
            }
            catch (AtpExceptions$AtpLoginRedirectToTariffsException e) {
                this.mAuthenticationStorage.setAccessToken(username);
                final Intent intent = new Intent(this.getApplicationContext(), TariffsActivity.class);
                intent.putExtra("Location", e.getLocation());
                intent.putExtra("userPassword", password);
                intent.putExtra("lastSelectedOpco", this.lastSelectedOpco);
                this.startActivity(intent);
                this.finish();
                return;
            }
            catch (AtpExceptions$AtpAccountReadOnlyTerminated e) {
                final Bundle bundle = new Bundle();
                bundle.putInt("TITLE", R.string.sign_in_title);
                bundle.putInt("HEAD", R.string.account_read_only_terminated_head);
                bundle.putInt("BUTTON", R.string.account_read_only_terminated_button);
                bundle.putBoolean("DO_LOGOUT", true);
                final Intent warningIntent = new Intent(this.getApplicationContext(), WarningActivity.class);
                warningIntent.putExtras(bundle);
                this.startActivity(warningIntent);
                this.finish();
                return;
            }
            catch (AtpExceptions$AtpLoginFailedException e) {}
            catch (AtpExceptions$AtpLoginUnauthorizedException e) {
                // Leaves the labeled block and reaches the wrong-credentials message at its end.
                break unauthorized;
            }
            catch (ModelException e) {
                // A ModelException whose code equals "413" counts as wrong credentials; any other
                // code, including null, falls through to the try-later message.
                if (String.valueOf(413).equals(e.getCode())) {
                    this.showErrorAsync(this.getString(R.string.sign_in_wrong_credentials));
                    return;
                }
            }
            this.showErrorAsync(this.getString(R.string.sign_in_failed_try_later));
            return;
        }
        this.showErrorAsync(this.getString(R.string.sign_in_wrong_credentials));
    }
    
    /**
     * The first button starts the login; the only other registered click is the second button,
     * which resets the opco and closes all activities through finishAllActivities2.
     */
    public void onClick(final View view) {
        if (view.getId() == com.bridato.syncdrive.android.ui.R.id.first_button) {
            this.startAuth();
        }
        else {
            this.clearDefaultCarrier();
            this.finishAllActivities2();
        }
    }
    
    /**
     * The progress dialog is shown before the thread exists, so cancelling it finds either the new
     * thread or nothing to stop.
     */
    private void startAuth() {
        this.showProgressDialog(true);
        synchronized (this.authLock) {
            (this.authThread = new Thread(new AuthRunnable(this))).start();
        }
    }
    
    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
    }
    
    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
    }
    
    /**
     * Recomputes the first button's state after every edit of either field; for example, clearing
     * the password disables it.
     */
    public void afterTextChanged(final Editable editable) {
        this.dialogButtons.setFirstButtonEnabled(this.hasCredentials());
    }
    
    /**
     * The Done action starts the login only when both fields are filled; returning false otherwise
     * leaves the editor's default handling in place.
     */
    public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
        final boolean handled = actionId == EditorInfo.IME_ACTION_DONE && this.hasCredentials();
        if (handled) {
            this.startAuth();
        }
        return handled;
    }
    
    /**
     * Refreshes the create-account text; lastSelectedOpco is not changed here, so the same carrier
     * is read again.
     */
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        this.updateLinks();
    }
    
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
    
    /**
     * Portrait is requested again on phones, because a configuration change handled here does not
     * recreate the activity through onCreate.
     */
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (!this.showTabletUI()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    /**
     * Cancelling the progress dialog interrupts the login and then closes every activity, not just
     * this one.
     */
    public void onCancel(final DialogInterface dialogInterface) {
        this.stopAuthThread();
        this.finishAllActivities2();
    }
    
    /**
     * Checked shows the password as plain text by removing the transformation; unchecked restores
     * masking. The cursor position is read first and restored afterwards, since changing the
     * transformation method can move it.
     */
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        PasswordTransformationMethod transformationMethod;
        if (isChecked) {
            transformationMethod = null;
        }
        else {
            transformationMethod = PasswordTransformationMethod.getInstance();
        }
        final int selectionStart = this.passwordField.getSelectionStart();
        this.passwordField.setTransformationMethod(transformationMethod);
        if (this.passwordField instanceof EditText) {
            ((EditText)this.passwordField).setSelection(selectionStart);
        }
    }
    
    /**
     * authDialogResumed is cleared because the screen is back in front, and a broadcast says
     * registration is in progress; onDestroy sends the same action with a different extra.
     */
    public void onResume() {
        super.onResume();
        this.authDialogResumed = false;
        final Intent intent = new Intent("com.bridato.syncdrive.android.ui.atp.AUTH_DIALOG_RESUMED");
        intent.putExtra("app_in_registration_process", true);
        this.sendBroadcast(intent);
    }
    
    // Runs the login off the UI thread and clears the thread reference when done.
    public static class AuthRunnable implements Runnable
    {
        /**
         * The thread keeps this activity reachable for as long as the login runs.
         */
        final AtpAuthActivity activity;
        
        public AuthRunnable(final AtpAuthActivity activity) {
            this.activity = activity;
        }
        
        @Override
        public void run() {
            this.activity.doLogin();
            synchronized (this.activity.authLock) {
                this.activity.authThread = null;
            }
        }
    }
}

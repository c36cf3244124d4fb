/*
 * Collects the credentials of a second account and checks them against the server. It then hands
 * that account's details, together with the details of the device's provisioned account, on to the
 * merge detail screen. onCreateView builds the form, may fill and lock the MDN field from the
 * device, and creates the NabCallback plus the service handler that every request goes through.
 * attemptLogin validates the input, refuses the already provisioned username, and sends a first
 * GET_ACCOUNT_INFO request with tokens. The callback then runs a two-step sequence on shared
 * flags: loginInProgress marks the reply for the entered account and triggers a second request
 * with the provisioned credentials from the "ch_prefs" preferences, and firstAccountFetched marks
 * that second reply, which carries both details onward as a fragment or an activity.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.AccountDetailObj;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsDetailActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.LinkClickableSpan;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class MergeAccountLoginFragment extends AbstractBaseFragment
        implements View.OnClickListener
{
    static final String TAG = MergeAccountLoginFragment.class.getName();

    /**
     * Kept in a field so that the OK listener, built before the dialog exists, can dismiss it.
     */
    CustomAlertDialog errorDialog;
    /**
     * Set once the entered account's reply is stored and cleared by the next reply, so only the
     * reply that follows is treated as the provisioned account.
     */
    boolean firstAccountFetched;
    AccountDetailObj firstAccountDetail;
    AccountDetailObj secondAccountDetail;
    @Inject
    ErrorDisplayFactory mErrorDisplayerFactory;
    /**
     * Set by attemptLogin whenever both fields are filled; the first GET_ACCOUNT_INFO reply checks
     * and clears it.
     */
    boolean loginInProgress;
    EditText passwordField;
    private EditText mdnField;
    ErrorDisplayer errorDisplayer;
    @Inject
    protected DialogFactory mDialogFactory;
    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Inject
    protected ActivityLauncher mActivityLauncher;
    /**
     * The provisioned account's username, shown in the header and compared with the entered id to
     * refuse merging an account with itself.
     */
    String loginUsername;
    private NabSettingsActivity settingsActivity;
    @Inject
    NabUiUtils mNabUiUtils;
    /**
     * The id as entered, untrimmed, later passed on as merge_login_acc_id.
     */
    String mdn;
    @Inject
    NabUtil mNabUtil;
    /**
     * Holds only the latest progress dialog; each showProgressDialog call replaces the reference
     * and each reply dismisses it.
     */
    Dialog progressDialog;
    private LinearLayout rootLayout;
    private NabCallback callback;
    /**
     * Created in onCreateView; sendLoginRequest uses it, so no request can go out before the view
     * is built.
     */
    private NabSyncServiceHandler syncServiceHandler = null;

    @Inject
    protected ToastFactory mToastFactory;
    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    /**
     * Without a container nothing is built, not even the callback and handler, and null is
     * returned.
     */
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (container !=  null)
        {
            View parentView = inflater.inflate(R.layout.merge_account_login_fragment_0096, null);
            TextView signinContinue = (TextView)parentView.findViewById(R.id.servicecenter);

            TextView viewTC = (TextView)parentView.findViewById(R.id.view_tc);

            CheckBox showPwd = (CheckBox)parentView.findViewById(R.id.show_password);
            passwordField = (EditText)parentView.findViewById(R.id.password);

            mdnField = (EditText)parentView.findViewById(R.id.mdn);

            // Turns off keyboard suggestions for the id field.
            mdnField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            passwordField.setTextColor(getResources().getColor(R.color.color_002e));

            // Keeps the password in the same font as the other fields instead of the monospace
            // face Android applies to password input.
            passwordField.setTypeface(Typeface.DEFAULT);

            mdnField.setTextColor(getResources().getColor(R.color.color_002e));

            mSpanTokensHelper.enableLinkMovement(signinContinue);
            mSpanTokensHelper.enableLinkMovement(viewTC);

            errorDisplayer = this.mErrorDisplayerFactory.newErrorDisplayer(getActivity());



            // Only under VZT authorization with the MDN check active is the id taken from the
            // device and the field locked, so the user cannot type another number.
            if ((mNabUtil.isAuthorizationTypeVZT()) && (!mBaseActivityUtils.isMdnCheckDisabled()))
            {
                String strSettingsMDN = mNabUtil.getDeviceMdn();
                // A missing device number gets a non-cancelable dialog whose OK closes the
                // activity; the rest of onCreateView still runs meanwhile.
                if ((strSettingsMDN == null) || (strSettingsMDN.equals("")))
                {
                    String MDNErrorMessage = getString(R.string.device_mdn_not_found_message);
                    String Ok1Button = getString(R.string.button_ok);

                    DialogDetails MDNErrordialogDetails = new DialogDetails( getActivity(), DialogDetails.MessageType.INFORMATION, null, MDNErrorMessage, null, null, Ok1Button, null);

                    MDNErrordialogDetails.setSecondButtonListener(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    });


                    CustomAlertDialog activationErrorDialog = mDialogFactory.createDialog(MDNErrordialogDetails);
                    activationErrorDialog.setCancelable(false);
                    activationErrorDialog.setOwnerActivity(getActivity());
                    activationErrorDialog.show();
                }
                else if ((strSettingsMDN.length() == 11) && (strSettingsMDN.startsWith("1")))
                {
                    strSettingsMDN = strSettingsMDN.substring(1, 11);
                }

                mdnField.setText(strSettingsMDN);
                mdnField.setEnabled(false);
            }

            showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                      // Unchecked hides the characters; checked shows them.
                      if (!isChecked)
                         passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                      else
                          passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Changing the input type resets the typeface, so DEFAULT is applied again
                    // after each switch.
                    passwordField.setTypeface(Typeface.DEFAULT);
                }
            });
            // The stored login name wins; only when it is empty is the provisioned MDN used,
            // trimmed of a leading 1 the same way as above.
            this.loginUsername = getActivity().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString("loginUsername", "");
            if (this.loginUsername.length() <= 0)
            {
                this.loginUsername = mNabUtil.getProvisionedMDN();
                if ((this.loginUsername.length() == 11) && (this.loginUsername.startsWith("1"))) {
                    this.loginUsername = this.loginUsername.substring(1, 11);
                }
            }
            // The forgot-id and forgot-password links point to different URLs depending on the
            // authorization type; the text between the ## tokens becomes the link.
            if (!mNabUtil.isAuthorizationTypeVZT())
            {
                applyLinkSpan(getString(R.string.forgot_user_id_url), getString(R.string.forgot_user_id_link_text), "##", signinContinue);

                applyLinkSpan(getString(R.string.forgot_password_url), getString(R.string.forgot_password_link_text), "##", viewTC);
            }
            else
            {
                applyLinkSpan(getString(R.string.forgot_user_id_url_mobile), getString(R.string.forgot_user_id_link_text), "##", signinContinue);

                applyLinkSpan(getString(R.string.forgot_password_url_mobile), getString(R.string.forgot_password_link_text), "##", viewTC);
            }


            this.callback = new NabCallback()
            {
                public void onNabCallSuccess(int operation, Map<String, Object> result)
                {
                    MergeAccountLoginFragment.this.mLog.debug(MergeAccountLoginFragment.TAG, "onNabCallSuccess, action: %s", new Object[] { Integer.valueOf(operation) });
                    // Only GET_ACCOUNT_INFO replies are acted on; any other operation is ignored.
                    switch (operation)
                    {
                        case NabActions.GET_ACCOUNT_INFO:
                            // Dismissed before branching because each request shows its own
                            // progress dialog.
                            mDialogFactory.dismissDialog(getActivity(),progressDialog);
                            // A null or empty result ends the sequence here, with both flags left
                            // as they were.
                            if ((result != null) && (result.size() > 0) )
                            {
                                // First response belongs to the account being merged; then the provisioned account is fetched.
                                if (loginInProgress)
                                {
                                    loginInProgress = false;
                                    // account_info holds seven strings at keys 0 to 6, passed to
                                    // AccountDetailObj in that order.
                                    SparseArray<String> accontInfo = (SparseArray<String>)result.get("account_info");
                                    firstAccountDetail = new AccountDetailObj(accontInfo.get(0), accontInfo.get(1), accontInfo.get(2), accontInfo.get(3), accontInfo.get(4), accontInfo.get(5), accontInfo.get(6));

                                    firstAccountFetched = true;

                                    // The provisioned credentials come from the same preferences
                                    // file that onCreateView reads.
                                    SharedPreferences prefs = getActivity().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);

                                    String provisionedMDN = prefs.getString("loginUsername", "");
                                    String provisionedACCId = prefs.getString("phoneNumber", "");
                                    String provisionedPassword = prefs.getString("loginPassword", "");
                                    showProgressDialog();
                                    // Second request: no tokens and no SAM domain, so that header
                                    // is left out.
                                    sendLoginRequest(provisionedMDN, provisionedACCId, provisionedPassword, false, null);
                                }
                                else if(firstAccountFetched)
                                {
                                    firstAccountFetched = false;
                                    SparseArray<String> accontInfo = (SparseArray<String>)result.get("account_info");
                                    secondAccountDetail = new AccountDetailObj(accontInfo.get(0), accontInfo.get(1), accontInfo.get(2), accontInfo.get(3), accontInfo.get(4), accontInfo.get(5), accontInfo.get(6));

                                    // These keys are what the detail screen receives, either as
                                    // fragment arguments or as intent extras.
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("firstAccountDetail", firstAccountDetail);
                                    bundle.putParcelable("secondAccountDetail", secondAccountDetail);
                                    bundle.putString("provisioned_acc_id", loginUsername);
                                    bundle.putString("merge_login_acc_id", mdn);
                                    // On the wide layout the detail fragment replaces the
                                    // dual-pane details container; otherwise the detail activity
                                    // starts with CLEAR_TOP, which finishes any activities above
                                    // an existing instance of it.
                                    if (getResources().getBoolean(R.bool.nab_menu_enabled))
                                    {
                                        MergeAccountsDetailFragment fragment = new MergeAccountsDetailFragment();
                                        fragment.setArguments(bundle);
                                        getFragmentManager().beginTransaction().replace(R.id.dualpanecontainer_details, fragment, MergeAccountsDetailActivity.class.getName()).commit();
                                    }
                                    else
                                    {
                                        Intent LoginSuccesResult = new Intent(MergeAccountLoginFragment.this.getActivity(), MergeAccountsDetailActivity.class);
                                        LoginSuccesResult.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        LoginSuccesResult.putExtras(bundle);
                                        startActivity(LoginSuccesResult);
                                    }
                                }
                            }
                            break;
                    }
                }

                // The progress dialog is dismissed at once, while the error dialog is posted to
                // the UI thread.
                public void onNabCallFail(final NabException nabException)
                {
                    MergeAccountLoginFragment.this.mLog.debug(MergeAccountLoginFragment.TAG, "onNabCallFail NabException: " + nabException);
                    mDialogFactory.dismissDialog(getActivity(), progressDialog);
                    MergeAccountLoginFragment.this.getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            errorDisplayer.showErrorDialog(nabException);
                        }
                    });
                }
            };
            // Binds the handler to this callback, so every reply to this fragment's requests lands
            // in it.
            this.syncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(this.callback);
            // Only this layout registers the fragment as the OK button's listener and adapts the
            // layout to orientation; the other layout only gets the plain header.
            if (getResources().getBoolean(R.bool.nab_menu_enabled))
            {
                Button loginButton = (Button)parentView.findViewById(R.id.ok);
                loginButton.setOnClickListener(this);

                TextView loginUserName = (TextView)parentView.findViewById(R.id.head_lable);
                loginUserName.setText(getString(R.string.merge_login_header_wide_format, getAccountTypeLabel(), this.loginUsername));

                this.rootLayout = ((LinearLayout)parentView.findViewById(R.id.mainLayout));
                // Portrait stacks the panes vertically with the terms text left-aligned; landscape
                // puts them side by side with that text right-aligned.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    this.rootLayout.setOrientation(LinearLayout.VERTICAL);
                    ((TextView)this.rootLayout.findViewById(R.id.view_tc)).setGravity(Gravity.LEFT); } else {
                    this.rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                    ((TextView)this.rootLayout.findViewById(R.id.view_tc)).setGravity(Gravity.RIGHT);
                }
            }
            else
            {
                TextView loginUserName = (TextView)parentView.findViewById(R.id.head_lable);
                loginUserName.setText(getString(R.string.merge_login_header_format, getAccountTypeLabel(), this.loginUsername));
            }

            return parentView;
        }

        return  null;
    }

    /**
     * Resolves the account type name shown in the header. A "business" lob indicator gives the
     * business name, and any other non-null indicator gives the personal name. A null indicator,
     * or authorization that is not VZT, gives the default name.
     */
    private String getAccountTypeLabel()
    {
        String cloudName = null;
        if (this.mNabUtil.isAuthorizationTypeVZT())
        {
            String lobIndicator = this.mNabUiUtils.getLobIndicator(getActivity());
            if (lobIndicator != null) {
                if (lobIndicator.equalsIgnoreCase("business")) {
                    cloudName = getResources().getString(R.string.cloud_name_business);
                } else
                    cloudName = getResources().getString(R.string.cloud_name_personal);
            }
        }
        if (cloudName == null) {
            cloudName = getResources().getString(R.string.cloud_name_default);
        }
        return cloudName;
    }

    /**
     * Both fields must be non-blank after trimming, but the id and password are sent untrimmed,
     * e.g. " abc " passes and goes out with its spaces.
     */
    public final void attemptLogin()
    {
        if ((mdnField.getText() != null) && (mdnField.getText().toString().trim().length() > 0) && (passwordField.getText() != null) && (passwordField.getText().toString().trim().length() > 0))
        {
            mdn = mdnField.getText().toString();
            String mPassword = passwordField.getText().toString();
            this.mLog.debug(TAG, "onOptionsItemSelected userMdn, : " + mdn);
            loginInProgress = true;

            // The comparison ignores case, so an id that differs only in letter case still counts
            // as the provisioned account and gets the same-account dialog.
            if (!mdn.equalsIgnoreCase(loginUsername))
            {
                showProgressDialog();
                String strSamDomain;
                // The SAM domain sent with the first request depends on the authorization type.
                if (mNabUtil.isAuthorizationTypeVZT())
                    strSamDomain = "vzw.portal.sso";
                else {
                    strSamDomain = "vzt.portal.sso";
                }
                sendLoginRequest(mdn, mdn, mPassword, true, strSamDomain);
            }
            else
            {
                // The dialog is built on the UI thread and kept in errorDialog, which its own OK
                // listener dismisses.
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        DialogDetails dialogDetails = new DialogDetails(getActivity(), DialogDetails.MessageType.INFORMATION, null, getString(R.string.merge_same_account_format,mdn ), getString(R.string.button_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog = mDialogFactory.createDialog(dialogDetails);

                        errorDialog.setCancelable(false);
                        errorDialog.setOwnerActivity(getActivity());
                        mDialogFactory.showDialog(getActivity(),errorDialog);
                    }
                });
            }
        }
        else if (mdnField.getText().toString().trim().length() == 0)
        {
            if (mNabUtil.isAuthorizationTypeVZT())
            {
                this.mToastFactory.makeToastFromResId(R.string.enter_mobile_number_toast, Toast.LENGTH_SHORT).show();
            }
            else {
                this.mToastFactory.makeToastFromResId(R.string.enter_user_id_toast, Toast.LENGTH_SHORT).show();
            }
        }
        else if (mNabUtil.isAuthorizationTypeVZT())
        {
            this.mToastFactory.makeToastFromResId(R.string.enter_password_toast, Toast.LENGTH_SHORT).show();
        }
        else
        {
            this.mToastFactory.makeToastFromResId(R.string.enter_account_password_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the host only when it is a NabSettingsActivity; onDetach clears it.
     */
    public void onAttach(Activity activity)
    {
        if ((activity instanceof NabSettingsActivity))
            this.settingsActivity = ((NabSettingsActivity)activity);
        super.onAttach(activity);
    }

    public void onDetach()
    {
        this.settingsActivity = null;
        super.onDetach();
    }

    /**
     * Only the OK button triggers a login attempt.
     */
    public void onClick(View v)
    {
        if (v.getId() == R.id.ok)
            attemptLogin();
    }

    /**
     * Repeats onCreateView's orientation handling; rootLayout is set only on the wide layout,
     * hence the same resource check.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (getResources().getBoolean(R.bool.nab_menu_enabled))
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                this.rootLayout.setOrientation(LinearLayout.VERTICAL);
                ((TextView)this.rootLayout.findViewById(R.id.view_tc)).setGravity(Gravity.LEFT); } else {
                this.rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                ((TextView)this.rootLayout.findViewById(R.id.view_tc)).setGravity(Gravity.RIGHT);
            }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The first request passes getTokens true with a SAM domain header; the second passes false
     * and omits that header. The reply arrives in the callback, not here.
     */
    final void sendLoginRequest(String mdn, String tmpLoginId, String mPassword, boolean getTokens, String strSamDomain)
    {
        HashMap params = new HashMap();
        if (getTokens) {
            params.put("SAM_DOMAIN_HEADER", strSamDomain);
        }
        params.put("loginUsername", mdn);
        params.put("loginPassword", mPassword);
        // tmpLoginId goes out as accountName; the first request uses the entered id for both
        // names, the second uses the stored phoneNumber.
        params.put("accountName", tmpLoginId);
        params.put("getokens", Boolean.valueOf(getTokens));
        params.put("X-SNCR-APP-ID", mApiConfigManager.getAppId());
        this.syncServiceHandler.makeServiceCall(NabActions.GET_ACCOUNT_INFO, params);
    }

    final void showProgressDialog()
    {
        this.progressDialog = mDialogFactory.createProgressDialog(getActivity(), true, null, null);
        progressDialog.show();
    }

    private void applyLinkSpan(String url, CharSequence textToFormat, String token, TextView tview)
    {
        // An empty URL leaves the view's text as it was; otherwise the text between the tokens
        // gets colour, underline, normal style and a LinkClickableSpan for the URL.
        if (!TextUtils.isEmpty(url))
        {
            tview.setText(mSpanTokensHelper.applySpanBetweenTokens(textToFormat, token, new ForegroundColorSpan(getResources().getColor(R.color.color_0043)), new UnderlineSpan(), new StyleSpan(Typeface.NORMAL), new LinkClickableSpan(url, getActivity())));
        }
    }
}

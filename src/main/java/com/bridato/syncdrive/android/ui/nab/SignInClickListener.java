/*
 * Handles the sign-in button. It checks that both fields are non-blank and stores the trimmed,
 * formatted number and the raw password on WifiLogin, then picks one of three outcomes. An invalid
 * number gets a toast. A changed number on a provisioned large screen raises the reset warning
 * through handleMdnChange. In every other case provisioning starts behind a progress dialog.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import com.bridato.syncdrive.android.ui.R;

class SignInClickListener implements View.OnClickListener {
    final WifiLogin activity;
    final EditText mdnField;
    final EditText passwordField;

    SignInClickListener(WifiLogin activity, EditText mdnField, EditText passwordField) {
        this.activity = activity;
        this.mdnField = mdnField;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(View v) {
        // Both fields must hold non-whitespace text; a field that holds only spaces falls to the
        // else branch below.
        if (mdnField.getText() != null && (mdnField.getText().toString().trim()
                .length() > 0) && (passwordField
                .getText() != null) && (passwordField.getText()
                .toString()
                .trim().length() > 0)) {
            activity.manualDeviceMdn = mdnField.getText().toString().trim();
            // Formatting runs after trimming, so the stored number, the analytics user id and the
            // later request parameters all use the formatted form.
            activity.manualDeviceMdn = activity.mNabUtil.formatMDN(activity.manualDeviceMdn);
            activity.mClientAnalytics.setUserId(activity.manualDeviceMdn);
            // Unlike the number, the password is not trimmed, so leading or trailing spaces are
            // sent as typed.
            activity.password = passwordField.getText().toString();
            // When username login is enabled the length check is skipped and any non-blank entry
            // passes; otherwise isValidMdn must accept the formatted value.
            if (!activity.mApiConfigManager.isUsernameLoginEnabled() && !activity.isValidMdn(activity.manualDeviceMdn)) {
                activity.mToastFactory.makeToastFromResId(R.string.invalid_mdn_toast, Toast.LENGTH_SHORT).show();

            } else if ((activity.mBaseActivityUtils.isLargeScreen()) && (activity.mNabUtil
                    .checkTabletLinkedMdnChange(activity.manualDeviceMdn)) && (activity.mNabUtil
                    .isStateProvisioned())) {
                // Reached only on a large screen, with the app already provisioned, when
                // checkTabletLinkedMdnChange reports true; the user must confirm a reset before
                // anything is sent.
                activity.handleMdnChange();
            } else {
                activity.showProgressDialog(activity.getString(R.string.progress_please_wait));

                activity.provisionApp();
                // With the launch extra equal to 1, the tools-login flag is set after the request
                // starts; WifiLoginNabCallback.onNabCallFail clears it again.
                if (activity.mVZTLoginDisplayer == 1) {
                    activity.mNabUiUtils.setVztLoginFromTools(true);
                }
            }
        } else {

            // The number is checked first, so when both fields are blank only the enter-number
            // toast appears.
            if ((mdnField.getText()
                    .toString()
                    .trim()).length() == 0) {
                activity.mToastFactory.makeToastFromResId(R.string.enter_mobile_number_toast, Toast.LENGTH_SHORT).show();
            } else {
                activity.mToastFactory.makeToastFromResId(R.string.enter_password_toast, Toast.LENGTH_SHORT).show();

            }
        }
    }
}

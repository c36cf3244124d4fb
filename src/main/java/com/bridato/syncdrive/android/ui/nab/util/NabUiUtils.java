/*
 * Gathers helpers shared by the contacts-sync screens. They manage the app's cloud account in
 * AccountManager and its contact-sync settings, list and check email addresses, show alert dialogs
 * through DialogFactory, and read and write flags in the ch_prefs preferences. The account is
 * built from the app name string and the account_ch_type type, in both getAccount and
 * enableSyncInSettings. addAccount creates it and turns sync on, while removeCloudAccountReset
 * removes it and, through AccountRemoveCallBack, flags an app reset. Because the class is a
 * singleton, every caller shares the in-memory login-from-tools flag.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.torsavio.android.SimpleDb.Treasure;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.android.wsgModel.accountProperties.Alert;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;
import com.bridato.syncdrive.android.ui.R;

@Singleton
public class NabUiUtils {

    /**
     * Package-visible so AccountRemoveCallBack can reach the preferences through it.
     */
    final Context context;
    private final DialogFactory dialogFactory;

    // Flag to check if login is triggered from tools.
    private boolean vzt_login_tools;

    @Inject
    public NabUiUtils(Context context, DialogFactory dialogFactory, TelephonyManager mTelephonyMgr) {
        this.context = context;
        this.dialogFactory = dialogFactory;

    }

    public List<EmailAddress> getEmailAddressAssociatedwithDevice() {
        List<EmailAddress> emailAddressList = new ArrayList<EmailAddress>();
        boolean isExisting = false;
        List<String> email = new ArrayList<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        Account[] accounts = AccountManager.get(context).getAccounts();

        String setttingsAccount = Settings$SettingsTable.getStringSetting(context.getContentResolver(),
                "email.address");
        // The saved address is added as it is, without the email pattern check that account names
        // get.
        if (!TextUtils.isEmpty(setttingsAccount)) {
            EmailAddress emailAddress = new EmailAddress();
            emailAddress.email = setttingsAccount;
            emailAddress.selected = true;
            emailAddressList.add(emailAddress);
            email.add(setttingsAccount);
            isExisting = true;
        }
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches() && !email.contains(account.name)) {
                EmailAddress emailAddress = new EmailAddress();

                emailAddress.email = account.name;
                emailAddress.selected = !isExisting;

                emailAddressList.add(emailAddress);
                email.add(account.name);

                isExisting = true;

            }
        }
        return emailAddressList;
    }

    /**
     * Remove special cahracters from phone number
     * 
     * @param original string
     */
    public static String removeSpecialChars(String number) {
        // Strips whitespace, hyphens and parentheses but keeps digits, plus signs and dots: "(555)
        // 123-4567" becomes "5551234567". A null number throws NullPointerException.
        return number.replaceAll("[\\s\\-\\(\\)]", "");
    }
    
    
    public boolean isValidEmailValid(String email) {
        String ePattern = "^[\\w]([\\.\\w\\+\\-])+[\\w]+@([\\w\\-]+\\.)+[a-zA-Z]{2,4}$";
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern, Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    public boolean cloudAccountExists() {
        AccountManager mAccountManager = AccountManager.get(context);
        // Any account of this type counts, whatever its name, so such an account also makes
        // addAccount do nothing.
        Account[] syncAccounts = mAccountManager.getAccountsByType(context.getResources().getString(
                R.string.account_ch_type));
        if (syncAccounts.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean addAccount() {
        if (!cloudAccountExists()) {

            Account account = getAccount();
            // Added with no password and no extras; a false result skips enabling sync, and the
            // method returns false.
            boolean isDone = AccountManager.get(context).addAccountExplicitly(account, null, null);
            if (isDone) {
                enableSyncInSettings(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns contact sync on or off for the cloud account.
     * 
     * @param enable whether sync should be enabled
     */
    public void enableSyncInSettings(boolean enable) {

        // Same name and type as getAccount, so the sync settings apply to the account that
        // addAccount created.
        Account accountWithNotRegisteredd = new Account(context.getResources().getString(R.string.app_name), context
                .getResources().getString(R.string.account_ch_type));
        if (enable) {
            updateSyncSettings(accountWithNotRegisteredd, 1, true);
        } else {
            updateSyncSettings(accountWithNotRegisteredd, 0, false);
        }
    }

    private void updateSyncSettings(Account mAccount, int isSynced, boolean autoSync) {
        // For the contacts authority, 1 marks the account syncable and 0 not; automatic sync
        // follows the same choice.
        android.content.ContentResolver.setIsSyncable(mAccount, ContactsContract.AUTHORITY, isSynced);
        android.content.ContentResolver.setSyncAutomatically(mAccount, ContactsContract.AUTHORITY, autoSync);
    }

    public void removeCloudAccount() {
        // With no callback, the caller is not told when or whether the removal finished.
        AccountManager.get(context).removeAccount(getAccount(), null, null);
    }

    /**
     * Removes the cloud account and flags the app for a reset once the removal completes.
     */
    public void removeCloudAccountReset(){
        // A null handler makes AccountManager run the callback on the main thread; the callback
        // sets the reset flag without checking the result.
        AccountManager.get(context).removeAccount(getAccount(), new AccountRemoveCallBack(this), null);
    }

    private Account getAccount() {
        return new Account(
                context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.account_ch_type));
    }
    
    /**
     * Shows the contacts information popup unless the user turned it off or the given dialog is
     * already showing, and returns the new dialog or else the one passed in. Passing the returned
     * dialog back on a later call keeps a second copy from opening while the first is shown; a
     * null activity returns the argument unchanged.
     */
    public CustomAlertDialog showAlertDialog(Activity activity, final CustomAlertDialog dialog) {

        // --- showing contacts confirmation pop up first time when we open the
        // application ---
        // flag to show the pop up first time when we open the application

        CustomAlertDialog returnDialog = dialog;

        if (activity != null) {
            SharedPreferences sharedPreferences = activity
                    .getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {

                boolean isContactApiPopUpDisabled = sharedPreferences.getBoolean(
                        "DO_NOT_SHOW_CONTACTS_POPUP", false);

                if (!isContactApiPopUpDisabled) {
                    // The do-not-show-again listener is given the same preferences file that
                    // DO_NOT_SHOW_CONTACTS_POPUP is read from above.
                    DontShowAgainListener dontShowAgainListener = new DontShowAgainListener(NabUiUtils.this,
                            sharedPreferences);
                    if (returnDialog == null || !returnDialog.isShowing()) {
                        final DialogDetails detail = new DialogDetails(activity, MessageType.INFORMATION,
                                activity.getString(R.string.dialog_alt_title),
                                activity.getString(R.string.receive_contact_warning_txt),
                                activity.getString(R.string.ok_string), new ContactsPopupListener(NabUiUtils.this),
                                null, null, null, null,
                                activity.getString(R.string.do_not_show_again_txt), dontShowAgainListener);
                        returnDialog = dialogFactory.createDialog(detail);
                        returnDialog.setOwnerActivity(activity);
                        returnDialog.show();

                    }
                }
            }
        }
        return returnDialog;
    }

    public DialogDetails showAlertDialog(Activity activity, MessageType messagetype, String title, String message,
            String buttonString, DialogInterface.OnClickListener clickListener, String buttonStringNeg,
            DialogInterface.OnClickListener clickListenerNeg) {
        final DialogDetails detail = new DialogDetails(activity, messagetype, title, message, buttonString,
                clickListener, buttonStringNeg, clickListenerNeg);
        final CustomAlertDialog returnDialog = dialogFactory.createDialog(detail);
        // The back key and outside taps do not close this dialog; the details, not the dialog, are
        // returned.
        returnDialog.setCancelable(false);
        returnDialog.setCanceledOnTouchOutside(false);
        returnDialog.setOwnerActivity(activity);
        returnDialog.show();

        return detail;
    }

    /**
     * 
     * @param filterEmailList the values to join
     * @return the values, each in single quotes, joined by commas.
     */
    public String getSelectionArgs(List<String> filterEmailList) {
        // Wraps each value in single quotes and joins them with commas: ["a","b"] gives 'a','b',
        // an empty list gives '' and a null element becomes 'null'.
        StringBuilder filterStringBuilder = new StringBuilder();
        filterStringBuilder.append("'");
        String arrayOfEmail[] = filterEmailList.toArray(new String[filterEmailList.size()]);
        int len = arrayOfEmail.length - 1;
        for (int i = 0; i < arrayOfEmail.length; i++) {
            filterStringBuilder.append(String.valueOf(arrayOfEmail[i]));
            if (i < len) {
                filterStringBuilder.append("','");
            }
        }
        filterStringBuilder.append("'");
        return filterStringBuilder.toString();
    }
    
    public SharedPreferences getNabPreferences() {
        return context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Method that checks if the user is logged out
     * @return boolean true if logged out, false if not
     */
    public boolean hasTheUserBeenLoggedOut() {
        // False when the logout flag was never written.
        return getNabPreferences().getBoolean("logout", false);
    }
    
    public int getDvAccountStatusCode(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("ch_prefs",
                Context.MODE_PRIVATE);
        // 0 when no status code has been stored.
        return sharedPreferences.getInt("dvAccountStatusCode", 0);
    }

    public void showDvAccountDisableDialog(Activity activity) {
        final int statusCode = getDvAccountStatusCode(activity);
        // The shown flag is set first, whichever dialog follows.
        setDvDisableDiaglogShown(activity, true);
        // Only this code gets the disabled message; any other, including the default 0, gets the
        // generic error text.
        if (statusCode == 4548) {
            showAlertDialog(activity, MessageType.INFORMATION,
                    activity.getString(R.string.dv_acct_disabled),
                    activity.getString(R.string.dv_acct_disabled_txt),
                    activity.getString(R.string.ok_string), null, null, null);
        } else {

            showAlertDialog(activity, MessageType.INFORMATION,
                    activity.getString(R.string.dv_acct_error), activity.getString(R.string.dv_acct_error_text),
                    activity.getString(R.string.ok_string), null, null, null);
        }
    }

    public void showNewDvAccountDisableDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // Unlike showDvAccountDisableDialog, this neither reads the status code nor sets the shown
        // flag, and it hands the caller's listener to the OK button.
        showAlertDialog(activity, MessageType.INFORMATION, activity.getString(R.string.dv_acct_disabled),
                activity.getString(R.string.new_dv_acct_disabled_txt), activity.getString(R.string.ok_string), listener,
                null, null);

    }

    public void setDvDisableDiaglogShown(Activity activity, boolean value) {
        SharedPreferences.Editor edit = activity.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
        edit.putBoolean("isDvDisableDiaglogShown", value);
        // commit writes to disk before returning.
        edit.commit();
    }

    public boolean getDvDisableDiaglogShown(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("ch_prefs",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isDvDisableDiaglogShown", false);
    }

    public boolean isAppInSystemSpace(Context context) {
        try {
            if (context != null) {
                if (context.getPackageManager() != null) {
                    ApplicationInfo applicationInfo;
                    applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                // True only when the package's FLAG_SYSTEM bit is set; a null context or package
                // manager, or a name that is not found, gives false. The parameter, not the field,
                // supplies the package checked.
                if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return true;
                }
            }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setMergeAccountMessageInfo(Activity activity, int statusCode, int alertLevel) {
        SharedPreferences.Editor edit = activity.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
        // The status code goes to ch_prefs. The alert level is saved separately, as a new
        // AccountProperties holding only that alert, in the document store under
        // account_properties.
        edit.putInt("client_status_code", statusCode);
        edit.commit();
        AccountProperties accountProperties = new AccountProperties();
        Alert alert = new Alert();
        alert.setAlertLevel(alertLevel);
        accountProperties.setAlert(alert);
        Treasure.getDocumentStore(activity.getApplicationContext(), null).putObject(
                "account_properties", accountProperties);
    }

    public boolean isVztLoginFromTools() {
        // Kept only in memory, so it reads false again after the process restarts; because the
        // class is a singleton, all callers share it.
        return vzt_login_tools;
    }

    public void setVztLoginFromTools(boolean vzt_login_tools) {
        this.vzt_login_tools = vzt_login_tools;
    }
    
    /**
     * An email address offered for the account, and whether it starts selected.
     */
    public static class EmailAddress {
        public String email;
        public boolean selected;
    }

    public String getLobIndicator(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("ch_prefs",
                Context.MODE_PRIVATE);
        // Null when nothing has been stored under lobIndicator.
        return sharedPreferences.getString("lobIndicator", null);
    }

    public void removeVZTCredentialsFromPrefs() {
        // Removes both stored login fields in one commit, so neither remains without the other.
        final SharedPreferences.Editor editor = getNabPreferences().edit();
        editor.remove("vztLoginUsername");
        editor.remove("vztLoginPassword");
        editor.commit();
    }
}

/*
 * Puts three stores behind one injected singleton: integer settings in the sync engine's settings
 * provider, the "ch_prefs" SharedPreferences file, and device services such as TelephonyManager,
 * AccountManager and PackageManager. Each method reads its source again on every call, so nothing
 * is cached here and results follow the latest stored values. Phone numbers from the device, the
 * preferences and user input are compared only after formatMDN removes separators and a leading 1
 * is dropped from an 11-digit result.
 */
package com.bridato.syncdrive.android.model.nab.Util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The contacts backup (NAB) state the screens and services read: the provisioning state kept by
 * the sync engine in its settings table, the device and provisioned phone numbers, and the flags
 * kept in the "ch_prefs" preferences.
 */
@Singleton
public class NabUtil {

    private static final String TAG = "NabUtil";

    /** Package of the stand-alone backup client whose presence changes the provisioning flow. */
    static final String BA_CLIENT_PACKAGE = "com.minonia.backupassistant";

    /**
     * Values of the engine's app.state setting; a missing setting reads as 0, which matches none
     * of them.
     */
    private static final int APP_STATE_PROVISIONED = 1;

    private static final int APP_STATE_PROVISIONING_IN_PROGRESS = 2;

    private static final int APP_STATE_PROVISIONING_ERROR = 3;

    private final Context context;

    private final ApiConfigManager apiConfigManager;

    private final Log log;

    @Inject
    public NabUtil(Context context, ApiConfigManager apiConfigManager, Log log) {
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.log = log;
    }

    public SharedPreferences getNabPreferences() {
        // Looked up on each call; Android keeps one instance per file name, so repeated calls
        // share the same in-memory copy.
        return context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
    }

    // ---- provisioning state (the engine's "app.state" setting)

    private int getAppState() {
        Integer state = Settings$SettingsTable.getIntSetting(context.getContentResolver(), "app.state");
        // A missing setting counts as 0, so all three state checks below answer false until the
        // engine writes a state.
        return state != null ? state.intValue() : 0;
    }

    public boolean isStateProvisioned() {
        return getAppState() == APP_STATE_PROVISIONED;
    }

    public boolean isStateProvisioningInProgress() {
        return getAppState() == APP_STATE_PROVISIONING_IN_PROGRESS;
    }

    public boolean isStateProvisioningError() {
        return getAppState() == APP_STATE_PROVISIONING_ERROR;
    }

    /**
     * The "contacts.sync" setting: 1 when contacts backup is on, 0 when off or not set.
     */
    public int getContactsSyncStatsFromDatabase() {
        Integer value = Settings$SettingsTable.getIntSetting(context.getContentResolver(), "contacts.sync");
        return value != null ? value.intValue() : 0;
    }

    // ---- phone numbers

    /**
     * The device's own line number with a leading country code 1 dropped from 11 digits, or an
     * empty string when the device does not report one.
     */
    public String getDeviceMdn() {
        String mdn = "";
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number may return null when the SIM does not report a number; mdn then stays
            // empty.
            String line1Number = telephonyManager != null ? telephonyManager.getLine1Number() : null;
            if (line1Number != null) {
                mdn = formatMDN(line1Number);
                // Example: "+1 (555) 123-4567" formats to "15551234567", which has 11 digits and
                // starts with 1, so it becomes "5551234567".
                if (mdn.length() == 11 && mdn.startsWith("1")) {
                    mdn = mdn.substring(1);
                }
            }
        } catch (SecurityException e) {
            log.debug(TAG, "getDeviceMdn: no permission to read the line number");
        }
        return mdn;
    }

    /**
     * The number the contacts account was provisioned with, as the sync engine stored it; null
     * before provisioning.
     */
    public String getProvisionedMdnFromPreferences() {
        return getNabPreferences().getString("phoneNumber", null);
    }

    /**
     * Same as getProvisionedMdnFromPreferences, but an empty string instead of null.
     */
    public String getProvisionedMDN() {
        String mdn = getProvisionedMdnFromPreferences();
        return mdn != null ? mdn : "";
    }

    /**
     * Removes the separators a typed phone number may hold ("(555) 123-4567" gives "5551234567").
     * Text that is not a phone number, a user name for example, is returned unchanged.
     */
    public String formatMDN(String mdn) {
        if (mdn == null) {
            return null;
        }
        String trimmed = mdn.trim();
        // Only digits, spaces, parentheses, plus, dot and hyphen count as a phone number:
        // "+1.555.123.4567" gives "15551234567", while "jdoe" or "555-CALL" comes back only
        // trimmed.
        if (!trimmed.matches("[0-9 ()+.\\-]+")) {
            return trimmed;
        }
        return trimmed.replaceAll("[^0-9]", "");
    }

    /**
     * Formats a 10-digit number (or 11 digits starting with 1) as 555-123-4567 for display; any
     * other text is returned as given.
     */
    public String getDisplayMdn(String mdn) {
        if (TextUtils.isEmpty(mdn)) {
            // Null and empty input come back as given.
            return mdn;
        }
        // For non-phone text formatMDN returns the text itself, so the isDigitsOnly check below
        // sends such input back unchanged.
        String digits = formatMDN(mdn);
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        if (digits.length() != 10 || !TextUtils.isDigitsOnly(digits)) {
            return mdn;
        }
        // Example: "15551234567" drops its leading 1 to "5551234567" and is shown as
        // "555-123-4567".
        return digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /**
     * True when both numbers are the same line, ignoring separators and a leading country code 1.
     */
    private boolean isSameNumber(String first, String second) {
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
            // An empty or null number never matches, so a missing number is never taken for the
            // same line.
            return false;
        }
        String a = formatMDN(first);
        String b = formatMDN(second);
        if (a.length() == 11 && a.startsWith("1")) {
            a = a.substring(1);
        }
        if (b.length() == 11 && b.startsWith("1")) {
            b = b.substring(1);
        }
        // Example: "(555) 123-4567" and "+1 555 123 4567" both reduce to "5551234567" and match.
        return a.equals(b);
    }

    public boolean isEqualDeviceMDN(String mdn) {
        // False when the device reports no number, because isSameNumber rejects an empty string.
        return isSameNumber(mdn, getDeviceMdn());
    }

    /**
     * True when the device reports a line number and it is not the one the account was provisioned
     * with. Accounts that sign in with a user name (VZT) have no line to compare.
     */
    public boolean isMDNChangeDetected() {
        String provisioned = getProvisionedMdnFromPreferences();
        String device = getDeviceMdn();
        // Every part must hold: a missing provisioned number or a missing device number counts as
        // no change, so a device with no readable line never reports one.
        boolean changed = !isAuthorizationTypeVZT() && !TextUtils.isEmpty(provisioned) && !TextUtils.isEmpty(device)
                && !isSameNumber(provisioned, device);
        log.debug(TAG, "isMDNChangeDetected: %b", changed);
        return changed;
    }

    /**
     * On a tablet the number is typed in: true when a number was provisioned before and the typed
     * one is another.
     */
    public boolean checkTabletLinkedMdnChange(String mdn) {
        String provisioned = getProvisionedMdnFromPreferences();
        // With no provisioned number there is no change; when one exists, a null or empty typed
        // number counts as a change, because isSameNumber returns false for it.
        return !TextUtils.isEmpty(provisioned) && !isSameNumber(provisioned, mdn);
    }

    // ---- account and flags

    /**
     * True when the engine stored the VZT (business, user name) authorization type for the account.
     */
    public boolean isAuthorizationTypeVZT() {
        // Calling equalsIgnoreCase on the constant means a missing authtype (null) gives false
        // instead of throwing.
        return NabConstants.VZT_AUTH_TYPE.equalsIgnoreCase(getNabPreferences().getString("authtype", null));
    }

    public void setLoggedOutFalse() {
        // commit() writes synchronously, so the flag is stored when the method returns.
        getNabPreferences().edit().putBoolean(NabConstants.LOGOUT, false).commit();
    }

    /**
     * Tells the engine's token handler whether the user name (VOBS) sign-in is offered, from the
     * configuration just downloaded.
     */
    public void settingUpVobsFeature() {
        getNabPreferences().edit()
                .putBoolean(NabConstants.VOBS_FEATURE_SUPPORT, apiConfigManager.isUsernameLoginEnabled()).commit();
    }

    /**
     * Stores the DV account status code of an account summary or token reply; codes 4546 and 4548
     * (deactivated, blocked) set the DV account status flags.
     */
    public void checkAndUpdateDVAccountStatus(Map<String, Object> responseData,
            SyncConfigurationPrefHelper syncConfigurationPrefHelper, AuthenticationStorage authenticationStorage) {
        if (responseData == null || !responseData.containsKey(NabConstants.DV_ACCOUNT_STATUS_CODE)) {
            // A reply without the code leaves all stored values and flags untouched.
            return;
        }
        Object value = responseData.get(NabConstants.DV_ACCOUNT_STATUS_CODE);
        int statusCode;
        try {
            // Accepts a Number (4546.0 from a JSON parse becomes 4546 through intValue) or text
            // such as "4546"; anything else, including null, which String.valueOf turns into
            // "null", is logged and ignored.
            statusCode = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            log.debug(TAG, "checkAndUpdateDVAccountStatus: not a status code: %s", value);
            return;
        }
        boolean deactivated = statusCode == 4546 || statusCode == 4548;
        // The code is saved whatever its value, not only for the two listed codes, and before any
        // flag is changed.
        getNabPreferences().edit().putInt(NabConstants.DV_ACCOUNT_STATUS_CODE, statusCode).commit();
        if (deactivated) syncConfigurationPrefHelper.disableMediaSyncs(true);
        authenticationStorage.setAuthEnabled(deactivated);
    }

    public void updateBuddySyncStatus(boolean enabled) {
        getNabPreferences().edit().putBoolean(NabConstants.PARAM_BUDDY_SYNC_STATUS, enabled).commit();
    }

    /**
     * The user's own profile contact in the cloud contacts, when it has changes not yet sent; null
     * when the provider is not there.
     */
    public Cursor getProfileDataExistWithDirtyFlag() {
        // The caller owns the returned cursor and must close it; an empty cursor means there are
        // no unsent profile changes.
        return context.getContentResolver().query(ContactsCloud.Contacts.CONTENT_URI, new String[] {"_id"},
                "profile=? AND dirty=?", new String[] {"1", "1"}, null);
    }

    // ---- Google contacts

    /**
     * Names of the Google accounts on the device; never null.
     */
    public List<String> getGoogleAccount() {
        List<String> names = new ArrayList<String>();
        // getAccountsByType gives an empty array when there are no Google accounts, so the list is
        // then empty.
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            names.add(account.name);
        }
        return names;
    }

    public boolean isGoogleContactEnabled() {
        Integer value = Settings$SettingsTable.getIntSetting(context.getContentResolver(), "google_contacts_setting");
        // Only the value 1 counts as enabled; a missing setting reads as false.
        return value != null && value.intValue() == 1;
    }

    public void applyGoogleContactEnabled(boolean enabled) {
        // Stores 1 or 0 and creates the setting when it is absent, so isGoogleContactEnabled reads
        // back exactly this value.
        ContentProviderUtils.createOrUpdateSetting(context.getContentResolver(), "google_contacts_setting",
                Integer.valueOf(enabled ? 1 : 0));
    }

    /**
     * Sets the "google.contacts.sync" setting, which decides whether the Google contacts end point
     * is synced.
     */
    public void updateGoolgeEnpointSettings(int value) {
        ContentProviderUtils.createOrUpdateSetting(context.getContentResolver(), "google.contacts.sync",
                Integer.valueOf(value));
    }

    // ---- device

    public boolean checkPackagesIfBaClientInstalled() {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means the package is present.
            context.getPackageManager().getPackageInfo(BA_CLIENT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True from Android 3.0 on, where contacts carry a photo thumbnail URI.
     */
    public boolean isApiVersionGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * The photo of a device contact, or null when it has none.
     */
    public static Bitmap loadContactPhoto(ContentResolver contentResolver, Long contactId) {
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
        // Returns null when the contact has no photo, which the early return passes on.
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri);
        if (input == null) {
            return null;
        }
        try {
            // decodeStream can itself return null for data it cannot decode; the finally block
            // closes the stream in every case.
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }
}

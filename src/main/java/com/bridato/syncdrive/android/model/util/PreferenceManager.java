/*
 * Wraps two stores. Almost every setting goes through the injected PreferencesEndPoint under the
 * key constants below, while the app-level sign-in flag is kept as text in its own private
 * SharedPreferences file. When a key is missing, getters return a fixed fallback: null for
 * strings, 0 or -1 for numbers. Setters overwrite without comparing. clearPreferences is the one
 * bulk operation: it drops the per-user keys listed in USER_KEYS from the end point and the
 * sign-in flag from the file, leaving configuration, carrier and sync values in place.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Typed access to the app's stored settings: sign-in state and tokens, config versions, the
 * selected carrier, terms of service and a few flags of the sync and transfer parts.
 */
@Singleton
public class PreferenceManager {

    /**
     * This key is kept in the general file, not in the end point, so clearPreferences removes it
     * separately from USER_KEYS.
     */
    private static final String KEY_USER_LOGGED_IN = "user_login_status_key";
    private static final String KEY_NAB_AUTHENTICATED = "nab_auth_status_key";
    /** File of the sign-in status, kept as text; screens waiting for sign-in listen to it. */
    private static final String GENERAL_PREFS = "GeneralPref";
    private static final String KEY_AUTH_ENABLED = "auth_enabled";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_CONTEXT_TOKEN = "ContextToken";
    private static final String KEY_SHORT_LIVED_TOKEN = "short_lived_token";
    private static final String KEY_DV_USER_UID = "UserID";
    private static final String KEY_CONFIG_VERSION = "snc_client_version_key";
    private static final String KEY_GLOBAL_CONFIG_VERSION = "global_config_version";
    private static final String KEY_LAST_REFRESH_CHECK = "last_config_refresh_check";
    private static final String KEY_SELECTED_CARRIER = "opcokey";
    private static final String KEY_APP_VERSION_CODE = "app_version_code";
    private static final String KEY_PREVIEW_DATA_VERSION = "preview_data_version";
    private static final String KEY_VAULT_SYNC_ENABLED = "vault_sync_enabled";
    private static final String KEY_MOBILE_DATA_DISABLED_BY_APP = "mobile_data_disabled_by_app";
    private static final String KEY_AUTO_CONNECT = "mct_auto_connect";
    private static final String KEY_TOS_VERSION = "termsandconditionsversion";
    private static final String KEY_TOS_DATE = "termsandconditionsdate";
    private static final String KEY_TOS_ACCEPTED = "termsandconditionsaccepted";
    private static final String KEY_SYNC_COUNTER = "sync_counter";
    private static final String KEY_BACKUP_COUNTER = "backup_counter";
    private static final String KEY_LAST_DOWNLOAD_DATE = "last_download_date";
    private static final String KEY_LAST_UPLOAD_DATE = "last_upload_date";

    /** Keys of the signed-in user, removed by clearPreferences. */
    private static final String[] USER_KEYS = {KEY_NAB_AUTHENTICATED, KEY_ACCESS_TOKEN,
            KEY_CONTEXT_TOKEN, KEY_SHORT_LIVED_TOKEN, KEY_DV_USER_UID, KEY_TOS_VERSION, KEY_TOS_DATE,
            KEY_TOS_ACCEPTED};

    private final PreferencesEndPoint preferencesEndPoint;

    private final SharedPreferences generalPreferences;

    @Inject
    public PreferenceManager(Context context, PreferencesEndPoint preferencesEndPoint) {
        this.preferencesEndPoint = preferencesEndPoint;
        // Opened once, in the constructor. MODE_PRIVATE keeps the file to this app, and in this
        // class the sign-in flag is read and written only through this handle.
        this.generalPreferences = context.getSharedPreferences(GENERAL_PREFS, Context.MODE_PRIVATE);
    }

    private String getNullableString(String key) {
        // A null fallback lets callers tell a missing token, UID or carrier from a stored one;
        // every string getter here goes through it.
        return preferencesEndPoint.getString(key, null);
    }

    // ---- sign-in

    public final boolean isUserLoggedIn() {
        // The flag is stored as text, so Boolean.valueOf decides. "true" in any letter case gives
        // true; a missing key (fallback "false") or any other text gives false.
        return Boolean.valueOf(generalPreferences.getString(KEY_USER_LOGGED_IN, "false"));
    }

    public final void setUserAuthenticated(boolean loggedIn) {
        // commit writes synchronously, so the new flag is stored when this returns; its boolean
        // result is ignored.
        generalPreferences.edit().putString(KEY_USER_LOGGED_IN, String.valueOf(loggedIn)).commit();
    }

    public final boolean isNabAuthenticated() {
        return preferencesEndPoint.getBoolean(KEY_NAB_AUTHENTICATED);
    }

    public final void setNabAuthStatus(boolean authenticated) {
        preferencesEndPoint.putBoolean(KEY_NAB_AUTHENTICATED, authenticated);
    }

    /** True while the DV account is disabled for this user; media backup is off then. */
    public final boolean isAuthEnabled() {
        // This key is not among USER_KEYS, so the flag survives clearPreferences.
        return preferencesEndPoint.getBoolean(KEY_AUTH_ENABLED);
    }

    public final void setAuthEnabled(boolean enabled) {
        preferencesEndPoint.putBoolean(KEY_AUTH_ENABLED, enabled);
    }

    public final String getAccessToken() {
        return getNullableString(KEY_ACCESS_TOKEN);
    }

    public final void setAccessToken(String token) {
        preferencesEndPoint.putString(KEY_ACCESS_TOKEN, token);
    }

    public final String getContextToken() {
        return getNullableString(KEY_CONTEXT_TOKEN);
    }

    public final void setContextToken(String token) {
        preferencesEndPoint.putString(KEY_CONTEXT_TOKEN, token);
    }

    public final String getShortLivedToken() {
        return getNullableString(KEY_SHORT_LIVED_TOKEN);
    }

    public final void setShortLivedToken(String token) {
        preferencesEndPoint.putString(KEY_SHORT_LIVED_TOKEN, token);
    }

    public final String getDvUserUid() {
        return getNullableString(KEY_DV_USER_UID);
    }

    public final void setDvUserUid(String uid) {
        preferencesEndPoint.putString(KEY_DV_USER_UID, uid);
    }

    /** Forgets the signed-in user: sign-in flags, tokens and terms acceptance. */
    public final void clearPreferences() {
        // Removes each per-user key from the end point one at a time. Keys outside USER_KEYS, such
        // as the config versions, carrier and counters, stay.
        for (String key : USER_KEYS) {
            preferencesEndPoint.remove(key);
        }
        // The sign-in flag lives in the separate file, so it needs its own edit, committed
        // synchronously once the end point keys are gone.
        generalPreferences.edit().remove(KEY_USER_LOGGED_IN).commit();
    }

    // ---- configuration

    /** Version of the client config last downloaded, 0 when none. */
    public final int getConfigVersion() {
        return preferencesEndPoint.getInt(KEY_CONFIG_VERSION, 0);
    }

    public final void setConfigVersion(int version) {
        preferencesEndPoint.putInt(KEY_CONFIG_VERSION, version);
    }

    /** Version of the global (carriers) config last downloaded, 0 when none. */
    public final int getGlobalConfigVersion() {
        return preferencesEndPoint.getInt(KEY_GLOBAL_CONFIG_VERSION, 0);
    }

    public final void setGlobalConfigVersion(int version) {
        preferencesEndPoint.putInt(KEY_GLOBAL_CONFIG_VERSION, version);
    }

    public final void updateLastRefreshCheck() {
        // Stores the wall-clock time in milliseconds since the epoch, so changing the device clock
        // shifts what this value means later.
        preferencesEndPoint.putLong(KEY_LAST_REFRESH_CHECK, System.currentTimeMillis());
    }

    /** Version code of the app that wrote the stored settings, -1 before the first start. */
    public final int getSavedConfigAppVersion() {
        // This is the same -1 that PackageNameHelper.getVersionCode returns on a failed lookup, so
        // comparing the two reports equality when both are missing.
        return preferencesEndPoint.getInt(KEY_APP_VERSION_CODE, -1);
    }

    public final String getSelectedCarrier() {
        return getNullableString(KEY_SELECTED_CARRIER);
    }

    public final void saveSelectedCarrier(String carrier) {
        // Overwrites the carrier. It is not in USER_KEYS, so the choice outlives clearPreferences.
        preferencesEndPoint.putString(KEY_SELECTED_CARRIER, carrier);
    }

    public final int getPreviewDataVersion() {
        return preferencesEndPoint.getInt(KEY_PREVIEW_DATA_VERSION, 0);
    }

    public final void setPreviewDataVersion(int version) {
        preferencesEndPoint.putInt(KEY_PREVIEW_DATA_VERSION, version);
    }

    // ---- sync and transfer

    /** Set once the first vault sync has succeeded. */
    public final boolean isVaultSyncEnabled() {
        return preferencesEndPoint.getBoolean(KEY_VAULT_SYNC_ENABLED);
    }

    public final void setVaultSyncEnabled(boolean enabled) {
        preferencesEndPoint.putBoolean(KEY_VAULT_SYNC_ENABLED, enabled);
    }

    /** The app switched mobile data off and has to switch it on again. */
    public final boolean isMobileDataDisabledByApp() {
        return preferencesEndPoint.getBoolean(KEY_MOBILE_DATA_DISABLED_BY_APP);
    }

    public final void setMobileDataDisabledByApp(boolean disabled) {
        preferencesEndPoint.putBoolean(KEY_MOBILE_DATA_DISABLED_BY_APP, disabled);
    }

    public final boolean isAutoConnectEnabled() {
        return preferencesEndPoint.getBoolean(KEY_AUTO_CONNECT);
    }

    public final void setSyncCounter(int count) {
        // Overwrites the stored count with the given value; counting up is the caller's job.
        preferencesEndPoint.putInt(KEY_SYNC_COUNTER, count);
    }

    public final void setBackupCounter(int count) {
        preferencesEndPoint.putInt(KEY_BACKUP_COUNTER, count);
    }

    public final void setLastDownloadDate(String date) {
        // The date is stored as the caller's string, with no parsing or format check.
        preferencesEndPoint.putString(KEY_LAST_DOWNLOAD_DATE, date);
    }

    public final void setLastUploadDate(String date) {
        preferencesEndPoint.putString(KEY_LAST_UPLOAD_DATE, date);
    }

    // ---- terms of service

    public final boolean isTermsOfServiceAccepted() {
        // Reads only the acceptance flag. The stored version and date play no part, so a flag
        // saved for an older terms version still reads true.
        return preferencesEndPoint.getBoolean(KEY_TOS_ACCEPTED);
    }

    /** A null acceptance counts as not accepted. */
    public final void saveTermsOfService(String version, String date, Boolean accepted) {
        // The three values are written one after another rather than in a single edit through this
        // class; version and date are passed on as given.
        preferencesEndPoint.putString(KEY_TOS_VERSION, version);
        preferencesEndPoint.putString(KEY_TOS_DATE, date);
        preferencesEndPoint.putBoolean(KEY_TOS_ACCEPTED, accepted != null && accepted.booleanValue());
    }
}

/*
 * Moves an old client's login state, preferences and sync settings into this client's stores,
 * once, when resource flags allow it. attemptMigrationIfNecessary checks the flags and a
 * done-marker, opens three old SharedPreferences files, and asks isOldAppAdministration whether an
 * old install is present. If one is, it resets the config versions. It then either copies login
 * state, preferences and sync choices (read by readOldSettings from a serialized file) or clears
 * the tokens and logs out. The old preference handles are shared fields that live only for the
 * length of that call. The done-marker is written at the end, so later calls return early.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.TimerManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

@Singleton
public class ApplicationSettingsMigrationHelper {

    /**
     * Indexed by the child number of group 1 in the old settings file: 0 photos.sync, 1
     * videos.sync, 2 music.sync, 3 document.sync.
     */
    public static final String[] SYNC_KEYS = new String[] { "photos.sync",
            "videos.sync", "music.sync",
            "document.sync" };
    private static final String ATTEMPTED_PREF_NAME = "app_settings_migration_attempt_done";
    private static final String CONFIG_SYNC_PREFERENCES_FILENAME = "configSyncPreferences.txt";
    private final Context context;
    private final Log log;
    private final PreferencesEndPoint preferencesEndPoint;
    private final AuthenticationStorage authenticationStorage;
    private final PreferenceManager preferenceManager;
    private final ApiConfigManager apiConfigManager;
    private final TimerManager timerManager;
    private final SyncConfigurationPrefHelper syncConfigPrefHelper;
    /**
     * Set at the start of a migration attempt and nulled at its end; isOldAppAdministration and
     * readOldSettings do not read these fields.
     */
    private SharedPreferences oldContextTokenPrefs;
    private SharedPreferences oldGeneralPrefs;
    private SharedPreferences oldNullPrefs;

    @Inject
    public ApplicationSettingsMigrationHelper(Context context, Log log,
            PreferencesEndPoint preferencesEndPoint, AuthenticationStorage authenticationStorage,
            ApiConfigManager apiConfigManager, PreferenceManager preferenceManager,
            SyncConfigurationPrefHelper syncConfigPrefHelper, TimerManager timerManager) {
        super();
        this.context = context;
        this.log = log;
        this.preferencesEndPoint = preferencesEndPoint;
        this.authenticationStorage = authenticationStorage;
        this.apiConfigManager = apiConfigManager;
        this.preferenceManager = preferenceManager;
        this.syncConfigPrefHelper = syncConfigPrefHelper;
        this.timerManager = timerManager;
    }

    public final void attemptMigrationIfNecessary() {
        log.debug("ApplicationSettingsMigrationHelper", "attemptMigrationIfNecessary");

        Resources resources = context.getResources();
        // Migration runs only when settings_migration_enabled is true and nab_enabled is false. If
        // either check fails, the method returns before the done-marker is written, so a later
        // call with different resource values can still migrate.
        boolean isMigrationEnabled = resources.getBoolean(R.bool.settings_migration_enabled) && !resources.getBoolean(R.bool.nab_enabled);

        if (!isMigrationEnabled) {
            log.debug("ApplicationSettingsMigrationHelper",
                "attemptMigrationIfNecessary: Migration is not enabled");
            return;
        }
        // The marker is written at the end of every attempt that gets past this point without
        // throwing, whether or not an old install was found.
        if (preferencesEndPoint.getBoolean(ATTEMPTED_PREF_NAME)) {
            log.debug("ApplicationSettingsMigrationHelper",
                "attemptMigrationIfNecessary: Migration has already been attempted");
            return;
        }

        log.debug("ApplicationSettingsMigrationHelper",
            "attemptMigrationIfNecessary: attempting migration");

        // The old files are opened by name; for a name that was never written,
        // getSharedPreferences returns an empty store, so the reads below fall back to their
        // defaults.
        oldContextTokenPrefs = context.getSharedPreferences("ContextTokenPref", Context.MODE_PRIVATE);
        oldGeneralPrefs = context.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
        oldNullPrefs = context.getSharedPreferences("null", Context.MODE_PRIVATE);

        if (isOldAppAdministration()) {
            String crtOldContextToken = oldContextTokenPrefs.getString("ContextToken", "");
            String crtOldUserId = oldGeneralPrefs.getString("UserID", "");
            String crtOldSncClientVersionKey = oldGeneralPrefs.getString(
                "snc_client_version_key", "");
            String crtOldOpcoKey = oldGeneralPrefs.getString("opcokey", "");
            String crtOldIsUserLoggedIn = oldGeneralPrefs.getString(
                "user_login_status_key", "");
            // the context token is a credential, so only its presence is logged
            log.debug("ApplicationSettingsMigrationHelper", "isUserAuthenticatedInOldApp: "
                + "contextToken=%s, userId=%s, sncClientVersionKey=%s, opcoKey=%s, "
                + "userLoginStatusKey=%s", TextUtils.isEmpty(crtOldContextToken) ? "" : "<hidden>",
                crtOldUserId, crtOldSncClientVersionKey, crtOldOpcoKey, crtOldIsUserLoggedIn);
            // An empty status counts as logged in; only a non-empty value that
            // Boolean.parseBoolean does not read as true gives false. For example, "" gives true,
            // "true" or "TRUE" give true, and "false" or "no" give false.
            boolean isUserAuthenticatedInOldApp = Boolean.parseBoolean(crtOldIsUserLoggedIn);
            if (!isUserAuthenticatedInOldApp && !TextUtils.isEmpty(crtOldIsUserLoggedIn)) {
                isUserAuthenticatedInOldApp = false;
            } else {
                isUserAuthenticatedInOldApp = true;
            }

            boolean isUserAuthenticatedInOldAppAndHasFullAuthConsistency = false;
            // Authentication counts as consistent only when the token, user ID, client version key
            // and opco key are all non-empty and the status check above passed.
            if (!TextUtils.isEmpty(crtOldContextToken) && !TextUtils.isEmpty(crtOldUserId)
                && !TextUtils.isEmpty(crtOldSncClientVersionKey) && !TextUtils.isEmpty(crtOldOpcoKey)
                && isUserAuthenticatedInOldApp) {
                isUserAuthenticatedInOldAppAndHasFullAuthConsistency = true;
            }

            log.debug("ApplicationSettingsMigrationHelper",
                "attemptMigration: Wiping config versions (forcing mandatory config download)");
            // Both versions are zeroed for every detected old install, whether logged in or not,
            // before the branch below.
            preferenceManager.setGlobalConfigVersion(0);
            preferenceManager.setConfigVersion(0);

            if (isUserAuthenticatedInOldAppAndHasFullAuthConsistency) {
                log.debug("ApplicationSettingsMigrationHelper",
                    "attemptMigration: User auth info seems to be consistent");
                log.debug("ApplicationSettingsMigrationHelper", "attemptMigration: Calling setupSharedPrefs()");

                // BEGIN SETUP SHARED PREFS
                String tempSncLocationUrl = context.getString(R.string.snc_location_url_default);
                log.debug("ApplicationSettingsMigrationHelper",
                    "setupSharedPrefs: Setting sncLocationUri to the global hardcoded one: %s",
                    tempSncLocationUrl);
                // Once this URI is set, isOldAppAdministration reports a v1.3+ administration on
                // any later call; home_screen_ever_shown, written below, has the same effect.
                apiConfigManager.setSncLocationUri(tempSncLocationUrl);
                SharedPreferences newPrefs = preferencesEndPoint.getSharedPreferences();
                // null.xml is merged only if it has entries and differs from the new store as a
                // whole. Each of the five keys is then copied only when the new store lacks it, so
                // values already in the new store win. Afterwards null.xml is cleared with a
                // synchronous commit.
                if (!oldNullPrefs.getAll().isEmpty()
                    && !oldNullPrefs.getAll().equals(newPrefs.getAll())) {
                    log.debug("ApplicationSettingsMigrationHelper",
                        "setupSharedPrefs: null.xml is not empty and is different from what "
                            + "mPreferencesEndPoint is pointing to, let us migrate its values into "
                            + "mPreferencesEndPoint");
                    if (!newPrefs.contains("not_first_run")) {
                        preferencesEndPoint.putBoolean("not_first_run",
                            oldNullPrefs.getBoolean("not_first_run", false));
                    }
                    if (!newPrefs.contains("applicationCrashed")) {
                        preferencesEndPoint.putBoolean("applicationCrashed",
                            oldNullPrefs.getBoolean("applicationCrashed", false));
                    }
                    if (!newPrefs.contains("onlineStorageAll")) {
                        preferencesEndPoint.putLong("onlineStorageAll",
                            oldNullPrefs.getLong("onlineStorageAll", 0));
                    }
                    if (!newPrefs.contains("onlineStorageUsed")) {
                        preferencesEndPoint.putLong("onlineStorageUsed",
                            oldNullPrefs.getLong("onlineStorageUsed", 0));
                    }
                    if (!newPrefs.contains("lastIMSI")) {
                        preferencesEndPoint.putString("lastIMSI",
                            oldNullPrefs.getString("lastIMSI", ""));
                    }
                    log.debug("ApplicationSettingsMigrationHelper",
                        "setupSharedPrefs: Wiping null.xml after migrating its values into "
                            + "mPreferencesEndPoint");
                    oldNullPrefs.edit().clear().commit();
                } else {
                    log.debug("ApplicationSettingsMigrationHelper", "setupSharedPrefs: null.xml is "
                        + "either empty or is not different from what mPreferencesEndPoint is pointing to");
                }

                preferencesEndPoint.putBoolean("authenticated_once", true);
                preferencesEndPoint.putBoolean("repoandfoldercreatedkey", false);
                preferencesEndPoint.putBoolean("home_screen_ever_shown", true);
                authenticationStorage.setLoggedIn(true);
                // END SETUP SHARED PREFS
                log.debug("ApplicationSettingsMigrationHelper", "attemptMigration: Calling setupSettings()");
                // BEGIN SETUP SETTINGS
                SparseBooleanArray[] settings = readOldSettings();
                if (settings != null) {
                    // Runs before any setting below is enabled, and also when recurring sync is
                    // off, in which case nothing is enabled afterwards.
                    syncConfigPrefHelper.disableAllSyncs(true);
                    // SparseBooleanArray.get returns false for a missing key, so without an entry
                    // (group 2, child 0) recurring sync counts as off.
                    boolean isRecurringSyncEnabled = settings[2].get(0);
                    log.debug("ApplicationSettingsMigrationHelper",
                        "setupSettings: isRecurringSyncEnabled=%b", isRecurringSyncEnabled);
                    if (isRecurringSyncEnabled) {
                        // Wi-Fi only is on unless group 0's first key is 1; an empty group 0
                        // leaves it on.
                        boolean isWifiOn = settings[0].size() == 0 || settings[0].keyAt(0) != 1;
                        // For example, entry (0, 1) makes keyAt(0) equal 1 and turns Wi-Fi only
                        // off, while entry (0, 0) leaves it on.
                        syncConfigPrefHelper.setSettingEnabled("is.wifi.on",
                            isWifiOn);
                        for (int i = 0; i < settings[1].size(); i++) {
                            int key = settings[1].keyAt(i);
                            log.debug("ApplicationSettingsMigrationHelper",
                                "setupSettings: - whatToSync[%d]=true", key);
                            // Only keys 0 to 3 map to SYNC_KEYS; any other key is logged and
                            // skipped, leaving that sync as disableAllSyncs left it.
                            if (key >= 0 && key < SYNC_KEYS.length) {
                                String name = SYNC_KEYS[key];
                                log.debug("ApplicationSettingsMigrationHelper",
                                    "setupSettings: - setting %s to true", name);
                                syncConfigPrefHelper.setSettingEnabled(name, true);
                            } else {
                                log.debug("ApplicationSettingsMigrationHelper",
                                    "setupSettings: - key it outside the 0..3 boundary: %d",
                                    key);
                            }
                        }
                    } else {
                        // If recurring sync is not enabled, we do not need to start any sort of sync
                        log.debug("ApplicationSettingsMigrationHelper",
                            "setupSettings: Since recurring sync is not enabled in the old client, we do not enable any sort of sync in the new client");
                        // With recurring sync off in the old client, the sync timer is cancelled
                        // as well.
                        timerManager.cancelTimer();
                    }
                } else {
                    log.debug("ApplicationSettingsMigrationHelper",
                        "setupSettings: readOldSettings returned null, no settings migrated");
                }
                // END SETUP SETTINGS
            } else {
                log.debug("ApplicationSettingsMigrationHelper",
                    "attemptMigration: User does not seem to be logged in. Let us make sure the new app will not proceed to the main screen");
                // An old install without consistent auth data starts logged out, with its tokens
                // cleared.
                authenticationStorage.clearTokens();
                authenticationStorage.setLoggedIn(false);
            }
        } else {
            log.debug("ApplicationSettingsMigrationHelper",
                "attemptMigration: This does not seem to be the administration of an old app version");
        }

        oldContextTokenPrefs = null;
        oldGeneralPrefs = null;
        oldNullPrefs = null;

        preferencesEndPoint.putBoolean(ATTEMPTED_PREF_NAME, true);
        log.debug("ApplicationSettingsMigrationHelper",
            "attemptMigrationIfNecessary: migration attempt has finished");
    }

    private boolean isOldAppAdministration() {
        // Returns true only if the old settings file exists and no v1.3+ administration was found
        boolean hasVersion13Administration = false;

        // A non-empty SNC location URI or a home_screen_ever_shown key marks a v1.3+
        // administration; either one skips the file search below.
        if (!TextUtils.isEmpty(apiConfigManager.getSncLocationUri())) {
            hasVersion13Administration = true;
            log.debug("ApplicationSettingsMigrationHelper",
                "isOldAppAdministration: mApiConfigManager.getSncLocationUri() is not empty");
        } else if (preferencesEndPoint.getSharedPreferences().contains("home_screen_ever_shown")) {
            hasVersion13Administration = true;
            log.debug("ApplicationSettingsMigrationHelper",
                "isOldAppAdministration: newPrefs.contains(PREF_HOME_SCREEN_EVER_SHOWN)==true");
        }

        // only bother searching in the file system if a v13+ administration
        // was not detected
        boolean isOldSettingFileExists = false;
        if (!hasVersion13Administration) {
            try {
                // The file names are sorted so that binarySearch can find the old settings file;
                // any exception leaves the result false.
                String[] files = context.fileList();
                Arrays.sort(files);
                isOldSettingFileExists = Arrays.binarySearch(files,
                    CONFIG_SYNC_PREFERENCES_FILENAME) >= 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // isOldSettingFileExists can only become true when hasVersion13Administration is false, so
        // this is true exactly when the old file was found.
        boolean isOldAppAdministration = isOldSettingFileExists && !hasVersion13Administration;
        log.debug("ApplicationSettingsMigrationHelper",
            "isOldAppAdministration: returning %b because isOldSettingFileExists==%b "
                + "and hasVersion13Administration==%b", isOldAppAdministration,
            isOldSettingFileExists, hasVersion13Administration);
        return isOldAppAdministration;
    }

    private SparseBooleanArray[] readOldSettings() {
        ApplicationSettingsMigrationHelper.OldSettingsObjectInputStream srcOis = null;
        FileInputStream fis = null;
        SparseBooleanArray[] syncPrefs = null;
        try {
            // A missing file throws here, and the catch turns that into a null result.
            fis = context.openFileInput(CONFIG_SYNC_PREFERENCES_FILENAME);
            srcOis = new ApplicationSettingsMigrationHelper.OldSettingsObjectInputStream(fis);
            @SuppressWarnings("unchecked")
            ArrayList<setBooleanIndexes> readSyncConfigPref = (ArrayList<setBooleanIndexes>) srcOis
                    .readObject();
            if (readSyncConfigPref != null) {
                // One slot per group, indexed by an entry's group field. A group outside 0..2
                // throws into the catch, and the array is then returned holding only the entries
                // read before it.
                syncPrefs = new SparseBooleanArray[3];
                syncPrefs[1] = new SparseBooleanArray(3);
                syncPrefs[0] = new SparseBooleanArray(1);
                syncPrefs[2] = new SparseBooleanArray(1);
                for (int i = 0; i < readSyncConfigPref.size(); i++) {
                    setBooleanIndexes crtSetBooleanIndexes = readSyncConfigPref.get(i);
                    if (crtSetBooleanIndexes != null) {
                        log.debug("ApplicationSettingsMigrationHelper",
                            "readOldSettings: i: %d,  group: %d, child: %d", i,
                            crtSetBooleanIndexes.group, crtSetBooleanIndexes.child);
                        // Marks the child as true in its group; duplicate entries set the same key
                        // again. For example, entries (2,0) and (1,3) give recurring sync on with
                        // document.sync selected.
                        syncPrefs[crtSetBooleanIndexes.group].put(crtSetBooleanIndexes.child, true);
                    }
                }
            }
        } catch (Exception e) {
            log.debug("ApplicationSettingsMigrationHelper",
                "readOldSettings: Exception:%s", e.toString());
            e.printStackTrace();
        } finally {
            // closeQuietly ignores null and close errors, so both calls are harmless when opening
            // failed; closing srcOis also closes the fis beneath it.
            IOUtils.closeQuietly(srcOis);
            IOUtils.closeQuietly(fis);
        }
        // Null when the file is missing, cannot be deserialized, or holds a null list.
        return syncPrefs;
    }

    /**
     * One chosen entry of the old client's sync settings screen: the group (0: network, 1: what
     * to sync, 2: recurring sync) and the child ticked in it. The old client wrote a list of them
     * to configSyncPreferences.txt.
     */
    static final class setBooleanIndexes implements Serializable {
        private static final long serialVersionUID = 1L;
        int group;
        int child;

        setBooleanIndexes(int group, int child) {
            this.group = group;
            this.child = child;
        }
    }

    /**
     * Reads the old client's settings file. The old client wrote its entries under its own class
     * name, which this client does not have: any class whose simple name is setBooleanIndexes is
     * read as {@link setBooleanIndexes} (same two int fields).
     */
    static final class OldSettingsObjectInputStream extends ObjectInputStream {

        OldSettingsObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            // Each class descriptor in the stream passes through here, including the one for the
            // ArrayList that holds the entries.
            ObjectStreamClass descriptor = super.readClassDescriptor();
            String name = descriptor.getName();
            // cut is the position of the last '.' or '$'. For a.b.Outer$setBooleanIndexes the part
            // after '$' is compared; with neither character present, cut is -1 and the whole name
            // is compared.
            int cut = Math.max(name.lastIndexOf('.'), name.lastIndexOf('$'));
            if ("setBooleanIndexes".equals(name.substring(cut + 1))) {
                // The local descriptor also sets the field layout used to read each entry, so
                // group and child must stay ints with these names.
                return ObjectStreamClass.lookup(setBooleanIndexes.class);
            }
            return descriptor;
        }
    }
}

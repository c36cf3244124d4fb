/*
 * Describes one selectable category of backup data, such as contacts, photos or call logs, as a
 * Parcelable value object, and builds the list of those categories for the current device and
 * account. getDataClasses walks the dataclasses_array resource by position and maps each index to
 * a category. For each category it checks the feature flags in ApiConfigManager, reads pending
 * counts and sizes saved under "ch_prefs", and takes the selection state from the Settings
 * provider table. When authentication is enabled, the media and message categories are forced off.
 * getMediaDataClasses reuses that list and drops the contact, call-log and message entries.
 */
package com.bridato.syncdrive.android.ui.nab.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.ui.util.BaInstalledHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fields are public and are changed in place by callers, so any new field must also be added to
 * both writeToParcel and the Parcel constructor.
 */
public class DataClass implements Parcelable {

    /**
     * Values for instantUpload: getDataClasses gives -1 to every type except photos.sync, and also
     * to photos when the stored setting comes back null.
     */
    public final static int INSTANT_UPLOAD_ENABLED = 1;
    public final static int INSTANT_UPLOAD_DISABLED = 0;
    public final static int INSTANT_UPLOAD_NO_FEATURE = -1;

    public final static int NB_CONTACTS_PER_MN = 200;
    public final static int NB_CALLS_PER_MN = 500;
    public final static int NB_MESSAGES_PER_MN_WIFI = 200;
    public final static int MB_UPLOAD_PER_MN_WIFI = 40;
    public final static int NB_MESSAGES_PER_MN_LTE = 100;
    public final static int MB_UPLOAD_PER_MN_LTE = 16;

    /**
     * Drawable and string resource ids, taken from R.drawable and R.string in getDataClasses; -1
     * is only a placeholder and never reaches a built entry.
     */
    public int icon;
    public int title;
    /**
     * getDataClasses always passes 0 here, while maxSize carries the stored size figure.
     */
    public int size;
    public int maxSize;
    public boolean selected;
    /**
     * Copy of selected taken at construction or unparcelling, so a caller can compare it with a
     * later selected value to see whether the user changed it.
     */
    public boolean previousSelectedState;
    /**
     * Only this initializer gives -1 to objects built with the no-arg constructor; the other two
     * constructors overwrite it.
     */
    public int instantUpload = INSTANT_UPLOAD_NO_FEATURE;
    public String type;
    /**
     * Set to MINUTES_PER_CALL_SMS_DATACLASSES for messages and call logs, and left at 0 for every
     * other type.
     */
    public int time;
    public int count;
    /**
     * False only for categories forced off because authentication is enabled.
     */
    public boolean enabled;

    /**
     * Leaves all fields at Java defaults (type null, selected false) except instantUpload, which
     * stays -1.
     */
    public DataClass() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every later
     * value.
     */
    public DataClass(Parcel in) {
        icon = in.readInt();
        title = in.readInt();
        size = in.readInt();
        maxSize = in.readInt();
        // Booleans travel as ints: 1 for true, 0 for false, and any nonzero value reads back as
        // true.
        selected = (in.readInt() != 0);
        // previousSelectedState is not written to the parcel, so after a round trip it is reset to
        // the unparcelled selected value.
        previousSelectedState = selected;
        type = in.readString();
        time = in.readInt();
        count = in.readInt();
        instantUpload = in.readInt();
        int enabledInt = in.readInt();
        enabled = enabledInt != 0;
    }

    public DataClass(int icon, int title, int size, int maxSize, boolean selected, int instantUpload, String type, int time, int count, boolean enabled) {
        super();
        this.icon = icon;
        this.title = title;
        this.size = size;
        this.maxSize = maxSize;
        this.selected = selected;
        // The snapshot starts equal to selected, so a freshly built entry never counts as changed.
        this.previousSelectedState = this.selected;
        this.instantUpload = instantUpload;
        this.type = type;
        this.time = time;
        this.count = count;
        this.enabled = enabled;
    }

    /**
     * The order is icon, title, size, maxSize, selected, type, time, count, instantUpload,
     * enabled, and the Parcel constructor must follow it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.icon);
        dest.writeInt(this.title);
        dest.writeInt(this.size);
        dest.writeInt(this.maxSize);
        dest.writeInt(this.selected ? 1 : 0);
        dest.writeString(this.type);
        dest.writeInt(this.time);
        dest.writeInt(this.count);
        dest.writeInt(this.instantUpload);
        int enabledValue = this.enabled ? 1 : 0;
        dest.writeInt(enabledValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up a static field with exactly this name to rebuild DataClass objects, and
     * createFromParcel hands the work to the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<DataClass>() {
        @Override
        public DataClass createFromParcel(Parcel in) {
            return new DataClass(in);
        }

        @Override
        public DataClass[] newArray(int size) {
            return new DataClass[size];
        }
    };

    /**
     * The CONTACT_IDX constant corresponding to the {@link R.array#dataclasses_array} @ string array.
     */
    private static final int CONTACT_IDX = 0;
    private static final int MINUTES_PER_CONTACTS_DATACLASSES = 2;
    /**
     * Used as the time value for the messages and call-log entries.
     */
    private static final int MINUTES_PER_CALL_SMS_DATACLASSES = 1;
    /**
     * The PHOTO_IDX constant corresponding to the {@link R.array#dataclasses_array} @ string array.
     */
    private static final int PHOTO_IDX = 2;
    /**
     * The VIDEO_IDX constant corresponding to the {@link R.array#dataclasses_array} @ string array.
     */
    private static final int VIDEO_IDX = 3;
    /**
     * The MUSIC_IDX constant corresponding to the {@link R.array#dataclasses_array} @ string array.
     */
    private static final int MUSIC_IDX = 4;
    /**
     * The FILE_IDX constant corresponding to the {@link R.array#dataclasses_array} @ string array.
     */
    private static final int FILE_IDX = 5;
    /**
     * The MESSAGE_IDX constant corresponding to the {@link R.array#dataclasses_array} @ string array.
     */
    private static final int MESSAGE_IDX = 6;
    /**
     * The LOGS_IDX constant corresponding to the {@link R.array#dataclasses_array} @ string array.
     */
    private static final int LOGS_IDX = 7;

    /**
     * Keeps the order of getDataClasses. For example, if all eight array positions map to enabled
     * features, contacts, messages and call logs are removed and the photos, videos, music and
     * document entries remain.
     */
    public static DataClass[] getMediaDataClasses(Context context, ApiConfigManager configHelper, NabUtil mNabUtil, BaInstalledHelper baInstalledHelper, BaseActivityUtils baseActivityUtils,
            AuthenticationStorage authStorage) {
        DataClass[] tempDataClasses = getDataClasses(context, configHelper, mNabUtil, baInstalledHelper, baseActivityUtils, authStorage);
        ArrayList<DataClass> medialDataClasses = new ArrayList<>();
        for (DataClass dc : tempDataClasses) {
            // dc.type is never null here, because getDataClasses only adds entries whose type is
            // non-empty.
            if (!(dc.type.equals("contacts.sync") || dc.type.equals("google.contacts.sync") || dc.type.equals("calllogs.sync") || dc.type.equals("messages.sync"))) {
                medialDataClasses.add(dc);
            }
        }
        DataClass[] result = new DataClass[medialDataClasses.size()];
        result = medialDataClasses.toArray(result);
        return result;
    }

    /**
     * The result order follows the position of each entry in dataclasses_array, not the order of
     * the case labels. A position that has no case label, or whose feature check fails, produces
     * no entry, so the array can be shorter than the resource array.
     */
    public static DataClass[] getDataClasses(Context context, ApiConfigManager configHelper, NabUtil nabUtil, BaInstalledHelper baInstalledHelper, BaseActivityUtils baseActivityUtils,
            AuthenticationStorage authStorage) {
        DataClass[] result;
        ContentResolver contentResolver = context.getContentResolver();

        /*
         * Get all the dataclasses titles
         */
        String[] dataClassesArray = context.getResources().getStringArray(R.array.dataclasses_array);

        ArrayList<DataClass> dataClasses = new ArrayList<DataClass>();

        // Only the contacts case fills this, from the provider's statistics row.
        Dataclasses$DataclassStatistics stats = null;

        boolean defaultDataClassState = true;

        ComplexPreferences ch_prefs = ComplexPreferences.getComplexPreferences(context, "ch_prefs", Context.MODE_PRIVATE);
        // Both maps are null until something has been saved under these keys, which is why every
        // lookup below checks for null and containsKey. Stored Doubles are truncated by intValue,
        // so 12.9 becomes 12.
        HashMap<String, Double> objectSizeMap = ch_prefs.getObject("size_map", HashMap.class);
        HashMap<String, Double> objectCountMap = ch_prefs.getObject("count_map", HashMap.class);

        /**
         * Initialize title, icon and type data for each dataclass Ordering is set in strings.xml Dataclasses added in a certain order
         */
        for (int i = 0; i < dataClassesArray.length; i++) {
            int title = -1;
            int icon = -1;
            int maxSize = 0;
            int time = 0;
            int count = 0;
            String type = null;
            // Reset on each pass so a value from the previous category cannot carry over.
            defaultDataClassState = true;
            boolean enabled = true;
            switch (i) {
                case CONTACT_IDX:

                    // Contacts is left out in camera-app builds, and on large screens when the
                    // show_gallery_menu flag is false.
                    if ((baseActivityUtils.isLargeScreen() && !context.getResources().getBoolean(R.bool.show_gallery_menu)) || configHelper.isCameraApp()) {
                        break;
                    }
                    if (!configHelper.isContactsEnabled()) {
                        break;
                    }
                    maxSize = 0;
                    type = "contacts.sync";
                    stats = Dataclasses$DataclassStatistics.getByDataclassName(context.getContentResolver(), "contacts");
                    // With no statistics row for "contacts", the pending count is 0.
                    count = stats != null ? stats.getPendingItemsCount() : 0;
                    // Before provisioning every category starts selected; after it, only a stored
                    // setting equal to 1 leaves it selected.
                    if (nabUtil.isStateProvisioned()) {
                        defaultDataClassState = (Settings$SettingsTable.getIntSetting(contentResolver, "contacts.sync") == 1) ? true : false;
                    }
                    icon = R.drawable.ic_selectall_contacts_white_s;
                    title = R.string.settings_contacts;
                    break;
                case PHOTO_IDX:
                    if (!configHelper.isPhotosEnabled()) {
                        break;
                    }
                    icon = R.drawable.ic_selectall_photos_white_s;
                    title = R.string.settings_photos;
                    // Photos look up "PICTURE" in both maps; a key that is missing leaves maxSize
                    // or count at 0.
                    if ((objectSizeMap != null) && objectSizeMap.containsKey("PICTURE"))
                        maxSize = objectSizeMap.get("PICTURE").intValue();
                    if ((objectCountMap != null) && objectCountMap.containsKey("PICTURE")) {
                        count = objectCountMap.get("PICTURE").intValue();
                    }
                    type = "photos.sync";
                    if (nabUtil.isStateProvisioned()) {
                        defaultDataClassState = (Settings$SettingsTable.getIntSetting(contentResolver, "photos.sync") == 1) ? true : false;
                    }
                    // When auth is enabled the class is shown disabled and unselected, and
                    // its stored setting is written as 0, so this call changes the Settings table
                    // as well as reading it.
                    if (authStorage.isAuthEnabled()) {
                        enabled = false;
                        defaultDataClassState = false;
                        updateSettingsTable(context, "photos.sync", 0);
                    }
                    break;
                case VIDEO_IDX:
                    if (!configHelper.isVideosEnabled()) {
                        break;
                    }
                    icon = R.drawable.ic_selectall_videos_white_s;
                    title = R.string.comp_videos;
                    if ((objectSizeMap != null) && objectSizeMap.containsKey("MOVIE"))
                        maxSize = objectSizeMap.get("MOVIE").intValue();
                    if ((objectCountMap != null) && objectCountMap.containsKey("MOVIE")) {
                        count = objectCountMap.get("MOVIE").intValue();
                    }
                    type = "videos.sync";
                    if (nabUtil.isStateProvisioned()) {
                        defaultDataClassState = (Settings$SettingsTable.getIntSetting(contentResolver, "videos.sync") == 1) ? true : false;
                    }
                    // Same handling as photos: the category is shown disabled and unselected, and
                    // its stored setting is overwritten with 0.
                    if (authStorage.isAuthEnabled()) {
                        enabled = false;
                        defaultDataClassState = false;
                        updateSettingsTable(context, "videos.sync", 0);
                    }
                    break;
                case MUSIC_IDX:
                    if (!configHelper.isMusicEnabled()) {
                        break;
                    }
                    icon = R.drawable.ic_selectall_music_white_sm;
                    title = R.string.settings_music;
                    // Music uses the "SONG" key in both maps.
                    if ((objectSizeMap != null) && objectSizeMap.containsKey("SONG"))
                        maxSize = objectSizeMap.get("SONG").intValue();
                    if ((objectCountMap != null) && objectCountMap.containsKey("SONG")) {
                        count = objectCountMap.get("SONG").intValue();
                    }
                    type = "music.sync";
                    if (nabUtil.isStateProvisioned()) {
                        defaultDataClassState = (Settings$SettingsTable.getIntSetting(contentResolver, "music.sync") == 1) ? true : false;
                    }
                    if (authStorage.isAuthEnabled()) {
                        enabled = false;
                        defaultDataClassState = false;
                        updateSettingsTable(context, "music.sync", 0);
                    }
                    break;
                case FILE_IDX:
                    if (!configHelper.isDocumentsEnabled()) {
                        break;
                    }
                    icon = R.drawable.ic_selectall_files_white_s;
                    title = R.string.settings_files;
                    // Documents use the "DOCUMENT" key, while the stored setting name is
                    // "document.sync".
                    if ((objectSizeMap != null) && objectSizeMap.containsKey("DOCUMENT"))
                        maxSize = objectSizeMap.get("DOCUMENT").intValue();
                    if ((objectCountMap != null) && objectCountMap.containsKey("DOCUMENT")) {
                        count = objectCountMap.get("DOCUMENT").intValue();
                    }
                    type = "document.sync";
                    if (nabUtil.isStateProvisioned()) {
                        defaultDataClassState = (Settings$SettingsTable.getIntSetting(contentResolver, "document.sync") == 1) ? true : false;
                    }
                    if (authStorage.isAuthEnabled()) {
                        enabled = false;
                        defaultDataClassState = false;
                        updateSettingsTable(context, "document.sync", 0);
                    }
                    break;
                case MESSAGE_IDX:
                    if (!configHelper.isMessagesEnabled()) {
                        break;
                    }
                    icon = R.drawable.ic_selectall_messages_white_s;
                    title = R.string.settings_messages;
                    maxSize = 0;
                    time = MINUTES_PER_CALL_SMS_DATACLASSES;
                    type = "messages.sync";
                    // For messages, the count comes from the size map under "MESSAGES" rather than
                    // from the count map, and maxSize stays 0.
                    if ((objectSizeMap != null) && objectSizeMap.containsKey("MESSAGES")) {
                        count = objectSizeMap.get("MESSAGES").intValue();
                    }
                    if (nabUtil.isStateProvisioned()) {
                        defaultDataClassState = (Settings$SettingsTable.getIntSetting(contentResolver, "messages.sync") == 1) ? true : false;
                    }
                    if (authStorage.isAuthEnabled()) {
                        enabled = false;
                        defaultDataClassState = false;
                        updateSettingsTable(context, "messages.sync", 0);
                    }
                    break;
                case LOGS_IDX:
                    if (!configHelper.isCallsEnabled()) {
                        break;
                    }
                    icon = R.drawable.ic_selectall_calllogs_white_s;
                    title = R.string.settings_logs;
                    maxSize = 0;
                    time = MINUTES_PER_CALL_SMS_DATACLASSES;
                    type = "calllogs.sync";
                    // Call logs, like messages, take count from the size map, under "CALL_LOGS".
                    if ((objectSizeMap != null) && objectSizeMap.containsKey("CALL_LOGS")) {
                        count = objectSizeMap.get("CALL_LOGS").intValue();
                    }
                    if (nabUtil.isStateProvisioned()) {
                        defaultDataClassState = (Settings$SettingsTable.getIntSetting(contentResolver, "calllogs.sync") == 1) ? true : false;
                    }
                    if (authStorage.isAuthEnabled()) {
                        enabled = false;
                        defaultDataClassState = false;
                        updateSettingsTable(context, "calllogs.sync", 0);
                    }
                    break;

                // Covers position 1 of the array and any position beyond 7; type stays null, so
                // nothing is added for them.
                default:
                    break;
            }
            // Only a case that got past its feature check sets type, so this is how skipped
            // categories are left out.
            if (!TextUtils.isEmpty(type)) {
                Integer instantUpload = -1;
                if ("photos.sync".equals(type)) {
                    // Only photos carry an instant-upload setting; a null result is turned into -1
                    // when the entry is built below.
                    instantUpload = Settings$SettingsTable.getIntSetting(contentResolver, "instant.photo.upload");
                }
                dataClasses.add(new DataClass(icon, title, 0, maxSize, defaultDataClassState, instantUpload == null ? -1 : instantUpload, type, time, count, enabled));
            }
        }
        result = new DataClass[dataClasses.size()];
        result = dataClasses.toArray(result);
        return result;
    }

    /**
     * Writes the name and value columns into the Settings row whose name matches dataClassName,
     * and is used here to force a stored setting to 0.
     */
    private static void updateSettingsTable(Context context, String dataClassName, int value) {
        ContentValues values = new ContentValues();
        values.put("name", dataClassName);
        values.put("value", value);
        Settings$SettingsTable.updateSettingByName(context.getContentResolver(), dataClassName, values);
    }

}

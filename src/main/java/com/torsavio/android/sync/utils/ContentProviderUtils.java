/*
 * Static helpers that store and read sync settings through a ContentResolver. Most writers follow
 * one upsert pattern: build the ContentValues, look up an existing row by its key columns, update
 * it if found, otherwise insert it. They cover named settings, account mappings keyed by number,
 * per-account dataclass settings and per-account dataclass statistics. The two flag readers turn
 * integer settings into booleans.
 */
package com.torsavio.android.sync.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torsavio.android.sync.provider.Dataclasses$DataclassSettings;
import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.torsavio.android.sync.provider.Settings$MappingsTable;
import com.torsavio.android.sync.provider.Settings$SettingsTable;

public final class ContentProviderUtils
{

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private ContentProviderUtils()
    {
    }

    /**
     * The passed object itself is modified and returned, so the caller's instance loses the key
     * too.
     */
    public static ContentValues excludeCertainContentValue(ContentValues contentvalues, String key)
    {
        contentvalues.remove(key);
        return contentvalues;
    }

    /**
     * userName must be non-null because its toString is called; the row is keyed by mdn.
     */
    public static void createOrUpdateMappings(ContentResolver contentresolver, String mdn, Object userName, String deviceUserName, boolean isNative)
    {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("mdn_number", mdn);
        contentvalues.put("f1_user_name", userName.toString());
        contentvalues.put("device_user_name", deviceUserName);
        contentvalues.put("is_native", Boolean.valueOf(isNative));
        Cursor cursor = Settings$MappingsTable.readMappingsByName(contentresolver, mdn);
        // A row counts as existing only if the cursor is non-null and has a first row; the cursor
        // is closed after the write either way.
        if(cursor != null && cursor.moveToFirst())
            Settings$MappingsTable.updateMappingByMDN(contentresolver, mdn, contentvalues);
        else
            contentresolver.insert(Settings$MappingsTable.CONTENT_URI, contentvalues);
        if(cursor != null)
            cursor.close();
    }

    public static void createOrUpdateSetting(ContentResolver contentresolver, String name, Object value)
    {
        // A null value writes nothing at all, so an existing setting keeps its old value.
        if(value != null)
        {
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("name", name);
            // Values are stored as strings, so Integer 1 becomes "1", and every write marks the
            // row dirty with type "0".
            contentvalues.put("value", value.toString());
            contentvalues.put("type", "0");
            contentvalues.put("dirty", "1");
            Cursor cursor = Settings$SettingsTable.readSettingByName(contentresolver, name);
            if(cursor != null && cursor.moveToFirst())
                Settings$SettingsTable.updateSettingByName(contentresolver, name, contentvalues);
            else
                contentresolver.insert(Settings$SettingsTable.CONTENT_URI, contentvalues);
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * The boolean flags are stored as "1" or "0" and dirty is cleared. The row is matched on the
     * dataclass-name and account pair, and the first match's _id decides between update and
     * insert: an _id of 7 updates where _id=7, while no row leaves id at 0 and inserts.
     */
    public static void createOrUpdateDataclassSettings(ContentResolver contentresolver, String dataclassName, boolean enabled, boolean syncAuto, String syncScheduleRule, String syncUrl, String accountName)
    {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("dataclass_name", dataclassName);
        String enabledValue;
        String syncAutoValue;
        if(enabled)
            enabledValue = "1";
        else
            enabledValue = "0";
        contentvalues.put("enabled", enabledValue);
        if(syncAuto)
            syncAutoValue = "1";
        else
            syncAutoValue = "0";
        contentvalues.put("sync_auto", syncAutoValue);
        contentvalues.put("sync_url", syncUrl);
        contentvalues.put("dirty", "0");
        contentvalues.put("account_name", accountName);
        String projection[] = new String[1];
        projection[0] = "_id";
        String selection = "dataclass_name=? and account_name=?";
        String selectionArgs[] = new String[2];
        selectionArgs[0] = dataclassName;
        selectionArgs[1] = accountName;
        Cursor cursor = contentresolver.query(Dataclasses$DataclassSettings.CONTENT_URI, projection, selection, selectionArgs, null);
        int id = 0;
        if(cursor != null && cursor.moveToNext())
            id = cursor.getInt(cursor.getColumnIndex("_id"));
        if(cursor != null)
            cursor.close();
        if(id > 0)
        {
            String where = "_id=?";
            String whereArgs[] = new String[1];
            whereArgs[0] = Integer.toString(id);
            contentresolver.update(Dataclasses$DataclassSettings.CONTENT_URI, contentvalues, where, whereArgs);
        } else
        {
            contentresolver.insert(Dataclasses$DataclassSettings.CONTENT_URI, contentvalues);
        }
    }

    /**
     * Every row with this dataclass name is cleared, across all accounts.
     */
    public static void resetDataclassDirtyFlag(ContentResolver contentresolver, String dataclassName)
    {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("dirty", "0");
        String selectionArgs[] = new String[1];
        selectionArgs[0] = dataclassName;
        contentresolver.update(Dataclasses$DataclassSettings.CONTENT_URI, contentvalues, "dataclass_name=?", selectionArgs);
    }

    public static boolean isContactsSyncEnabled(Context context)
    {
        boolean enabled;
        // Only a stored value of exactly 1 counts as enabled; 0 or 2 both give false.
        if(Settings$SettingsTable.getIntSetting(context.getContentResolver(), "contacts.sync").intValue() == 1)
            enabled = true;
        else
            enabled = false;
        return enabled;
    }

    public static boolean isCloudAppProvisioned(Context context)
    {
        boolean provisioned;
        // WsgPostProvisionHandler writes app.state 1 at the end of provisioning, which makes this
        // return true.
        if(Settings$SettingsTable.getIntSetting(context.getContentResolver(), "app.state").intValue() == 1)
            provisioned = true;
        else
            provisioned = false;
        return provisioned;
    }

    /**
     * A negative count, status or time means leave that column unchanged; for example,
     * lastSyncTime -1 leaves last_sync_time out of the values. A null account name is likewise not
     * written.
     */
    public static void synchronizeDataclass(ContentResolver contentresolver, String dataclassName, String accountName, int lastSyncStatus, long lastSyncTime, long lastSuccessSyncTime, int syncedItemsCount, int totalItemsCount, int pendingItemsCount)
    {
        ContentValues contentvalues = new ContentValues();
        if(lastSyncTime >= 0L)
            contentvalues.put("last_sync_time", Long.valueOf(lastSyncTime));
        if(lastSyncStatus >= 0)
            contentvalues.put("last_sync_status", Integer.valueOf(lastSyncStatus));
        if(syncedItemsCount >= 0)
            contentvalues.put("synced_items_count", Integer.valueOf(syncedItemsCount));
        if(totalItemsCount >= 0)
            contentvalues.put("total_items_count", Integer.valueOf(totalItemsCount));
        if(pendingItemsCount >= 0)
            contentvalues.put("pending_items_count", Integer.valueOf(pendingItemsCount));
        if(lastSuccessSyncTime >= 0L)
            contentvalues.put("last_success_sync_time", Long.valueOf(lastSuccessSyncTime));
        if(accountName != null)
            contentvalues.put("account_name", accountName);
        String projection[] = new String[1];
        projection[0] = "_id";
        String selection = "dataclass_name=?and account_name=?";
        String selectionArgs[] = new String[2];
        selectionArgs[0] = dataclassName;
        selectionArgs[1] = accountName;
        Cursor cursor = contentresolver.query(Dataclasses$DataclassStatistics.CONTENT_URI, projection, selection, selectionArgs, null);
        int id = 0;
        try
        {
            if(cursor.moveToNext())
                id = cursor.getInt(0);
        }
        finally
        {
            cursor.close();
        }
        if(id == 0)
        {
            // dataclass_name is added only when inserting, since an update already matches rows by
            // that name.
            contentvalues.put("dataclass_name", dataclassName);
            contentresolver.insert(Dataclasses$DataclassStatistics.CONTENT_URI, contentvalues);
        } else
        {
            String updateArgs[] = new String[2];
            updateArgs[0] = dataclassName;
            updateArgs[1] = accountName;
            contentresolver.update(Dataclasses$DataclassStatistics.CONTENT_URI, contentvalues, "dataclass_name=? and account_name=?", updateArgs);
        }
    }
}

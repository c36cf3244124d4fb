/*
 * Owns the single SQLite database of the shares cache, which getInstance creates lazily and all
 * callers share. onCreate builds every table at once. onUpgrade drops each name in TABLES and then
 * reruns onCreate, so any version change discards all cached rows.
 */
package com.bridato.syncdrive.android.model.cs.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The shares cache behind CsContentProvider: one table per path of the provider (shares, owners,
 * members, resources, links, resourceSummaryGroup, recipientFields), with the columns that
 * CsDaoOperation and the share screens read and write. The cache is rebuilt from the server, so an
 * upgrade drops it.
 */
public class CsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cs.db";

    /**
     * Raising this number makes the next open run onUpgrade, which wipes and rebuilds all tables.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Must list every table that onCreate creates: a table left out survives the drop, and its
     * CREATE TABLE in onCreate then fails because the name already exists.
     */
    private static final String[] TABLES = {"shares", "owners", "members", "resources", "links",
            "resourceSummaryGroup", "recipientFields"};

    private static CsDatabaseHelper sInstance;

    private CsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at once cannot both build a helper; the helper
     * keeps the application context, not the context the caller passed.
     */
    public static synchronized CsDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CsDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shares (_id INTEGER PRIMARY KEY AUTOINCREMENT, share_uid TEXT, "
                + "direction TEXT, creation_date TEXT, expiration_date TEXT, expires_in INTEGER, "
                + "last_modified_date TEXT, inbound_last_modified TEXT, visibility TEXT, "
                + "is_viewed INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE owners (_id INTEGER PRIMARY KEY AUTOINCREMENT, share_uid TEXT, "
                + "direction TEXT, first_name TEXT, last_name TEXT, email_address TEXT, phone_number TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, _uid TEXT, share_uid TEXT, "
                + "first_name TEXT, last_name TEXT, email_address TEXT, phone_number TEXT, invite_key TEXT, "
                + "membership_status TEXT, is_viewed INTEGER, contact_guid TEXT, group_guid TEXT)");
        db.execSQL("CREATE TABLE resources (_id INTEGER PRIMARY KEY AUTOINCREMENT, resource_uid TEXT, "
                + "share_uid TEXT, direction TEXT, name TEXT, type TEXT, subtype TEXT, mime_type TEXT, "
                + "resource_id TEXT, location TEXT, resource_last_modified_date TEXT, content_token TEXT, "
                + "size INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE links (_id INTEGER PRIMARY KEY AUTOINCREMENT, share_uid TEXT, direction TEXT, "
                + "resource_id TEXT, source TEXT, rel TEXT, href TEXT)");
        db.execSQL("CREATE TABLE resourceSummaryGroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, resource_id TEXT, "
                + "share_uid TEXT, direction TEXT, count INTEGER DEFAULT 0, type TEXT, subtype TEXT)");
        // Unlike the other tables, this one is keyed by a caller-supplied text _id instead of an
        // autoincrement integer, so inserting an _id that already exists conflicts with the row
        // already there.
        db.execSQL("CREATE TABLE recipientFields (_id TEXT PRIMARY KEY, first_name TEXT, last_name TEXT, "
                + "mobile_or_email INTEGER, value TEXT, type INTEGER, photo_thumbnail_uri TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}

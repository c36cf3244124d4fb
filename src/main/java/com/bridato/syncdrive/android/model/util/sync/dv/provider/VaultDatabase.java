/*
 * Creates the vault cache schema, a repository table with unique names and a file table whose rows
 * are unique by repository, parentPath and name. An index supports listing one folder's children.
 * Table names are the VaultContract path constants, so the provider can use a Uri's path as the
 * table name. An upgrade discards everything and rebuilds empty tables.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The database of the vault cache: the repository and file tables.
 */
@Singleton
public class VaultDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "vault.db";

    private static final int DATABASE_VERSION = 1;

    private final Log log;

    @Inject
    public VaultDatabase(Context context, Log log) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.log = log;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + VaultContract.REPOSITORY_PATH + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT NOT NULL UNIQUE)");
        // The three-column UNIQUE key is what makes the provider's CONFLICT_REPLACE inserts
        // overwrite an existing entry at the same path instead of adding a second one.
        db.execSQL("CREATE TABLE " + VaultContract.FILE_PATH + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " file INTEGER NOT NULL, parentPath TEXT NOT NULL, name TEXT NOT NULL, extension TEXT,"
                + " repository TEXT NOT NULL, contentToken TEXT, checksum TEXT, mimeType TEXT, versionCreated INTEGER,"
                + " timelineDate INTEGER, favorite INTEGER, width TEXT, height TEXT, album TEXT, artist TEXT,"
                + " title TEXT, track TEXT, genre TEXT, duration TEXT, size INTEGER, contentPermissions INTEGER,"
                + " contentPermissionsDetail INTEGER, mediaType INTEGER, UNIQUE (repository, parentPath, name))");
        // Serves selections on repository and parentPath, the query that lists one folder's
        // entries.
        db.execSQL("CREATE INDEX file_parent ON " + VaultContract.FILE_PATH + " (repository, parentPath)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.debug("VaultDatabase", "onUpgrade(%d -> %d)", oldVersion, newVersion);
        // Any version change drops both tables and all cached rows, then onCreate recreates them
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + VaultContract.REPOSITORY_PATH);
        db.execSQL("DROP TABLE IF EXISTS " + VaultContract.FILE_PATH);
        onCreate(db);
    }

    /** Empties the cache, as on sign-out. */
    public final void clear() {
        // Deletes straight on the database rather than through VaultProvider, so no content-change
        // notification reaches observers of the vault Uris.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(VaultContract.FILE_PATH, null, null);
        db.delete(VaultContract.REPOSITORY_PATH, null, null);
        log.debug("VaultDatabase", "cleared");
    }
}

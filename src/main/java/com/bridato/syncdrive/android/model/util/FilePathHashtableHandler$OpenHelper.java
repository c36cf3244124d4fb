/*
 * Opens the pending.db SQLite database at schema version 1, which holds one PendingItems table of
 * file hashes, each tagged with an integer hash type. On a version change, the table is dropped
 * and recreated, which discards all stored rows. The upgrade is logged through the owning
 * handler's log.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FilePathHashtableHandler$OpenHelper extends SQLiteOpenHelper{

    final FilePathHashtableHandler handler;

    FilePathHashtableHandler$OpenHelper(FilePathHashtableHandler filepathhashtablehandler, Context context)
    {
        // Version 1. Raising this number runs onUpgrade, which wipes all pending rows.
        super(context, "pending.db", null, 1);
        handler = filepathhashtablehandler;
    }

    @Override
    public void onCreate(SQLiteDatabase sqlitedatabase)
    {
        // UNIQUE on fileHash makes a second insert of the same hash fail. The handler's insert
        // paths then get -1 and count it as not inserted.
        String s = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT UNIQUE, %s INTEGER)", new Object[] {
                "PendingItems", "id", "fileHash", "hashType"
        });
        sqlitedatabase.execSQL(s);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
    {
        handler.log.warning("FilePathHashtableHandler", "Upgrading database, this will drop tables and recreate.");
        sqlitedatabase.execSQL(String.format("DROP TABLE IF EXISTS %s", new Object[] {
                "PendingItems"
        }));
        onCreate(sqlitedatabase);
    }
}

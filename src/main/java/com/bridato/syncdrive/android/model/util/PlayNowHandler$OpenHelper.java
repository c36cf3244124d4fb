/*
 * Opens "content.db" at schema version 2 for the play-now handler; upgrading from an older version
 * drops any stored play-now table.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PlayNowHandler$OpenHelper extends SQLiteOpenHelper {
    final PlayNowHandler playNowHandler;

    PlayNowHandler$OpenHelper(PlayNowHandler playNowHandler, Context context) {
        super(context, "content.db", null, 2);
        this.playNowHandler = playNowHandler;
    }

    /**
     * Left empty because the handler creates its table itself, as a temporary table, after each
     * open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        playNowHandler.log.warning("PlayNowHandler", "Upgrading database, this will drop tables and recreate.");
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "PlayNowTable"));
        onCreate(db);
    }
}

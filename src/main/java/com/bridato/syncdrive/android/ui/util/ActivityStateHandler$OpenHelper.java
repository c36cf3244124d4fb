/*
 * SQLite helper for "state.db", which holds the single ActivityState table used by
 * ActivityStateHandler; any version upgrade drops the table and recreates it, which discards saved
 * state, and logs through the handler's log.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ActivityStateHandler$OpenHelper extends SQLiteOpenHelper {
    
    final ActivityStateHandler handler;

    ActivityStateHandler$OpenHelper(ActivityStateHandler handler, Context context) {
        // Schema version 2; raising it makes existing installs run onUpgrade.
        super(context, "state.db", null, 2);

        this.handler = handler;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // actionData holds the serialized state; appVersionHash lets reads skip rows written by
        // another build.
        database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s STRING, %s INTEGER, %s BLOB)",
                "ActivityState", "id", "actionName", "appVersionHash", "actionData"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldV, int newV) {
        handler.log.warning("ActivityStateHandler", "Upgrading database, this will drop tables and recreate.");
        database.execSQL(String.format("DROP TABLE IF EXISTS %s", "ActivityState"));

        onCreate(database);
    }
}

/*
 * Opens one SQLite database per message type, named from the type, e.g. type call gives
 * message_state_call.db. It holds rows that link a phone message id to a server id. The table is
 * created on first open and is dropped and rebuilt on any version change.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridato.syncdrive.android.model.util.Log;

/**
 * The message_state table of one message type (call, sms or mms), each in its own database.
 */
public class MessageStateDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private final Log log;

    private final String databaseName;

    public MessageStateDatabaseHelper(Context context, Log log, String type) {
        // The name is built here and again below because the superclass constructor must run
        // before the field can be set.
        super(context, "message_state_" + type + ".db", null, DATABASE_VERSION);
        this.log = log;
        this.databaseName = "message_state_" + type + ".db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.debug("MessageStateDatabaseHelper", "onCreate(%s)", databaseName);
        db.execSQL("CREATE TABLE message_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, client_id TEXT NOT NULL,"
                + " server_id TEXT)");
        // Both ids are indexed, so a row can be found quickly from either side; server_id may be
        // null.
        db.execSQL("CREATE INDEX message_state_client_id ON message_state (client_id)");
        db.execSQL("CREATE INDEX message_state_server_id ON message_state (server_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.debug("MessageStateDatabaseHelper", "onUpgrade(%s, %d -> %d)", databaseName, oldVersion, newVersion);
        // An upgrade discards every stored link, leaving an empty table.
        db.execSQL("DROP TABLE IF EXISTS message_state");
        onCreate(db);
    }

    /** Name and version of the database, for the log. */
    public final String getDatabaseInfo() {
        return databaseName + " v" + DATABASE_VERSION;
    }
}

/*
 * SQLite helper for a single progress table whose rows are keyed by queue id, data type and data
 * id and each hold one blob. The composite primary key uses ON CONFLICT REPLACE, so inserting an
 * existing key overwrites that row rather than failing.
 */
package com.bridato.syncdrive.android.model.transport.queueprogress;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ProgressDb extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    private static final String DB_NAME = "queueprogress.db";

    private static final String CREATE_PROGRESS_TABLE = "CREATE TABLE progress (" + "queue_id INTEGER, "
            + "data_type INTEGER, " + "data_id INTEGER, " + "data BLOB, "
            + "PRIMARY KEY (queue_id, data_type, data_id) ON CONFLICT REPLACE)";

    /**
     * Both indexes lead with queue_id, which suits lookups filtered by queue alone or by queue and
     * type.
     */
    private static final String CREATE_IDX_1 = "CREATE INDEX IDX_1 ON progress (queue_id)";
    private static final String CREATE_IDX_2 = "CREATE INDEX IDX_2 ON progress (queue_id, data_type)";

    public ProgressDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PROGRESS_TABLE);
        db.execSQL(CREATE_IDX_1);
        db.execSQL(CREATE_IDX_2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}

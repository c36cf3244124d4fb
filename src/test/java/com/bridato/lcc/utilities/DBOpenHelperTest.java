/*
 * Opening a DBOpenHelper on a raw schema resource creates the tables that schema names, checked
 * through sqlite_master.
 */
package com.bridato.lcc.utilities;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridato.syncdrive.android.model.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A helper opens its database, creating the tables its raw schema names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBOpenHelperTest {

    @Test
    public void opensTheDatabaseWithTheTablesOfItsSchema() {
        // The empty braces make an anonymous subclass of DBOpenHelper, with database
        // "collection.db", version 1 and the collection schema.
        DBOpenHelper helper = new DBOpenHelper(RuntimeEnvironment.getApplication(), "collection.db", 1,
                R.raw.collection_schema) {
        };
        // Getting a writable database is what creates the file and runs the schema.
        SQLiteDatabase database = helper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?",
                new String[] { "table", "media" });
        // A count of exactly 1 means the "media" table exists.
        assertEquals(1, cursor.getCount());
        cursor.close();
        helper.close();
    }
}

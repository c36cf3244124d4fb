/*
 * Builds a SQLite database the first time it is created. It runs a raw resource script through
 * execSQL one line at a time, using the Context and resource id kept by the constructor. A version
 * upgrade leaves the database as it is.
 */
package com.bridato.lcc.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 
 * Helper class to open the SQLiteDatabase
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    protected DBOpenHelper(Context context, String name, int version, int rawResourceId) {
        super(context, name, null, version);
        this.context = context;
        this.rawResourceId = rawResourceId;
    }

    Context context;

    int rawResourceId;

    /**
     * Creates the database by executing each line of the raw SQL resource
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        InputStream is = context.getResources().openRawResource(rawResourceId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        String line = null;
        try {
            // Each line is passed to execSQL as one whole statement, so every SQL statement in the
            // script must sit on a single line; a statement split over several lines reaches
            // execSQL in fragments.
            while ((line = reader.readLine()) != null) {
                Log.d("DBOpenHelper", line);
                database.execSQL(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Empty, so raising the version number does not change an existing schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

}

/*
 * Maps the two contract Uris to their tables with a UriMatcher and runs each call on the database
 * from the injected VaultDatabase, which is opened on first use. Every write notifies observers of
 * the Uri it was made on, and cursors from query are registered on that same Uri, so open cursors
 * learn of changes. Inserts replace any row that collides with a unique key.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.application.InjectedContentProvider;

import javax.inject.Inject;

/**
 * Serves the vault cache tables to the vault cache reader and the vault sync adapter.
 */
public class VaultProvider extends InjectedContentProvider {

    private static final int REPOSITORY = 1;

    private static final int FILE = 2;

    @Inject
    VaultDatabase vaultDatabase;

    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        // Only registers the two Uris; the database is neither injected nor opened here.
        String authority = VaultContract.getAuthority(getContext());
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, VaultContract.REPOSITORY_PATH, REPOSITORY);
        uriMatcher.addURI(authority, VaultContract.FILE_PATH, FILE);
        return true;
    }

    /** Injected on first use, since the application may not be injectable yet during onCreate. */
    private synchronized SQLiteDatabase database(boolean writable) {
        // The lock keeps two concurrent first calls from injecting twice.
        if (vaultDatabase == null) {
            ((InjectedApplication) getContext().getApplicationContext()).inject(this);
        }
        return writable ? vaultDatabase.getWritableDatabase() : vaultDatabase.getReadableDatabase();
    }

    /**
     * Any Uri other than the two registered ones throws IllegalArgumentException, including a Uri
     * with an appended id such as the one insert returns.
     */
    private String table(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case REPOSITORY:
                return VaultContract.REPOSITORY_PATH;
            case FILE:
                return VaultContract.FILE_PATH;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database(false).query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the query Uri, so the notifyChange calls made by the write
        // methods below reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always a dir type, e.g. vnd.android.cursor.dir/vnd.<package>.file, since no single-row
        // Uri is matched.
        return "vnd.android.cursor.dir/vnd." + getContext().getPackageName() + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes a row with the same repository name, or with the same
        // repository, parentPath and name, and then inserts the new one, so the row gets a new
        // _id.
        long id = database(true).insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null, false);
        // A failed insert returns -1, which gives null instead of a Uri.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = database(true);
        String table = table(uri);
        int count = 0;
        // One transaction covers the whole array; if an insert throws, endTransaction without
        // setTransactionSuccessful rolls everything back and no notification is sent.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification for the whole batch; the false argument asks that the change not be
        // synced to the network.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table.
        int count = database(true).delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database(true).update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }
}

/*
 * Persists one saved activity state, an action name plus a Bundle, as a serialized blob in a
 * single-row SQLite table and reads it back. saveState serializes in an AsyncTask, and storeState
 * then updates or inserts row id 1. getLatestState returns that row only if it was written by the
 * same app version, and clearState deletes all rows. Each operation opens the database, does its
 * work and closes it while holding the static stateLock, so background saves and foreground reads
 * never overlap.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectInputStream;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectOutputStream;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityStateHandler {

    private final Context context;

    /**
     * Open only during a locked operation; closeDatabase sets it back to null.
     */
    SQLiteDatabase database;
    final Log log;
    final ObjectOutputStreamFactory outputStreamFactory;

    private final ObjectInputStreamFactory inputStreamFactory;
    /**
     * Static, so the helper created by the first instance that opens the database is reused by
     * every later instance.
     */
    private static ActivityStateHandler$OpenHelper openHelper;

    /**
     * Computed once in the constructor; rows with a different hash are ignored by getLatestState,
     * so state saved by another build is not restored.
     */
    final int appVersionHash;

    /**
     * Static, so the lock is shared by all instances.
     */
    static Object stateLock = new Object();

    @Inject
    public ActivityStateHandler(
            final Context context,
            final Log log,
            final ObjectOutputStreamFactory outputStreamFactory,
            final ObjectInputStreamFactory inputStreamFactory) {
        this.context = context;
        this.log = log;
        this.outputStreamFactory = outputStreamFactory;
        this.inputStreamFactory = inputStreamFactory;
        appVersionHash = computeAppVersionHash(context);
    }

    /** Returns true only if the database had to be opened by this call. */
    final boolean openDatabase() {
        this.log.debug("ActivityStateHandler", "openDatabase");

        if ((this.database != null) && (this.database.isOpen())) {
            this.log.debug("ActivityStateHandler", "openDatabase: Database is still open");
            return false;
        }
        this.log.debug("ActivityStateHandler", "openDatabase: Needed to open the database!");
        boolean isDatabaseOpen = false;

        try {
            if (openHelper == null) {
                openHelper = new ActivityStateHandler$OpenHelper(this, context);
            }
            this.database = openHelper.getWritableDatabase();
            isDatabaseOpen = true;
        } catch (Exception e) {
            // The failure is logged, not thrown; database keeps its previous value, which callers
            // then use directly.
            this.log.errorWithThrowable("ActivityStateHandler", "openDatabase()", e, new Object[0]);
        }

        return isDatabaseOpen;
    }

    final void closeDatabase() {
        this.log.debug("ActivityStateHandler", "closeDatabase");

        if ((this.database != null) && (this.database.isOpen())) {
            this.database.close();
            // Nulling it makes the next openDatabase reopen the database instead of reusing a
            // closed handle.
            this.database = null;
        } else {
            this.log.debug("ActivityStateHandler", "closeDatabase: Database is already closed.");
        }
    }

    private void storeState(final ActivityState state) {
        synchronized (stateLock) {
            try {
                openDatabase();
                final ContentValues values = new ContentValues();

                try {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final ObjectOutputStream oos = outputStreamFactory.create(baos);

                    oos.writeObject(state);
                    oos.flush();
                    oos.close();

                    // Always row id 1, so each save replaces the previous state and only the
                    // latest is kept.
                    values.put("id", 1);
                    values.put("actionName", state.getActionName());
                    values.put("appVersionHash", appVersionHash);
                    values.put("actionData", baos.toByteArray());

                    baos.close();
                    final String where = String.format("%s = %d", "id", 1);
                    Cursor cursor = database.query("ActivityState", new String[] { "id" }, where, null, null, null,
                            null);

                    // Updates row 1 if it already exists, otherwise inserts it.
                    if (cursor.getCount() > 0) {
                        database.update("ActivityState", values, where, null);
                    } else {
                        database.insert("ActivityState", null, values);
                    }
                } catch (Exception e) {
                    // Serialization and database errors are logged and swallowed; the finally
                    // block still closes the database.
                    this.log.error("ActivityStateHandler", "storeState(%s) %s", state, e);
                }
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * The most recent save task, kept so that a newer save can cancel it.
     */
    private AsyncTask<ActivityState, Void, Void> saveTask = null;

    public final void saveState(final String actionName, final Bundle actionData) {
        // A null or empty action name saves nothing and leaves any earlier task untouched.
        if (TextUtils.isEmpty(actionName)) {
            return;
        }

        // Asks any earlier save task to cancel so that rapid successive saves favour the newest
        // state.
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }

        saveTask = new AsyncTask<ActivityState, Void, Void>(log) {

            @Override
            protected Void doInBackground(ActivityState... states) {
                storeState(states[0]);
                return null;
            }

        };

        // The ActivityState is built on the calling thread; only serialization and the write run
        // in the background.
        saveTask.execute(new ActivityState[] { new ActivityState(actionName, actionData) });
    }

    public final ActivityState getLatestState() {
        ActivityState state = null;

        synchronized (stateLock) {
            try {
                openDatabase();
                // Example: with a hash of 42 the clause is "id = 1 AND appVersionHash = 42".
                final String where = String.format("%s = %d AND %s = %d", "id", 1, "appVersionHash",
                        appVersionHash);

                final Cursor cursor = database.query("ActivityState", new String[] { "id", "actionName",
                        "appVersionHash", "actionData" }, where, null, null, null, null);
                if (cursor == null) {
                    // Returns null; the finally block still closes the database.
                    return state;
                }
                // Only the first row is read; an empty result leaves state null.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    state = getItemFromCursor(cursor);
                }
                cursor.close();
            } catch (Exception e) {
                // Any failure yields null, which callers see the same way as having no saved
                // state.
                state = null;
                this.log.errorWithThrowable("ActivityStateHandler", "getLatestState()", e, new Object[0]);
            } finally {
                closeDatabase();
            }

            return state;
        }
    }

    /**
     * Deserializes the actionData blob with the injected input stream factory; it returns null if
     * the factory returns null, if the object is not an ActivityState, or if any error occurs, and
     * an IllegalStateException from readObject is logged separately as "deserialize()".
     */
    private ActivityState getItemFromCursor(Cursor cursor) {
        ByteArrayInputStream bais = null;
        ActivityState item = null;

        try {
            bais = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("actionData")));
            final ObjectInputStream ois = inputStreamFactory.create(bais);

            if (ois == null) {
                return item;
            }
            try {
                final Object created = ois.readObject();
                item = created instanceof ActivityState ? (ActivityState) created : null;
            } catch (IllegalStateException e) {
                this.log.errorWithThrowable("ActivityStateHandler", "deserialize()", e, new Object[0]);
            }
            ois.close();
            bais.close();
        } catch (Exception e) {
            this.log.errorWithThrowable("ActivityStateHandler", "getItemFromCursor()", e, new Object[0]);
        }

        return item;
    }

    /**
     * Deletes every row whatever its version hash; exceptions reach the caller after the finally
     * block closes the database.
     */
    public final void clearState() {
        synchronized (stateLock) {
            try {
                openDatabase();
                int deletedRows = database.delete("ActivityState", null, null);
                this.log.debug("ActivityStateHandler", "deleted: %d", Integer.valueOf(deletedRows));

                return;
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Hashes "versionName:versionCode", for example "2.1:45".hashCode(), so any change to either
     * value changes the hash; if the package lookup fails it hashes "1.0.0:0".
     */
    private static int computeAppVersionHash(final Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String appVersion = "1.0.0:0";
        if (pi != null) {
            appVersion = String.format("%s:%s", pi.versionName, pi.versionCode);
        }

        return appVersion.hashCode();
    }

}

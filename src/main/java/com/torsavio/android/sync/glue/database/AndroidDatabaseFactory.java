/*
 * Creates one AndroidDatabase per id and caches it in a static table shared by all factory
 * instances. Later requests for that id get the cached instance until
 * removeAccountDatabaseInstance drops it. start must run before getInstance, because the stored
 * context is what each new database is built with.
 */
package com.torsavio.android.sync.glue.database;

import android.util.Log;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceInstanceFactory;

import java.util.Hashtable;

public class AndroidDatabaseFactory implements BundleActivator, ServiceInstanceFactory {
    private BundleContext context;
    public static Hashtable<String, Object> androidDatabaseInstanceTable = new Hashtable();
    private static final String LOG_TAG = "AndroidDatabaseFactory";

    /**
     * Hashtable rejects null keys, so a null id throws NullPointerException.
     */
    public Object getInstance(String id) {
        Object instance = null;
        if (androidDatabaseInstanceTable != null && androidDatabaseInstanceTable.get(id) == null) {
            instance = new AndroidDatabase(this.context);
            androidDatabaseInstanceTable.put(id, instance);
        } else if (androidDatabaseInstanceTable != null) {
            instance = androidDatabaseInstanceTable.get(id);
        }
        return instance;
    }

    public void start(BundleContext context) {
        this.context = context;
    }

    /**
     * Unregisters the two content observers held statically by AndroidDatabase; cached instances
     * stay in the table.
     */
    public void stop(BundleContext context) {
        Log.d(LOG_TAG, "Unregister contactContentObserver and mobileGroupContentObserver");
        AndroidDatabase.fContentResolver.unregisterContentObserver(AndroidDatabase.contactContentObserver);
        AndroidDatabase.fContentResolver.unregisterContentObserver(AndroidDatabase.mobileGroupContentObserver);
    }

    public static void removeAccountDatabaseInstance(String accountName) {
        if (androidDatabaseInstanceTable != null && androidDatabaseInstanceTable.get(accountName) != null) {
            androidDatabaseInstanceTable.remove(accountName);
        }
    }
}

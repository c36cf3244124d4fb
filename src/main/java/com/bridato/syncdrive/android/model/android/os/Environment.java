/*
 * Passes queries for the data directory, the external storage directory and the external storage
 * state straight to the platform Environment class, and also hands out that class object itself,
 * all through static methods on an injectable singleton.
 */
package com.bridato.syncdrive.android.model.android.os;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Environment {
    @Inject
    public Environment() {
    }

    public static File getDataDirectory() {
        return android.os.Environment.getDataDirectory();
    }

    public static File getExternalStorageDirectory() {
        return android.os.Environment.getExternalStorageDirectory();
    }

    public static String getExternalStorageState() {
        return android.os.Environment.getExternalStorageState();
    }

    /**
     * Returns the platform Environment class object rather than any value read from it.
     */
    public static Class<?> getEnvironmentClass() {
        return android.os.Environment.class;
    }
}

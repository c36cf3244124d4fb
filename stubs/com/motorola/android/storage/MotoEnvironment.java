/*
 * Stand-in for Motorola's handset storage API (com.motorola.android.storage, a device library that no
 * registry serves): it names the handset's alternative (removable) storage, which exists only on such a
 * handset, and tells whether it is mounted.
 */
package com.motorola.android.storage;

import android.os.Environment;

import java.io.File;

public class MotoEnvironment {

    public File getExternalAltStorageDirectory() {
        return new File("/mnt/sdcard-ext");
    }

    public String getExternalAltStorageState() {
        return getExternalAltStorageDirectory().isDirectory() ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED;
    }
}

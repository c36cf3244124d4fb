/*
 * Works out phone and card storage for handsets with no vendor-specific layout and fills a
 * HandsetStorageDetails with it. getHandsetStorageDetails asks getRemovableStorage, which scans
 * the app's external files directories once and keeps the card root under the object's lock. The
 * nested receiver calls reset on each storage broadcast, so the next request scans again. When a
 * card is found and the primary storage cannot be removed, the primary is reported as phone
 * storage and the card as external storage; otherwise the primary alone is reported as external.
 */
package com.bridato.syncdrive.android.model.configuration.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bridato.syncdrive.android.model.android.os.Environment;
import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The generic solution for detection of storage(s) in the handset: the primary external storage
 * is the phone storage when it cannot be removed, and a removable volume that the platform lists
 * among the app's external files directories is the external storage. The result is kept until a
 * card is mounted or removed.
 *
 * @see HandsetStorageHandler#HandsetStorageHandler
 */
@Singleton
public class HandsetStorageOther extends HandsetStorage {

    /**
     * Drops the kept detection when a card is mounted, unmounted or removed.
     */
    public static class MicroSDCardBroadcastReceiver extends InjectedBroadcastReceiver {

        @Inject
        HandsetStorageOther otherStorage;

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            otherStorage.log.debug("configuration.storage.HandsetStorageOther", "storage change: %s",
                    intent.getAction());
            // Only drops the kept result; the rescan happens lazily on the next
            // getHandsetStorageDetails call.
            otherStorage.reset();
        }
    }

    private final Environment environment;

    private final Context context;

    /**
     * Card volume root from the last scan, or null when none was found; it has meaning only while
     * detected is true.
     */
    private File removableStorage;

    /**
     * Set once a scan has run even if it found nothing, so a handset without a card is not
     * rescanned on every call.
     */
    private boolean detected;

    @Inject
    public HandsetStorageOther(Log log, Environment environment, Context context) {
        super(log);
        this.environment = environment;
        this.context = context;
    }

    /**
     * Shares the object's lock with getRemovableStorage, so a reset cannot interleave with a scan
     * in progress.
     */
    final synchronized void reset() {
        detected = false;
        removableStorage = null;
    }

    private synchronized File getRemovableStorage() {
        if (!detected) {
            detected = true;
            removableStorage = null;
            // Entries can be null for volumes that are not currently available, hence the null
            // check below.
            File[] dirs = context.getExternalFilesDirs(null);
            for (File dir : dirs) {
                // Directories under the primary storage are skipped, so the primary's own app
                // directory is never taken for the card.
                if (dir != null && android.os.Environment.isExternalStorageRemovable(dir)
                        && !dir.getAbsolutePath().startsWith(environment.getExternalStorageDirectory().getAbsolutePath())) {
                    // The volume root is the part before /Android/data of the app's directory.
                    String path = dir.getAbsolutePath();
                    int index = path.indexOf("/Android/data/");
                    // For example, /storage/XXXX/Android/data/app/files yields /storage/XXXX; if
                    // the marker is missing or starts the path, the directory itself is kept.
                    removableStorage = index > 0 ? new File(path.substring(0, index)) : dir;
                    break;
                }
            }
        }
        return removableStorage;
    }

    /**
     * Fills the given result object with the storage details of the handset.
     *
     * @param storageDetails the result object of the detection.
     */
    public final void getHandsetStorageDetails(HandsetStorageDetails storageDetails) {
        File primary = environment.getExternalStorageDirectory();
        String primaryState = environment.getExternalStorageState();
        File removable = getRemovableStorage();
        storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.OTHER);
        storageDetails.setApplicationStorageDirectory(context.getExternalFilesDir(null));
        // The no-argument check refers to the primary storage; a removable primary cannot also
        // serve as phone storage.
        if (removable != null && !android.os.Environment.isExternalStorageRemovable()) {
            storageDetails.setPhoneStorageDirectory(primary);
            storageDetails.setPhoneStorageState(primaryState);
            storageDetails.setSupportsPhoneStorage(true);
            storageDetails.setExternalStorageDirectory(removable);
            storageDetails.setExternalStorageState(android.os.Environment.getExternalStorageState(removable));
        } else {
            storageDetails.setPhoneStorageDirectory((File) null);
            storageDetails.setPhoneStorageState((String) null);
            storageDetails.setSupportsPhoneStorage(false);
            storageDetails.setExternalStorageDirectory(primary);
            storageDetails.setExternalStorageState(primaryState);
        }
        // External storage is reported as supported in both branches.
        storageDetails.setSupportsExternalStorage(true);
        log.debug("configuration.storage.HandsetStorageOther", "getHandsetStorageDetails: removable=%s", removable);
    }

    /**
     * Gets the default content Uri of the phone storage's own media store: none, as the platform's
     * external media store already holds them.
     */
    public static Uri getDefaultContentUri() {
        // Callers get null and must treat it as no separate content Uri.
        return null;
    }
}

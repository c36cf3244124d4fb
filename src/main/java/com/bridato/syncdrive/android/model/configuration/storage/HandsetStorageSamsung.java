/*
 * Reports Samsung two-storage layouts: the primary external storage as phone storage and the first
 * existing vendor card path as external storage. isAvailable and populateDetails each probe the
 * fixed paths anew with nothing cached, so the card can differ between the two calls.
 */
package com.bridato.syncdrive.android.model.configuration.storage;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridato.syncdrive.android.model.android.os.Environment;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The <code>HandsetStorageSamsung</code> extension represents the features for Samsung phones that
 * have two storages: the primary external storage is the phone storage and the card is mounted at
 * one of the vendor's fixed paths (/mnt/extSdCard or /storage/extSdCard).
 *
 * @see HandsetStorageHandler#HandsetStorageHandler
 */
@Singleton
public class HandsetStorageSamsung extends HandsetStorage {

    /**
     * Probed in this order; the first path that is a directory wins.
     */
    private static final String[] CARD_PATHS = {"/mnt/extSdCard", "/storage/extSdCard"};

    private final Environment environment;

    private final Context context;

    @Inject
    public HandsetStorageSamsung(Log log, Environment environment, Context context) {
        super(log);
        this.environment = environment;
        this.context = context;
    }

    /**
     * Returns null when neither path is an existing directory.
     */
    private static File findCardDirectory() {
        for (String path : CARD_PATHS) {
            File dir = new File(path);
            if (dir.isDirectory()) {
                return dir;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isAvailable() {
        // True only when one of the fixed card paths exists as a directory.
        return findCardDirectory() != null;
    }

    /**
     * Fills the given result object with the storage details of this Samsung handset.
     *
     * @param storageDetails the result object of the detection.
     */
    public final void populateDetails(HandsetStorageDetails storageDetails) {
        File card = findCardDirectory();
        storageDetails.setPhoneStorageDirectory(environment.getExternalStorageDirectory());
        storageDetails.setPhoneStorageState(environment.getExternalStorageState());
        storageDetails.setSupportsPhoneStorage(true);
        storageDetails.setExternalStorageDirectory(card);
        // Without a card directory there is no File to query, so the state is reported as removed.
        storageDetails.setExternalStorageState(card != null ? android.os.Environment.getExternalStorageState(card)
                : android.os.Environment.MEDIA_REMOVED);
        // Set to true even when no card was found; the state above tells whether it is usable.
        storageDetails.setSupportsExternalStorage(true);
        storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.SAMSUNG_HAS_PHONE_STORAGE);
        storageDetails.setApplicationStorageDirectory(context.getExternalFilesDir(null));
        log.debug("configuration.storage.HandsetStorageSamsung", "Samsung: card=%s", card);
    }

    /**
     * Gets the default content Uri of the media on the external storage.
     */
    public static Uri getDefaultUri() {
        // The "external" volume name selects the platform's primary external media store.
        return MediaStore.Files.getContentUri("external");
    }
}

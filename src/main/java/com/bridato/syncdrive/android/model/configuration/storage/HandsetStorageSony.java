/*
 * Detects a removable card on Sony handsets by probing fixed mount paths, then fills a
 * HandsetStorageDetails with both the phone storage and the card. isAvailable and populateDetails
 * each probe the paths again, so a card mounted or removed between the two calls changes the
 * result. populateDetails does not need isAvailable to have returned true first. The phone storage
 * comes from the injected Environment wrapper, while the card state is read from the platform
 * Environment for the directory found.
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
 * The <code>HandsetStorageSony</code> extension represents the features for Sony phones that
 * have two storages: the primary external storage is the phone storage and the card is mounted at
 * one of the vendor's fixed paths (/mnt/ext_card or /storage/ext_card).
 *
 * @see HandsetStorageHandler#HandsetStorageHandler
 */
@Singleton
public class HandsetStorageSony extends HandsetStorage {

    /**
     * Probed in this order; the first path that exists as a directory is taken as the card.
     */
    private static final String[] CARD_PATHS = {"/mnt/ext_card", "/storage/ext_card"};

    private final Environment environment;

    private final Context context;

    @Inject
    public HandsetStorageSony(Log log, Environment environment, Context context) {
        super(log);
        this.environment = environment;
        this.context = context;
    }

    /**
     * Returns null when neither path is a directory, for example when no card is mounted, and
     * callers read null as no card.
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
        return findCardDirectory() != null;
    }

    /**
     * Fills the given result object with the storage details of this Sony handset.
     *
     * @param storageDetails the result object of the detection.
     */
    public final void populateDetails(HandsetStorageDetails storageDetails) {
        File card = findCardDirectory();
        storageDetails.setPhoneStorageDirectory(environment.getExternalStorageDirectory());
        storageDetails.setPhoneStorageState(environment.getExternalStorageState());
        storageDetails.setSupportsPhoneStorage(true);
        storageDetails.setExternalStorageDirectory(card);
        // Without a card, the directory is stored as null and the state as removed, yet external
        // storage is still marked as supported below.
        storageDetails.setExternalStorageState(card != null ? android.os.Environment.getExternalStorageState(card)
                : android.os.Environment.MEDIA_REMOVED);
        storageDetails.setSupportsExternalStorage(true);
        storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.SONY_HAS_PHONE_STORAGE);
        storageDetails.setApplicationStorageDirectory(context.getExternalFilesDir(null));
        log.debug("configuration.storage.HandsetStorageSony", "Sony: card=%s", card);
    }

    /**
     * Gets the default content Uri of the media on the external storage.
     */
    public static Uri getDefaultUri() {
        return MediaStore.Files.getContentUri("external");
    }
}

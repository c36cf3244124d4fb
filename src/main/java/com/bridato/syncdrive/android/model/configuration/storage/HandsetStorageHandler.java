package com.bridato.syncdrive.android.model.configuration.storage;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;
import com.bridato.syncdrive.android.ui.R;

/**
 * The <code>HandsetStorageHandler</code> detects the storages available
 * in the system and fills <code>HandsetStorageDetails</code> with them,
 * using the first vendor-specific <code>HandsetStorage</code> solution
 * that is available on the handset.
 */
@Singleton
public class HandsetStorageHandler {

    /**
     * Only READ_WRITE_ACCESS combined with a read-only secondary volume changes the detection
     * path.
     */
    public static enum DetectionReason {
        /**
         * Detection of the storages for reading.
         */
        READ_ONLY_ACCESS,

        /**
         * Detection of the storages for writing. On devices whose secondary external storage is
         * read-only, the official storage is used. See "external_primary_volume_in_read_only_mode".
         */
        READ_WRITE_ACCESS
    }

    private final Log log;

    private final Resources resources;

    private final HandsetStorageHtc htcStorage;

    private final HandsetStorageSamsung samsungStorage;

    private final HandsetStorageMotorola motorolaStorage;

    private final HandsetStorageSony sonyStorage;

    private final HandsetStorageOther otherStorage;

    private final HandsetStorageOfficial officialStorage;

    private final boolean secondaryExternalStorageReadOnly;

    /**
     * Initializes a new instance of <code>HandsetStorageHandler</code>.
     * 
     * @param log - logger
     * @param resources - Android resource component.
     * @param htcStorage - a <code>HandsetStorageHtc</code> solution provider if used
     *            in HTC handset.
     * @param samsungStorage - a <code>HandsetStorageSamsung</code> solution provider
     *            if used in Samsung handset.
     * @param motorolaStorage - a <code>HandsetStorageMotorola</code> solution provider
     *            if used in Motorola handset.
     * @param sonyStorage - a <code>HandsetStorageSony</code> solution provider
     *            if used in Sony handset.
     * @param otherStorage - the <code>HandsetStorageOther</code> solution
     *            provider used when no vendor-specific solution is available.
     * @param officialStorage - the <code>HandsetStorageOfficial</code> solution provider.
     */
    @Inject
    public HandsetStorageHandler(Log log,Resources resources,
            HandsetStorageHtc htcStorage, HandsetStorageSamsung samsungStorage,
            HandsetStorageMotorola motorolaStorage, HandsetStorageSony sonyStorage,
            HandsetStorageOther otherStorage, HandsetStorageOfficial officialStorage) {
        this.log = log;
        this.resources = resources;
        this.htcStorage = htcStorage;
        this.samsungStorage = samsungStorage;
        this.motorolaStorage = motorolaStorage;
        this.sonyStorage = sonyStorage;
        this.otherStorage = otherStorage;
        this.officialStorage = officialStorage;
        // The device has a secondary external storage in read-only mode
        this.secondaryExternalStorageReadOnly = resources
                .getBoolean(R.bool.external_primary_volume_in_read_only_mode)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Fills the given result object with the storage details of the handset: the phone storage,
     * the external storage, their states and the handset type.
     * 
     * @param extraInfo additional information to be shown in the logging (e.g. about the origin of
     *            the request).
     * @param type the type of access (read-only or read-write) the detection is made for. For
     *            read-write access on devices with a read-only secondary external storage the
     *            official APIs are used.
     * 
     * @param storageDetails the result object of the detection.
     */
    public final void getHandsetStorageDetails(String extraInfo, DetectionReason type,
            HandsetStorageDetails storageDetails) {
        // Unless the official APIs are required, the order of detection is the following:
        // 
        // 1. Look for HTC-specific APIs.
        //
        // 2. Look for Samsung-specific APIs.
        //
        // 3. Look for Motorola-specific APIs.
        //
        // 4. Look for Sony-specific APIs.
        //
        // 5. Fall back to the generic solution.

        log.debug("HandsetStorageHandler", "getHandsetStorageDetails(%s, %s), isSecondaryExternalStorageReadOnly==%b",
		        extraInfo, type, secondaryExternalStorageReadOnly);
        // Resets the type first so a reused details object never keeps a type from an earlier
        // detection.
        storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.OTHER);
        
        // For writing on such devices the vendor probes are skipped entirely and the official
        // storage is used.
        if ((type == HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS) && (secondaryExternalStorageReadOnly)) {
            //OFFICIAL
            officialStorage.getHandsetStorageDetails(storageDetails);
        } else {
            // The order matters: the first available vendor wins, so a device exposing several
            // APIs is treated as HTC first.
            if (htcStorage.isAvailable()) {
                htcStorage.getHandsetStorageDetails(storageDetails);
            } else if (samsungStorage.isAvailable()) {
                samsungStorage.populateDetails(storageDetails);
            } else if (motorolaStorage.isAvailable()) {
                motorolaStorage.getHandsetStorageDetails(storageDetails);
            } else if (sonyStorage.isAvailable()) {
                sonyStorage.populateDetails(storageDetails);
		    } else {
                otherStorage.getHandsetStorageDetails(storageDetails);
		    }
        }
        log.debug("HandsetStorageHandler", "getHandsetStorageDetails returns: %s", storageDetails);
    }
    
    /**
     * Gets the content Uri that depends on the detected storage solution of the handset.
     * 
     * @param galleryUriClass the class holding the content Uri fields.
     * @return the content Uri of the available storage solution, may be null.
     */
    public final Uri getContentUri(Class<?> galleryUriClass) {
        Uri contentUri = null;

        // Must follow the same vendor order as getHandsetStorageDetails so the Uri matches the
        // detected solution.
        if (htcStorage.isAvailable()) {
            contentUri = htcStorage.getPhoneContentUri(galleryUriClass);
        } else if (samsungStorage.isAvailable()) {
            contentUri = HandsetStorageSamsung.getDefaultUri();
        } else if (motorolaStorage.isAvailable()) {
            contentUri = HandsetStorageMotorola.getDefaultContentUri();
        } else if (sonyStorage.isAvailable()) {
            contentUri = HandsetStorageSony.getDefaultUri();
        } else {
            contentUri = HandsetStorageOther.getDefaultContentUri();
        }

        return contentUri;
    }
}

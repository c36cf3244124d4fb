package com.bridato.syncdrive.android.model.configuration.storage;

import android.content.Context;
import android.net.Uri;

import com.motorola.android.storage.MotoEnvironment;
import com.bridato.syncdrive.android.model.android.os.Environment;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;

/**
 * The <code>HandsetStorageMotorola</code> - extension represents the features
 * for Motorola phones that have two storages, detected through
 * <code>MotoEnvironment</code>.
 * 
 * @see HandsetStorageHandler#HandsetStorageHandler
 */
public class HandsetStorageMotorola extends HandsetStorage {
	
	/**
	 * Detection runs only on the first call and is cached, so a storage mounted later is not seen.
	 */
	private boolean checked = false;
	private boolean multipleStorages = false;
    private Environment environment = null;
    
    private MotoEnvironment motoEnvironment = null;
    
    private final HandsetStorageOther otherStorage;
    private final Context context;

    /**
     * Creates an instance of <code>HandsetStorageMotorola</code> by giving it
     * the required instances to use.
     * 
     * @param log
     *            - logger.
     * @param otherStorage
     *            - used as a fallback when the detection fails.
     * @param context
     *            - the application context.
     * @param environment
     *            - current android environment.
     * @param motoEnvironment
     *            - motorola special environment object.
     */ 
    public HandsetStorageMotorola(Log log, HandsetStorageOther otherStorage,
                                  Context context, Environment environment, MotoEnvironment motoEnvironment) {
        super(log);
        this.otherStorage = otherStorage;
        this.context = context;
        this.environment = environment;
        this.motoEnvironment = motoEnvironment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final boolean isAvailable() {
		if (!checked) {
	        checked = true;
	        // This local shadows the field and is copied to it at the end.
	        boolean multipleStorages = false;

			log.debug("configuration.storage.HandsetStorageMotorola", "hasMultipleStorages beg");

			// A null MotoEnvironment means not available.
			if (motoEnvironment != null) {
				File phoneStorage = motoEnvironment.getExternalAltStorageDirectory();

	            // The alternative directory must really exist on disk, not just be reported.
	            if (phoneStorage != null && phoneStorage.exists()) {
	                log.debug("configuration.storage.HandsetStorageMotorola", "hasMultipleStorages: True");
	                multipleStorages = true;
	            }
			}
			log.debug("configuration.storage.HandsetStorageMotorola", "hasMultipleStorages end");

			this.multipleStorages = multipleStorages;
		} 

		return multipleStorages;
	}

    /**
     * Fills the given result object with the storage details of this Motorola handset,
     * falling back to <code>HandsetStorageOther</code> on errors.
     * 
     * @param storageDetails the result object of the detection.
     */
    public final void getHandsetStorageDetails(HandsetStorageDetails storageDetails) {
        log.debug("configuration.storage.HandsetStorageMotorola", "getHandsetStorageDetails beg");

        // Any failure, including a null motoEnvironment, hands the whole detection to the generic
        // solution, which may leave fields that were already set partly filled.
        try {
            // The primary external storage is the phone storage, the
            // alternative storage is the external one
            File internalStorage = environment
                    .getExternalStorageDirectory();
            
            storageDetails.setPhoneStorageDirectory(internalStorage);
            storageDetails
                    .setPhoneStorageState(environment.getExternalStorageState());

            File externalStorage = motoEnvironment
                    .getExternalAltStorageDirectory();
            String externalStorageState = motoEnvironment
                    .getExternalAltStorageState();
            
            storageDetails.setExternalStorageDirectory(externalStorage);
            storageDetails.setExternalStorageState(externalStorageState);
            storageDetails
                    .setHandsetType(HandsetStorageDetails.HANDSET_TYPE.MOTOROLA_HAS_PHONE_STORAGE);
            storageDetails.setSupportsPhoneStorage(true);
            storageDetails.setSupportsExternalStorage(true);
            storageDetails
                    .setApplicationStorageDirectory(context.getExternalFilesDir(null));
            
            log.debug("configuration.storage.HandsetStorageMotorola",
                    "Motorola: externalStorageState=%s, externalStoragePath=%s",
                    externalStorageState,
                    (externalStorage == null) ? "null" : externalStorage
                            .getPath());

        } catch (Exception e) {
            log.debug("configuration.storage.HandsetStorageMotorola", "getHandsetStorageDetails exception");
            otherStorage.getHandsetStorageDetails(storageDetails);
        }
        log.debug("configuration.storage.HandsetStorageMotorola", "getHandsetStorageDetails end");
    }

    /**
     * Gets the default content Uri for Motorola handsets.
     * 
     * @return always null.
     */
    public static Uri getDefaultContentUri() {
        Uri result = null;

        return result;
    }
}

package com.bridato.syncdrive.android.model.configuration.storage;

import java.io.File;

import javax.inject.Inject;

/**
 * Stores details of the storages on the handset.
 */
public class HandsetStorageDetails {
    /**
     * The known handset types and how they support the different storages.
     * 
     * During detection, OTHER is set as the default type, then it is replaced by a
     * vendor-specific type if such a solution is found.
     */
    
    public static enum HANDSET_TYPE {
        /**
         * OTHER is both the default and what the official and fallback paths report.
         */
        OTHER,
        HTC_NO_PHONE_STORAGE,
        SAMSUNG_NO_PHONE_STORAGE,
        MOTOROLA_NO_PHONE_STORAGE,
        SONY_NO_PHONE_STORAGE,
        HTC_HAS_PHONE_STORAGE,
        SAMSUNG_HAS_PHONE_STORAGE,
        MOTOROLA_HAS_PHONE_STORAGE,
        SONY_HAS_PHONE_STORAGE
    }
    
    /**
     * The handset type for which this instance contains details. See <code>HANDSET_TYPE</code>.
     */
    private HANDSET_TYPE mHandsetType = HANDSET_TYPE.OTHER;
    /**
     * A flag whether or not this handset supports phone (internal) storage in addition to the 
     *  external storage.
     */
    private boolean mSupportsPhoneStorage = false;
    
    /**
     * A flag whether or not this handset supports external storage.
     */
    private boolean mSupportsExternalStorage = false;

    /**
     * The current state of the phone storage. Can be null.
     */
    private String mPhoneStorageState = null;
    
    /**
     * The current state of the external storage. Can be null.
     */
    private String mExternalStorageState = null;
    
    /**
     * The root directory of the phone storage. Can be null.
     */
    private File mPhoneStorageDirectory = null;
    
    /**
     * The root directory of the external storage. Can be null.
     */
    private File mExternalStorageDirectory = null;
    
    /**
     * The application storage directory. Can be null if <code>Context</code> did not recognize 
     * this folder.
     */
    private File mApplicationStorageDirectory = null;
    
    /**
     * Creates a new <code>HandsetStorageDetails</code> record with default values.
     */
    @Inject
    public HandsetStorageDetails() {
        // Defaults are set in the field declarations.
    }
    
    public final void setHandsetType(HANDSET_TYPE type) {
        mHandsetType = type;
    }
    
    public final boolean isSupportsPhoneStorage() {
        return mSupportsPhoneStorage;
    }

    public final void setSupportsPhoneStorage(boolean supportsPhoneStorage) {
        mSupportsPhoneStorage = supportsPhoneStorage;
    }

    public final boolean isSupportsExternalStorage() {
        return mSupportsExternalStorage;
    }

    public final void setSupportsExternalStorage(boolean supportsExternalStorage) {
        mSupportsExternalStorage = supportsExternalStorage;
    }

    public final String getPhoneStorageState() {
        return mPhoneStorageState;
    }

    public final void setPhoneStorageState(String phoneStorageState) {
        mPhoneStorageState = phoneStorageState;
    }

    public final String getExternalStorageState() {
        return mExternalStorageState;
    }

    public final void setExternalStorageState(String externalStorageState) {
        mExternalStorageState = externalStorageState;
    }

    public final File getPhoneStorageDirectory() {
        return mPhoneStorageDirectory;
    }

    public final void setPhoneStorageDirectory(File phoneStorageDirectory) {
        mPhoneStorageDirectory = phoneStorageDirectory;
    }

    public final File getExternalStorageDirectory() {
        return mExternalStorageDirectory;
    }
    
    public final void setExternalStorageDirectory(File directory) {
       mExternalStorageDirectory = directory;
    }
    
    public final File getApplicationStorageDirectory() {
        return mApplicationStorageDirectory;
    }

    public final void setApplicationStorageDirectory(File applicationStorageDirectory) {
        mApplicationStorageDirectory = applicationStorageDirectory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Used by the handler's debug logging after each detection.
        return String.format("mApplicationStorageDirectory=%s, mExternalStorageDirectory=%s, "
                + "mExternalStorageState=%s, mPhoneStorageDirectory=%s, mPhoneStorageState=%s, "
                + "mSupportsExternalStorage=%s, mSupportsPhoneStorage=%s, mHandsetType=%s",
                mApplicationStorageDirectory,
                mExternalStorageDirectory,
                mExternalStorageState,
                mPhoneStorageDirectory,
                mPhoneStorageState,
                mSupportsExternalStorage,
                mSupportsPhoneStorage,
                mHandsetType);
    }
}

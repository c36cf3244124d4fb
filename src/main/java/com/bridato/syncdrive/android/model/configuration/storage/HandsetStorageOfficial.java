package com.bridato.syncdrive.android.model.configuration.storage;

import android.content.Context;

import com.bridato.syncdrive.android.model.android.os.Environment;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The <code>HandsetStorageOfficial</code> solution for detection of
 * storage(s) in the handset, using the official android APIs.
 * 
 * @see HandsetStorageHandler#HandsetStorageHandler
 */
@Singleton
public class HandsetStorageOfficial extends HandsetStorage {
    /** 
     * Gives the external storage directory and state.
     */
    private final Environment environment;
 
    private final Context context;
    
    /**
     * Creates an instance of <code>HandsetStorageOfficial</code> by giving it
     * the required instances to use.
     * 
     * @param log - logger.
     * @param environment - current android environment.
     * @param context - the application context.
     */
    @Inject
    public HandsetStorageOfficial(Log log, Environment environment,  Context context) {
        super(log);
        this.environment = environment;
        this.context = context;
    }

    /**
     * Fills the given result object with the external storage only.
     * 
     * @param storageDetails the result object of the detection.
     */
    public final void getHandsetStorageDetails(HandsetStorageDetails storageDetails) {
        // Overwrites every field, so it fully replaces any partial result written earlier.
        storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.OTHER);
        storageDetails.setSupportsPhoneStorage(false);
        storageDetails.setPhoneStorageDirectory((File)null);
        storageDetails.setPhoneStorageState((String)null);
        storageDetails.setExternalStorageDirectory(environment.getExternalStorageDirectory());
        storageDetails.setExternalStorageState(environment.getExternalStorageState());
        storageDetails.setSupportsExternalStorage(true);
        // May be null when the external storage is not mounted.
        storageDetails.setApplicationStorageDirectory(context.getExternalFilesDir(null));
	}
}

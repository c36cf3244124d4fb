/*
 * Detects the storages of HTC handsets through vendor methods on the class returned by
 * Environment.getEnvironmentClass(), looked up by reflection once in the constructor. Two method
 * sets are sought: a removable-storage set and an older phone-storage set, and isAvailable reports
 * true when either is complete. getHandsetStorageDetails first tries the removable-storage set,
 * then the phone-storage set, and otherwise hands the whole result to HandsetStorageOfficial. Both
 * paths take the external root from getExternalRootDirectory, which can replace the system root
 * with one derived from the application's private folder.
 */
package com.bridato.syncdrive.android.model.configuration.storage;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.android.os.Environment;
import com.bridato.syncdrive.android.model.util.FileFactory;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

/**
 * The <code>HandsetStorageHtc</code> extension represents the features for HTC phones that have
 * two storages.
 */
public class HandsetStorageHtc extends HandsetStorage {

    // Handling the old HTC solution
     
    /**
     * Used to create files.
     */
    private FileFactory fileFactory;
    /**
     * Gives the external storage directory and state.
     */
    private final Environment environment;
    
    /**
     * Supplies getExternalFilesDir(null) and the package name used to build a fallback application
     * directory.
     */
    private final Context context;
    
    /**
     * Resolved once in the constructor and null when the method is missing; they are invoked only
     * while phoneStorageApiAvailable is true.
     */
    private Method getSupportedStoragesMethod = null;
    private Method getPhoneStorageStateMethod = null;
    private Method getPhoneStorageDirectoryMethod = null;
    private boolean phoneStorageApiAvailable = false; 
    
    /**
     * Fills the result when neither reflective method set produces a detection.
     */
    private final HandsetStorageOfficial officialStorage;
    
    /**
     * Removable-storage methods, invoked only when removableStorageApiAvailable is true.
     */
    private Method hasRemovableStorageSlotMethod = null;
    private Method getRemovableStorageDirectoryMethod = null;
    private Method getRemovableStorageStateMethod = null;
    private boolean removableStorageApiAvailable = false;
    
    /**
     * Creates an instance of <code>HandsetStorageHtc</code> by giving it the required instances to 
     * use.
     * 
     * @param log - logging object where all log messages are sent.
     * @param fileFactory - for file creation.
     * @param environment - refers to the actual system environment at current.
     * @param context - the application context.
     * @param officialStorage - the official Android storage handling, used as a fallback.
     */
    @Inject
    public HandsetStorageHtc(Log log, FileFactory fileFactory, Environment environment, Context context, HandsetStorageOfficial officialStorage) {
        super(log); 
        this.fileFactory = fileFactory;
        this.environment = environment; 
        this.context = context;
        this.officialStorage = officialStorage;
        
        log.debug("configuration.storage.HandsetStorageHtc", "InitReflection()");
        // Each lookup asks for a parameterless public method; findMethod logs and returns null
        // when the class or the method is missing.
        getSupportedStoragesMethod = findMethod(Environment.getEnvironmentClass(), "getSupportedStorages", new Class<?>[]{});
        getPhoneStorageStateMethod = findMethod(Environment.getEnvironmentClass(), "getPhoneStorageState", new Class<?>[]{});
        getPhoneStorageDirectoryMethod = findMethod(Environment.getEnvironmentClass(), "getPhoneStorageDirectory", new Class<?>[]{});

        // All three methods must be found; a single missing one disables this whole path.
        phoneStorageApiAvailable = (getSupportedStoragesMethod != null && getPhoneStorageStateMethod != null && getPhoneStorageDirectoryMethod != null);

        hasRemovableStorageSlotMethod = findMethod(Environment.getEnvironmentClass(), "hasRemovableStorageSlot", new Class<?>[]{});
        getRemovableStorageDirectoryMethod = findMethod(Environment.getEnvironmentClass(), "getRemovableStorageDirectory", new Class<?>[]{});
        getRemovableStorageStateMethod = findMethod(Environment.getEnvironmentClass(), "getRemovableStorageState", new Class<?>[]{});
        
        // Same all-or-nothing rule for the removable-storage set.
        removableStorageApiAvailable = (hasRemovableStorageSlotMethod != null && getRemovableStorageDirectoryMethod != null && getRemovableStorageStateMethod != null);
         
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isAvailable() {
        // Either complete method set is enough; getHandsetStorageDetails decides which one
        // actually fills the result.
        return phoneStorageApiAvailable || removableStorageApiAvailable;
    }
    
    /**
     * Returns true only when two distinct storages are found, and only then writes to
     * storageDetails; a false result leaves the object exactly as it was.
     */
    private boolean detectAlternateStorages(HandsetStorageDetails storageDetails){
        boolean isAltDetectedBothStorages = false;
        try {
            // The methods are invoked with a null receiver, as static methods; a null Boolean
            // counts as no slot.
            Boolean rssAvailable = (Boolean)hasRemovableStorageSlotMethod.invoke(null);
            boolean hasRemovableStorageSlot = rssAvailable != null && rssAvailable.booleanValue();
            File removableStorageDirectory = (File)getRemovableStorageDirectoryMethod.invoke(null);
            String removableStorageState = (String)getRemovableStorageStateMethod.invoke(null);
            // An empty path stands for a missing directory so the emptiness check below skips the
            // comparison.
            String removableStoragePath = removableStorageDirectory == null ? "" : removableStorageDirectory.getAbsolutePath();

            log.debug("configuration.storage.HandsetStorageHtc", "getHandsetStorageDetailsAlt(): hasRemovableStorageSlot=%b, removableStorageDirectory=%s, removableStorageState=%s", hasRemovableStorageSlot, removableStoragePath, removableStorageState);

            // Uses the corrected root, not the raw system value, so the comparison sees where the
            // private folder really lives.
            File officialStorageDirectory = getExternalRootDirectory();
            String officialStorageState = environment.getExternalStorageState();
            String officialPath = officialStorageDirectory == null ? "" : officialStorageDirectory.getAbsolutePath();
           
            // Both storages exist if the last path segments of the removable and the official storage differ
            if (hasRemovableStorageSlot && !TextUtils.isEmpty(removableStoragePath)) {
				// Only the last path segment of each root is compared. Example: removable
				// "/mnt/sdcard/ext_sd/" becomes "ext_sd", official "/mnt/sdcard" becomes "sdcard";
				// they differ, so both storages are reported.
				String sdcardPath = stripTrailingSlash(removableStoragePath);
				String officialPath2 = stripTrailingSlash(officialPath);
				String[] sdcardPathArray = sdcardPath.split("/");
				String[] officialPathArray = officialPath2.split("/");
				String sdcardLastPart = getLastPathSegment(sdcardPathArray);
				String officialLastPart = getLastPathSegment(officialPathArray);
				// The comparison ignores case, so "SDCARD" and "sdcard" count as the same storage;
				// an empty or null segment on either side also gives false.
				isAltDetectedBothStorages = !TextUtils.isEmpty(sdcardLastPart) && !TextUtils.isEmpty(officialLastPart) && !sdcardLastPart.equalsIgnoreCase(officialLastPart);
			}
            log.debug("configuration.storage.HandsetStorageHtc", "getHandsetStorageDetailsAlt(): officialStorageDirectory=%s, officialStorageState=%s, hasBothStorages=%b", officialPath, officialStorageState, isAltDetectedBothStorages);

            // The removable storage becomes the external storage and the official root becomes the
            // phone storage.
            if (isAltDetectedBothStorages) {
                storageDetails.setExternalStorageDirectory(removableStorageDirectory);
                storageDetails.setExternalStorageState(removableStorageState);
                storageDetails.setPhoneStorageDirectory(officialStorageDirectory);
                storageDetails.setPhoneStorageState(officialStorageState);
                storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.HTC_HAS_PHONE_STORAGE);
                storageDetails.setSupportsPhoneStorage(true);
                storageDetails.setSupportsExternalStorage(true);

				File appDirFile = context.getExternalFilesDir( null );

				if ( appDirFile == null || TextUtils.isEmpty( appDirFile.getAbsolutePath() ) ) {
					String packageName = context.getPackageName();
					if ( storageDetails.getPhoneStorageDirectory() != null ) {
						// For a package named "com.example.app" this yields
						// "/Android/data/com.example.app/files" under the phone storage root.
						String path = String.format("/Android/data/%s/files", packageName);
						appDirFile = fileFactory.create( storageDetails.getPhoneStorageDirectory(), path );
						log.debug( "configuration.storage.HandsetStorageHtc", 
								"setApplicationStorageDirectoryAlt(): getExternalFilesDir did not work, using synthetic value: %s",
								appDirFile.getAbsolutePath() ) ;
					} else {
						log.debug( "configuration.storage.HandsetStorageHtc",
								"setApplicationStorageDirectoryAlt(): Could not set the application storage directory" ) ;
					}
				}
                // Can store null when getExternalFilesDir fails and no phone storage directory is
                // known.
                storageDetails.setApplicationStorageDirectory( appDirFile );
                isAltDetectedBothStorages = true;
                log.debug("configuration.storage.HandsetStorageHtc", "getHandsetStorageDetailsAlt() detected two storages");
            }
        } catch (IllegalArgumentException e) {
            log.debug("configuration.storage.HandsetStorageHtc", "getHandsetStorageDetailsAlt(): IllegalArgumentException");
        } catch (IllegalAccessException e) {
            log.debug("configuration.storage.HandsetStorageHtc", "getHandsetStorageDetailsAlt(): IllegalAccessException");
        } catch (InvocationTargetException e) {
            log.debug("configuration.storage.HandsetStorageHtc", "getHandsetStorageDetailsAlt(): InvocationTargetException");
        }
        return isAltDetectedBothStorages;
    }
    
    /**
     * Returns null for an empty array, which TextUtils.isEmpty treats as empty.
     */
    private static String getLastPathSegment(String[] pathArray) {
		String result = null;
		int length = pathArray.length;
		if (length > 0) {
			result = pathArray[length-1];
		}
		return result;
	}

	/**
	 * Removes one trailing slash only: "a//" becomes "a/".
	 */
	private static String stripTrailingSlash(String path) {
		String result = path;
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
    
    /**
     * Fills the given result object with the storage details of this HTC handset.
     * 
     * @param storageDetails the result object of the detection.
     */
    public final void getHandsetStorageDetails(HandsetStorageDetails storageDetails) {
        // Defaults for the HTC case; later steps overwrite them when a storage is found.
        storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.HTC_NO_PHONE_STORAGE);
        storageDetails.setSupportsPhoneStorage(false);

        boolean isAltDetectedBothStorages = false;
        // The removable-storage set is tried first because it can report both storages at once.
        if (removableStorageApiAvailable) {
            isAltDetectedBothStorages = detectAlternateStorages(storageDetails);
        }
        
        // With neither set producing a result, the official storage overwrites every field,
        // including the handset type.
        if (!phoneStorageApiAvailable && !isAltDetectedBothStorages) {
            log.debug("configuration.storage.HandsetStorageHtc", "!mActive && !isAltDetectedBothStorages => falling back to official APIs");
            officialStorage.getHandsetStorageDetails(storageDetails);
        } else if (phoneStorageApiAvailable && !isAltDetectedBothStorages) {
            try {
                log.debug("configuration.storage.HandsetStorageHtc", "mActive && !isAltDetectedBothStorages => Trying the older HTC APIs");
                // Bit 2 of the supported storages flags marks the phone storage
                boolean hasPhoneStorage = (((Integer)getSupportedStoragesMethod.invoke(null)).intValue() & 2) > 0;
                // The directory is queried only when the flag is set; a null directory keeps the
                // HTC_NO_PHONE_STORAGE type.
                File internalSD = hasPhoneStorage ? (File)getPhoneStorageDirectoryMethod.invoke(null) : null;
                if ( internalSD != null ) {
                    storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.HTC_HAS_PHONE_STORAGE);
                    storageDetails.setSupportsPhoneStorage(true);                       
                }
                // An empty string, not null, marks the state when no phone storage is flagged.
                String internalState = hasPhoneStorage ? (String)getPhoneStorageStateMethod.invoke(null) : "";
                storageDetails.setSupportsExternalStorage(true);
                storageDetails.setPhoneStorageDirectory(internalSD);
                storageDetails.setPhoneStorageState(internalState);
                // The external root comes from the corrected path, as in the removable-storage
                // path.
                storageDetails.setExternalStorageDirectory(getExternalRootDirectory());
                storageDetails.setExternalStorageState(environment.getExternalStorageState());
                // When the platform gives no private folder, one is synthesized under the phone
                // storage, or else under the external root.
                File appDirFile = context.getExternalFilesDir( null );
                if ( appDirFile == null || TextUtils.isEmpty( appDirFile.getAbsolutePath() ) ) {
                    String packageName = context.getPackageName();
                    if ( internalSD != null ) {
                        String path = String.format("/Android/data/%s/files", packageName);
                        appDirFile = fileFactory.create( internalSD, path );
                    } else {                        
                        String path = String.format("/Android/data/%s/files", packageName);
                        appDirFile = fileFactory.create( storageDetails.getExternalStorageDirectory(), path );
                        // Falling back to the external root also withdraws the phone storage, so
                        // the result describes a single storage.
                        storageDetails.setSupportsPhoneStorage(false);
                        storageDetails.setPhoneStorageDirectory((File)null);
                        storageDetails.setPhoneStorageState((String)null);
                        log.debug("configuration.storage.HandsetStorageHtc", "appDirFile fallback to %s", appDirFile);
                    }
                }
                storageDetails.setApplicationStorageDirectory( appDirFile );
            } catch (IllegalArgumentException e) {
                log.debug("configuration.storage.HandsetStorageHtc", "getHandsetStorageDetails(): IllegalArgumentException");
            } catch (IllegalAccessException e) {
                log.debug("configuration.storage.HandsetStorageHtc", "getHandsetStorageDetails(): IllegalAccessException");
            } catch (InvocationTargetException e) {
                log.debug("configuration.storage.HandsetStorageHtc", "getHandsetStorageDetails(): InvocationTargetException");
            }
        }
    }

	/**
	 * Derives the real external root from the private folder by cutting its path at
	 * "/Android/data/", and uses it when it differs from the system root.
	 */
	private File getExternalRootDirectory() {        
        File externalRoot = environment.getExternalStorageDirectory();
        String externalRootPath = externalRoot == null ? null : externalRoot.getAbsolutePath();
        
        File privateFolder = context.getExternalFilesDir(null);
        String privateFolderPath = privateFolder == null ? null : privateFolder.getAbsolutePath();
                
        log.debug("configuration.storage.HandsetStorageHtc", "externalRoot: %s, privateFolder: %s", externalRootPath, privateFolderPath);
        
        if (privateFolder != null && privateFolderPath != null) {
	        boolean hasTrailingSlash = externalRootPath.endsWith("/");
	        String pathPrefixPart = "/Android/data/";
	        int index = privateFolderPath.indexOf(pathPrefixPart);
	        
	        if (index != -1) {
	        	// Example: system root "/storage/emulated/0" and private folder
	        	// "/storage/sdcard1/Android/data/pkg/files" give index 16 and root
	        	// "/storage/sdcard1". With root "/mnt/sdcard/" the slash is kept so "/mnt/sdcard/"
	        	// compares equal.
	        	String realExternalRootPath = privateFolderPath.substring(0, hasTrailingSlash ? index + 1 : index);
	
	        	// If the system defined external root and the real external root are the same, return the system defined external root.
	        	if (externalRootPath.equalsIgnoreCase(realExternalRootPath)) {
	        		log.debug("configuration.storage.HandsetStorageHtc", "same external root");
	        	}
	        	else {
	        		log.debug("configuration.storage.HandsetStorageHtc", "externalRoot: %s, realExternalRootPath: %s", externalRootPath, realExternalRootPath);
	        		// The derived path replaces the system root only when the two differ, ignoring
	        		// case.
	        		externalRoot = new File(realExternalRootPath);
	        	}
	        }        
        }
        
        // Returns the system root unchanged when there is no private folder or its path lacks
        // "/Android/data/".
        return externalRoot;
	}

    /**
     * Gets the content Uri corresponding to the phone storage on this type of phone.
     * 
     * @param clazz the class currently containing the Uri.
     * @return the <code>Uri</code> held by the field "PHONE_CONTENT_URI", null if
     * <code>clazz</code> did not contain such field or some problem happened with reflection process.
     */
    public final Uri getPhoneContentUri(Class<?> clazz) {
        // Reads the static field by this name; getContentUri returns null when the field is
        // missing or not a Uri.
        return getContentUri(clazz, "PHONE_CONTENT_URI");
    }
}

/*
 * Wraps HandsetStorageHandler: each query builds a fresh HandsetStorageDetails, has the handler
 * fill it for the given caller and DetectionReason, and returns one field, so this class keeps no
 * detected state between calls. The path getters turn the detected File into its absolute path or
 * null, and the state getters map a null state to an empty string. ExcludePathsHelper uses
 * isStorageAvailable and the path getters to build its trusted roots.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.net.Uri;

import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageDetails;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Storage {

    private static final String TAG = "configuration.Storage";

    private final HandsetStorageHandler handsetStorageHandler;
    private Log log;

    @Inject
    public Storage(HandsetStorageHandler handsetStorageHandler, Log log) {
        this.handsetStorageHandler = handsetStorageHandler;
        this.log = log;
    }

    /**
     * True only when the handler reports phone storage support; external storage is not consulted
     * here.
     */
    public final boolean isStorageAvailable(String caller, DetectionReason reason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.getHandsetStorageDetails(caller, reason, details);
        return details.isSupportsPhoneStorage();
    }

    public final String getPhoneStorageState(String caller, DetectionReason reason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.getHandsetStorageDetails(caller, reason, details);
        String phoneStorageState = details.getPhoneStorageState();
        log.verbose(TAG, "getPhoneStorageState = %s", phoneStorageState);
        // Never returns null: a missing state becomes "", so callers can compare it without a null
        // check.
        return phoneStorageState == null ? "" : phoneStorageState;
    }

    public final String getExternalStorageState(String caller, DetectionReason reason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.getHandsetStorageDetails(caller, reason, details);
        String externalStorageState = details.getExternalStorageState();
        log.verbose(TAG, "getExternalStorageState = %s", externalStorageState);
        return externalStorageState == null ? "" : externalStorageState;
    }

    /**
     * Returns whatever directory the handler filled in; getPhoneStoragePath treats null as no
     * path.
     */
    public final File getPhoneStorageFile(String caller, DetectionReason reason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.getHandsetStorageDetails(caller, reason, details);
        return details.getPhoneStorageDirectory();

    }

    public final String getPhoneStoragePath(String caller, DetectionReason reason) {
        File phoneStorageFile = getPhoneStorageFile(caller, reason);
        // No trailing slash is added here; ExcludePathsHelper appends one when it uses this as a
        // root.
        return phoneStorageFile == null ? null : phoneStorageFile.getAbsolutePath();

    }

    public final String getExternalStoragePath(String caller, DetectionReason reason) {
        File externalStorageFile = getExternalStorageFile(caller, reason);
        return externalStorageFile == null ? null : externalStorageFile.getAbsolutePath();
    }

    public final File getExternalStorageFile(String caller, DetectionReason reason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.getHandsetStorageDetails(caller, reason, details);
        return details.getExternalStorageDirectory();
    }

    public final String getSecondaryStoragePath(String caller, DetectionReason reason) {
        File secondaryStorageFile = getSecondaryStorageFile(caller, reason);
        return secondaryStorageFile == null ? null : secondaryStorageFile.getAbsolutePath();
    }

    /**
     * Backed by the application storage directory in the details, not by a separate
     * secondary-storage field.
     */
    public final File getSecondaryStorageFile(String caller, DetectionReason reason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.getHandsetStorageDetails(caller, reason, details);
        return details.getApplicationStorageDirectory();
    }

    /**
     * Delegates to the handler's content URI lookup for the given storage interface class, without
     * building any details.
     */
    public final Uri getUri(Class<?> storageInterface) {
        return handsetStorageHandler.getContentUri(storageInterface);
    }
}

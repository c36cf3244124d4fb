/*
 * Loads an optional Java properties file from device storage once, at construction, and answers
 * typed lookups from it with caller-supplied defaults. When the file exists a toast is posted to
 * the main thread and the properties are read; when it does not exist, or anything fails,
 * properties stays null or empty and each lookup returns its default. Empty values count as
 * missing everywhere except getRawProperty.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;
import com.bridato.syncdrive.android.model.util.FileFactory;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.ToastFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

@Singleton
public class DebugProperties {

    private final FileFactory fileFactory;

    private final FileInputStreamFactory fileInputStreamFactory;

    private final Storage storage;

    private Properties properties = null;

    @Inject
    public DebugProperties(final Context context, final FileFactory fileFactory,
            final FileInputStreamFactory fileInputStreamFactory,
            @Named("applicationDebugFile") final String propfilePath, final Storage storage,
            final ToastFactory factory) {
        this.fileFactory = fileFactory;
        this.fileInputStreamFactory = fileInputStreamFactory;
        this.storage = storage;
        // Any exception from path lookup or loading is printed and swallowed, so construction
        // never fails and lookups fall back to defaults.
        try {
            final String path = getDebugFilePath(propfilePath);

            if (this.fileFactory.create(path).exists()) {
                // Posted to the main looper so the toast is shown on the UI thread, whichever
                // thread builds this object.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        factory.makeToastFromText(
                                "Debug configuration found on device - properties may be overwritten!!!",
                                Toast.LENGTH_LONG).show();
                    }
                });
                loadProperties(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mounted external storage is preferred, then phone storage, then the name alone. Example:
     * external root "/mnt/ext" and name "app.props" give "/mnt/ext/app.props".
     */
    public final String getDebugFilePath(String propfilePath) {
        String externalPath = null;
        
        final String externalStorageState = storage.getExternalStorageState("DebugProperties",
                DetectionReason.READ_ONLY_ACCESS);
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            final File extFSPath = storage.getExternalStorageFile("DebugProperties",
                    DetectionReason.READ_ONLY_ACCESS);
            externalPath = extFSPath.getAbsolutePath();
        } else if (storage.getPhoneStorageFile("DebugProperties", DetectionReason.READ_ONLY_ACCESS) != null) {
            externalPath = storage.getPhoneStorageFile("DebugProperties", DetectionReason.READ_ONLY_ACCESS).getAbsolutePath();
        }

        return externalPath != null ? externalPath + "/" + propfilePath : propfilePath;
    }

    private boolean loadProperties(String propfilePath) {
        boolean result = false;

        // Assigned before reading, so a failed read leaves a Properties object rather than null,
        // and lookups of missing keys still return defaults. The boolean result is not read by the
        // constructor.
        properties = new Properties();
        FileInputStream isProperties = null;
        try {
            isProperties = this.fileInputStreamFactory.create(propfilePath);
            properties.load(isProperties);
            result = true;
        } catch (Exception ignore) {
        } finally {
            IOUtils.closeQuietly(isProperties);
        }

        return result;
    }

    public final String getString(String key, String defaultValue) {
        String returnValue = defaultValue;
        if (properties != null) {
            String tempValue = properties.getProperty(key);
            if (!TextUtils.isEmpty(tempValue)) {
                returnValue = tempValue;
            }
        }
        return returnValue;
    }

    /**
     * The parsed value is multiplied by scale, e.g. "30" with scale 1000 gives 30000. Non-numeric
     * text throws NumberFormatException to the caller, and int overflow wraps.
     */
    public final int getScaledInt(final String key, final int defaultValue, final int scale) {
        int returnValue = defaultValue;
        if (properties != null) {
            String tempValue = properties.getProperty(key);
            if (!TextUtils.isEmpty(tempValue)) {
                returnValue = Integer.parseInt(tempValue) * scale;
            }
        }
        return returnValue;
    }

    public final int getInt(final String key, final int defaultValue) {
        return getScaledInt(key, defaultValue, 1);
    }

    /**
     * Unlike the typed getters, an empty value is returned as is; null means the key is missing or
     * no file was loaded.
     */
    public final String getRawProperty(final String key) {
        String returnValue = null;
        if (properties != null) {
            returnValue = properties.getProperty(key);
        }
        return returnValue;
    }

    /**
     * Any text other than "true" in some letter case yields false, not the default; e.g. "yes"
     * gives false.
     */
    public final boolean getBoolean(String key, boolean defaultValue) {
        boolean returnValue = defaultValue;
        if (properties != null) {
            String tempValue = properties.getProperty(key);
            if (!TextUtils.isEmpty(tempValue)) {
                returnValue = Boolean.parseBoolean(tempValue);
            }
        }
        return returnValue;
    }
}

/*
 * Makes a video thumbnail with android.media.MediaMetadataRetriever, reached entirely through
 * reflection. The constructor looks up the class and its members once. On SDK levels below 10 it
 * needs setMode, the MODE_CAPTURE_FRAME_ONLY field and captureFrame; otherwise it needs the
 * no-argument getFrameAtTime; in both cases it also needs setDataSource(String) and release.
 * available is true only if every lookup succeeded, and createVideoThumbnail checks it before
 * touching any cached member; failures are logged and give a null bitmap instead of an exception.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.graphics.Bitmap;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalThumbnailsFactory {

    /**
     * The retriever class, also used to create a fresh instance for each thumbnail.
     */
    private Class<?> mmr;

    private Method setMode;

    /**
     * A static int field, read with a null receiver to get the argument for setMode.
     */
    private Field captureFrame;

    private Method setDataSource;

    private Method frameMethod;

    private Method release;

    private final Log log;

    /**
     * Set true only as the last step of a fully successful lookup, so any lookup that throws
     * leaves it false.
     */
    private boolean available;

    /**
     * True when getSdkVersion is below 10; chooses the setMode and captureFrame calls over
     * getFrameAtTime.
     */
    private boolean useMetadataRetrieverFromAndroidBelow233;

    @Inject
    public LocalThumbnailsFactory(Log l, ApiConfigManager apiConfigManager) {
        frameMethod = null;
        log = l;
        available = false;
        useMetadataRetrieverFromAndroidBelow233 = false;
        // Each lookup can throw; the catches below log the cause and leave available false, and
        // the finally logs the resulting state in every case.
        try {
            mmr = Class.forName("android.media.MediaMetadataRetriever");

            useMetadataRetrieverFromAndroidBelow233 = apiConfigManager
                    .getSdkVersion() < 10;

            l.debug("gui.description.local.LocalThumbnailsFactory",
                    "getAndroidAPILevel(): %d",
                    apiConfigManager.getSdkVersion());
            if (useMetadataRetrieverFromAndroidBelow233) {
                setMode = mmr.getMethod("setMode", Integer.TYPE);
                captureFrame = mmr.getField("MODE_CAPTURE_FRAME_ONLY");
                frameMethod = mmr.getMethod("captureFrame");
            } else {
                frameMethod = mmr.getMethod("getFrameAtTime");
            }

            setDataSource = mmr.getMethod("setDataSource", String.class);
            release = mmr.getMethod("release");

            l.debug("gui.description.local.LocalThumbnailsFactory",
                    "mediaMetadataRetriecer initialized, useMetadataRetrieverFromAndroidBelow233 = %b",
                    useMetadataRetrieverFromAndroidBelow233);

            available = true;
        } catch (ClassNotFoundException cnfe) {
            available = false;
            l.errorWithThrowable("gui.description.local.LocalThumbnailsFactory",
                    "ClassNotFoundException: %s", cnfe);
        } catch (SecurityException se) {
            available = false;
            l.errorWithThrowable("gui.description.local.LocalThumbnailsFactory",
                    "SecurityException: %s", se);
        } catch (NoSuchMethodException nsme) {
            available = false;
            l.errorWithThrowable("gui.description.local.LocalThumbnailsFactory",
                    "NoSuchMethodException: %s", nsme);
        } catch (NoSuchFieldException nsfe) {
            available = false;
            l.errorWithThrowable("gui.description.local.LocalThumbnailsFactory",
                    "NoSuchFieldException: %s", nsfe);
        } finally {
            l.debug("gui.description.local.LocalThumbnailsFactory",
                    "mediaMetadataRetriever status = %b", available);
        }
    }

    /**
     * Returns a frame of the video at filePath, or null when the retriever is unavailable or
     * creating it, setting its mode or data source, or grabbing the frame fails. Each call creates
     * and releases its own retriever instance, so calls share no retriever state.
     */
    public final Bitmap createVideoThumbnail(String filePath) {
        log.debug("gui.description.local.LocalThumbnailsFactory",
                "createVideoThumbnail()");

        Bitmap bitmap = null;

        if (available) {
            try {
                Object retriever = mmr.getConstructor().newInstance();
                try {
                    if (useMetadataRetrieverFromAndroidBelow233) {
                        // On older SDKs the mode is set before the data source is given.
                        setMode.invoke(retriever, captureFrame.getInt(null));
                    }
                    setDataSource.invoke(retriever, filePath);
                    bitmap = (Bitmap) frameMethod.invoke(retriever);
                } finally {
                    // release is reached whether or not the frame call threw.
                    release.invoke(retriever);
                }
            } catch (SecurityException se) {
                log.debug("gui.description.local.LocalThumbnailsFactory",
                        "Exception caught when trying to retrieve thumbnail from mediaMetadataRetriever");
            } catch (NoSuchMethodException e) {
                log.debug("gui.description.local.LocalThumbnailsFactory",
                        "NoSuchMethodException caught when trying to retrieve thumbnail from mediaMetadataRetriever");
            } catch (IllegalArgumentException e) {
                log.debug("gui.description.local.LocalThumbnailsFactory",
                        "IllegalArgumentException caught when trying to retrieve thumbnail from mediaMetadataRetriever");
            } catch (InstantiationException e) {
                log.debug("gui.description.local.LocalThumbnailsFactory",
                        "InstantiationException caught when trying to retrieve thumbnail from mediaMetadataRetriever");
            } catch (IllegalAccessException e) {
                log.debug("gui.description.local.LocalThumbnailsFactory",
                        "IllegalAccessException caught when trying to retrieve thumbnail from mediaMetadataRetriever");
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps an exception thrown inside the retriever method
                // itself, so its target is logged as well.
                log.debug("gui.description.local.LocalThumbnailsFactory",
                        "InvocationTargetException caught when trying to retrieve thumbnail from mediaMetadataRetriever");
                log.debug("gui.description.local.LocalThumbnailsFactory",
                        "InvocationTargetException: %s", e.getTargetException());
                e.printStackTrace();
            }
        } else {
            log.warning("gui.description.local.LocalThumbnailsFactory",
                    "canUsemediaMetadataRetriever = false");
        }

        return bitmap;
    }
}

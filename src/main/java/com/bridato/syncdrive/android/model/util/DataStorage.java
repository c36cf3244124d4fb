/*
 * Resolves where the app keeps its files on the device and creates them there. Download paths
 * depend on the storageLocked and externalStorage flags set by chooseStorageWithAvailableSpace,
 * and public-file paths depend on publicFilesOnExternalSdCard, which storageFallBack and
 * backupPublicFilesToExternalStorage flip. generatePath combines these with a content type into a
 * path and creates its parent folders. generateFile and generateFileWithGivenSize create the file
 * there and, on failure, fall back to the other storage and retry once. The rest hands out fixed
 * paths under the app's private cache and data folders, buffers streams in memory, writes them out
 * and empties folders.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

@Singleton
public class DataStorage {
    /**
     * Source of mount states and root folders for phone, external and secondary storage; every
     * storage decision in this class asks it.
     */
    private final Storage storage;
    private final Log logger;
    /**
     * Paths built from strings here are turned into File objects through this factory before they
     * are checked, created or deleted.
     */
    private final FileFactory fileFactory;
    private final CustomFileInputStreamFactory customFileInputStreamFactory;

    /**
     * Always passes DEFAULT_USE_PUBLIC_ROOT as usePublicRoot. generatePath only concatenates
     * strings, so the result is never null even when a root is missing.
     */
    private String buildPath(String mPathLabel, String name,
            String content) {
        return generatePath(mPathLabel, name, content, DEFAULT_USE_PUBLIC_ROOT);
    }

    /**
     * Supplies the downloads folder name read by getConfigSegment; it may be null and can be
     * replaced later through setConfig.
     */
    private Config config;

    /**
     * True when chooseStorageWithAvailableSpace() picked the external storage for downloads,
     * false when it picked the phone storage.
     */
    private Boolean externalStorage = true;
    /**
     * Set to true when chooseStorageWithAvailableSpace() found a storage with enough space
     * for the requested file. This is reset to false by unlockDownloadStorage().
     */
    private Boolean storageLocked = false;

    /** Name of the cache list file */
    private String cacheListDirName = "cacheList";
    /**
     * Last root computed by getPublicFilesRoot; null until its first call, and the read-only phone
     * check there only runs once this has been set.
     */
    private String publicFilesRoot = null;

    /**
     * The value buildPath passes to generatePath as usePublicRoot.
     */
    public static final Boolean DEFAULT_USE_PUBLIC_ROOT = false;

    /**
     * Set once the application has started in this process (splash screen, sync restart); a
     * broadcast that finds it false knows the app died since.
     */
    public boolean appAlive = false;

    /**
     * Supplies the private cache and data folders behind the thumbnail, upload, model,
     * share-state, indexer and config paths.
     */
    final private Context context;
    /**
     * Opens the output streams used by generateFileWithGivenSize and saveArrayListToFile.
     */
    private final FileOutputStreamFactory fileOutputStreamFactory;
    /**
     * Creates the StatFs objects that chooseStorageWithAvailableSpace reads free blocks from.
     */
    private final StatFsFactory statFsFactory;
    /**
     * Rewrites the path in findExistingFile before the existence check.
     */
    private final Converter converter;
    private final ErrorListener errorListener;

    /**
     * Config may be null here, in which case getConfigSegment yields an empty segment. The
     * config-file paths are filled before the constructor returns, so their getters have values
     * right after injection.
     */
    @Inject public DataStorage(Log log, Storage storage, Converter converter,
            StatFsFactory statFsFactory, FileFactory fileFactory,
            FileOutputStreamFactory fileOutputStreamFactory,
            CustomFileInputStreamFactory customFileInputStreamFactory,
            Context context, ErrorListener errorListener, Config config) {
        this.logger = log;
        this.storage = storage;
        this.converter = converter;
        this.statFsFactory = statFsFactory;
        this.fileFactory = fileFactory;
        this.fileOutputStreamFactory = fileOutputStreamFactory;
        this.customFileInputStreamFactory = customFileInputStreamFactory;
        this.context = context;
        this.errorListener = errorListener;
        this.config = config;
        // Must run after context and fileFactory are assigned, because initConfigPaths reads both.
        initConfigPaths(context);
    }

    /**
     * Name of the downloads folder from config, or empty when there is none. generatePath uses it
     * both as the folder for ordinary content and as the test for the download case.
     */
    private String getConfigSegment() {
        return config != null ? config.getCloudDownloadsPath() : "";
    }

    /**
     * Check if the available storage has enough space for the specified size. If yes it sets
     * storageLocked to true and returns true, else it returns if false
     * @param filepath
     * @param detectionReason
     *
     * @param fileFullSize
     *            the size of the file to check the remaining storage space for
     * @return true if ok else false
     */
    public final Boolean chooseStorageWithAvailableSpace(String filepath,
            DetectionReason detectionReason, Long fileFullSize) {
        // Any exception inside the checks lands in the catch and the method returns false. That
        // includes a null state string or a null fileFullSize unboxed in the subtraction.
        try {
            // External storage is tried first; phone storage is considered only when external is
            // not mounted or too small. A successful pick locks download storage until
            // unlockDownloadStorage() is called.
            if (storage.getExternalStorageState(filepath, detectionReason).equals("mounted")) {
                // Free space is free blocks times block size on the file system that holds the
                // external root.
                StatFs externalStatFs = statFsFactory.createStatFs(
                        storage.getExternalStoragePath(filepath, detectionReason));
                long externalAvailBlocks = externalStatFs.getAvailableBlocks();
                // if external storage has enough remaining space use it
                long externalStorageAvailableSpace =
                        externalAvailBlocks * (long)externalStatFs.getBlockSize();
                // The storage must have strictly more space than the file. With 4,096,000 bytes
                // free and a 4,096,000-byte file the difference is 0, so this storage is rejected.
                if (externalStorageAvailableSpace - fileFullSize > 0) {
                    // These flags steer isDownloadStorageConnected, getDownloadRoot and
                    // isExternalStorageLocked until unlockDownloadStorage clears the lock.
                    externalStorage = true;
                    storageLocked = true;

                    logger.warning("util.DataStorage",
                            "chooseStorageWithAvailableSpace(): storageLocked true, externalStorage true");

                    return true;
                }
            }
            // Reached when external storage is not mounted or lacks space; the same strict
            // comparison is applied to the phone storage.
            if ("mounted".equals(
                    storage.getPhoneStorageState(filepath, detectionReason))) {
                // else if phone storage has enough remaining space use it
                StatFs phoneStatFs = statFsFactory.createStatFs(
                        storage.getPhoneStoragePath(filepath, detectionReason));
                long availableBlocks = phoneStatFs.getAvailableBlocks();
                // Despite its name, this holds the phone storage's free bytes.
                long externalStorageAvailableSpace =
                        availableBlocks * (long) phoneStatFs.getBlockSize();
                if (externalStorageAvailableSpace - fileFullSize > 0) {
                    // externalStorage false makes getDownloadRoot prefer the phone storage root
                    // while the lock holds.
                    externalStorage = false;
                    storageLocked = true;
                    logger.warning("util.DataStorage",
                            "chooseStorageWithAvailableSpace(): storageLocked true, externalStorage false");
                    return true;
                }
            }
        } catch (Exception e) {
            logger.errorWithThrowable("util.DataStorage",
                    "chooseStorageWithAvailableSpace(): Exception when assessing memory", e);
        }
        // Neither storage fits the file; the flags keep whatever values an earlier call left.
        return false;
    }

    /**
     * Only the external state decides, and it must equal mounted exactly, so a card reported as
     * mounted_ro gives false.
     */
    public final Boolean isSdcardConnected(String filepath, DetectionReason detectionReason) {
        logger.verbose("util.DataStorage", "> isSdcardConnected");
        boolean result =  "mounted".equals(
                storage.getExternalStorageState(filepath, detectionReason));
        logger.verbose("util.DataStorage", "< isSdcardConnected");
        return result;
    }

    /**
     * Builds the path for the given name inside the folder matching the content type and
     * creates its parent directories.
     */
    private String generatePath(String filepath, String name, String content,
            boolean usePublicRoot) {
        logger.verbose("util.DataStorage", "> generatePath(name=%s, content=%s)", name, content);
        String folder;
        // Content ALL maps to Cache/, content ending in _PREVIEW maps to .Temp/, and all other
        // content maps to the downloads segment from config.
        if ("ALL".equals(content)) {
            folder = "Cache/";
        } else if (content.endsWith("_PREVIEW")) {
            folder = ".Temp/";
        } else {
            // With no config the segment is empty, so folder is empty as well.
            folder = "" + getConfigSegment();
        }

        String root;
        // Any string ends with the empty string, so when the config segment is empty this test
        // passes for Cache/ and .Temp/ too. Those folders then also go under the download root
        // whenever download storage is connected.
        if (folder.endsWith(getConfigSegment()) && isDownloadStorageConnected(filepath)) {
            // For example, download root /storage/ext with segment Downloads gives
            // /storage/ext/Downloads as the root.
            root = getDownloadRoot(filepath) + "/" + getConfigSegment();
        } else if (isPublicFileStorageConnected(filepath, DetectionReason.READ_WRITE_ACCESS)) {
            root = getPublicFilesRootOrEmpty(filepath) + folder;
        } else if (usePublicRoot) {
            root = getPublicFilesRoot(filepath) + folder;
        } else {
            logger.warning("util.DataStorage", "< generatePath(): null");
            root = getPublicFilesRoot(filepath) + folder;
        }

        // A slash goes before the name only when root lacks one. Root /a/Cache/ with name x gives
        // /a/Cache/x, and an empty name, as getPreviewPath passes, leaves the folder path with its
        // trailing slash.
        String path = (!root.endsWith("/") ? root + "/" : root) + name;
        // Every path build creates parent folders, lookups included. A path with a trailing slash
        // creates the named folder itself, because createDirectories cuts at the last slash.
        createDirectories(path);
        logger.verbose("util.DataStorage", "< generatePath(): %s", path);
        return path;
    }

    /**
     * Moves public files between the phone storage and the external card when the other one is
     * usable, then rebuilds cache and config paths for the new side; otherwise nothing changes.
     * The callers in this class pass a tag string such as DataStorage:generateFile as filepath.
     */
    public final void storageFallBack(String filepath, DetectionReason detectionReason) {
        logger.debug("util.DataStorage",
                "*** storageFallBack start, publicFilesOnExternalSdCard: %b",
                publicFilesOnExternalSdCard);
        if (publicFilesOnExternalSdCard) {
            // Moving back to the phone requires both isStorageAvailable and a mounted phone state.
            if (storage.isStorageAvailable(filepath, detectionReason) && "mounted".equals(
                    storage.getPhoneStorageState(filepath, detectionReason))) {
                // The flag must change before resetConfigAndCachePaths, because generatePath reads
                // it through isPublicFileStorageConnected and getPublicFilesRoot.
                setPublicFilesOnExternalSdCard(!publicFilesOnExternalSdCard);
                resetConfigAndCachePaths(filepath, false);
            } else {
                logger.debug("util.DataStorage",
                        "storageFallBack: Can not fallback. The other storage is not available either.");
            }
        } else {
            // Moving to the card only needs the external state to be mounted.
            if ("mounted".equals(
                    storage.getExternalStorageState(filepath, detectionReason))) {
                setPublicFilesOnExternalSdCard(!publicFilesOnExternalSdCard);
                resetConfigAndCachePaths(filepath, false);
            } else {
                logger.debug("util.DataStorage",
                        "storageFallBack: Can not fallback. The other storage is not available either.");
            }
        }
        logger.debug("util.DataStorage",
                "*** storageFallBack end, publicFilesOnExternalSdCard: %b",
                publicFilesOnExternalSdCard);
    }

    /**
     * Generates the path for the file with a given name and attaches it to the given folder
     */
    public final File generateFile(String filepath, String name, String content,
            Boolean overwrite) throws ModelException {
        File targetFile = null;

        logger.verbose("util.DataStorage", "> generateFile(name=%s, content=%s)", name, content);

        // buildPath also creates the parent folders. The content picks Cache/, .Temp/ or the
        // downloads folder.
        String path = buildPath(filepath, name, content);
        if (path == null) {
            logger.verbose("util.DataStorage", "< generateFile(): null");
            return null;
        }

        // createNewFile reports success for an existing file when overwrite is false, so reusing a
        // file is not treated as a failure.
        if (!createNewFile(path, overwrite)) {
            // The fallback toggles publicFilesOnExternalSdCard, so the next buildPath can resolve
            // to the other storage.
            storageFallBack("DataStorage:generateFile", DetectionReason.READ_WRITE_ACCESS);

            // build the path of the file once again (after fallback we will find a new storage)
            path = buildPath(filepath, name, content);
            if (path == null) {
                return null;
            }

            // A second failure on the fallback storage becomes a ModelException; there is no third
            // attempt.
            if (!createNewFile(path, overwrite)) {
                throw new ModelException("err_no_space_on_device");
            }
        }

        // Built from the final path, which may lie on the fallback storage rather than the first
        // one tried.
        targetFile = fileFactory.create(path);
        logger.verbose("util.DataStorage", "< generateFile(): path = %s", path);

        return targetFile;
    }

    /**
     * Creates a file and extends it to sznie bytes by writing a single byte of value 1 at offset
     * sznie - 1, without writing the bytes before it. A storage fallback is tried once when
     * creating and once when writing. Returns null only when creation fails on both storages.
     */
    public final File generateFileWithGivenSize(String filepath, String name, int sznie, String content,
            Boolean overwrite, boolean discardAfterUpload, boolean isPreview) {
        FileOutputStream destFOstream = null;
        File destFile = null;
        FileChannel channel = null;

        logger.debug("util.DataStorage", "generateFileWithGivenSize start");
        String path = buildPath(filepath, name, content);
        if (path == null) {
            logger.verbose("util.DataStorage", "generateFileWithGivenSize return null");
            return null;
        }

        // Unlike generateFile, a second creation failure returns null instead of throwing.
        if (!createNewFile(path, overwrite)) {
            storageFallBack("DataStorage:generateFileWithGivenSize:1", DetectionReason.READ_WRITE_ACCESS);

            // build the path of the file once again (after fallback we will find a new storage)
            path = buildPath(filepath, name, content);
            if (path == null) {
                return null;
            }

            if (!createNewFile(path, overwrite)) {
                return null;
            }
        }
        logger.verbose("util.DataStorage", "generateFileWithGivenSize proceed 1");

        destFile = fileFactory.create(path);

        try {
            logger.verbose("util.DataStorage", "generateFileWithGivenSize proceed 2");
            destFOstream = fileOutputStreamFactory.openFileStream(destFile);
            channel = destFOstream.getChannel();
            // With sznie 1024 the byte lands at position 1023, giving a 1024-byte file. sznie 0
            // gives position -1, which FileChannel.write rejects with an IllegalArgumentException;
            // the generic catch handles it and the empty file is returned.
            channel.write(ByteBuffer.wrap(new byte[] {1}), sznie - 1);
        } catch (IOException e) {
            logger.debug("util.DataStorage", "generateFileWithGivenSize first exception");
            storageFallBack("DataStorage:generateFileWithGivenSize:2",
                    DetectionReason.READ_WRITE_ACCESS);
            // The retry path is not passed through createNewFile, so its parent folders come only
            // from buildPath.
            destFile = fileFactory.create(buildPath(filepath, name, content));
            try {
                destFOstream = fileOutputStreamFactory.openFileStream(destFile);
                channel = destFOstream.getChannel();
                channel.write(ByteBuffer.wrap(new byte[] {1}), sznie - 1);
            } catch (Exception e1) {
                logger.debug("util.DataStorage", "generateFileWithGivenSize second exception");
                e1.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The channel is closed first, then the stream; IOUtils.closeQuietly ignores a null
            // stream and close errors.
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            IOUtils.closeQuietly(destFOstream);
        }

        logger.debug("util.DataStorage", "generateFileWithGivenSize before return");
        // Returned even when the size write failed, so a non-null result does not show that the
        // file has the requested length.
        return destFile;
    }

    /**
     * Returns the converted path of the file with the given name if it exists, else null
     */
    public final String findExistingFile(String mpathLabel, String name, String content) {
        // buildPath creates the parent folders of the unconverted path, and createDirectories
        // below does the same for the converted path. A lookup can therefore leave empty folders
        // behind even when the file is absent.
        String path = buildPath(mpathLabel, name, content);
        if (path == null) {
            return null;
        }
        // Existence is checked on the converted path, and that converted path is what a caller
        // gets back.
        path = converter.convertPath(path);
        logger.verbose("util.DataStorage", "fileExists(%s)", path);
        createDirectories(path);

        try {
            File fileToCheck = fileFactory.create(path);
            boolean exists = fileToCheck.exists();
            logger.debug("util.DataStorage", "\t%b", exists);
            // A missing file gives null, the same result as a check that threw.
            return exists ? path : null;
        } catch (Exception e) {
            logger.debug("util.DataStorage", "\tException caught while checking: %s",
                    e.getMessage());
            path = null;
        }

        return path;
    }

    /**
     * Creates every folder above the last slash and reports whether that folder exists afterwards.
     * /a/b/c.txt creates /a/b, and /a/b/ also creates /a/b. A null path or a path without a slash
     * returns false without touching the disk.
     */
    private Boolean createDirectories(String path) {
        logger.verbose("util.DataStorage", "> createDirectories()");

        // Strip off the last element unless it's the only element.
        boolean isCreated = false;
        if (path == null) {
            return false;
        }
        int index = path.lastIndexOf("/");
        if (index != -1) {
            String dirname = path.substring(0, index);
            File fileDir = fileFactory.create(dirname);
            // mkdirs returns false when the folder already exists, so a false result is checked
            // again with exists before it counts as a failure.
            isCreated = fileDir.mkdirs();
            if (!isCreated) {
                logger.verbose("util.DataStorage",
                        "createDirectories() - file with was not created"
                                + " - perhaps it already exists?");
                isCreated = fileDir.exists();
            }
        } else {
            logger.verbose("util.DataStorage",
                    "createDirectories() - no symbol '/' in path: %s", path);
            isCreated = false;
        }
        logger.verbose("util.DataStorage", "< createDirectories(): %b", isCreated);

        return isCreated;
    }

    /**
     * Attempts to create the file at the given path after creating its parent directories
     *
     * @param path Path to file to create
     * @param overwrite whether or not the file should be recreated
     * if it exists
     */
    private Boolean createNewFile(String path, Boolean overwrite) {
        boolean isCreated = false;
        createDirectories(path);
        // Every exception here, such as an IOException or SecurityException from createNewFile, is
        // logged and gives false.
        try {
            File fd = fileFactory.create(path);
            if (!fd.exists()) {
                isCreated = fd.createNewFile();
            } else if (!overwrite) {
                isCreated = true;
            } else {
                // The file is deleted and recreated so it starts empty. If the delete fails,
                // createNewFile returns false because the file still exists.
                fd.delete();
                isCreated = fd.createNewFile();
            }

            logger.debug("util.DataStorage", "createNewFile(%s), succeed: %b", path, isCreated);
        } catch (Exception e) {
            logger.errorWithThrowable("util.DataStorage", "createNewFile failed: %s", e);
        }

        return isCreated;
    }

    /**
     * Returns a CustomFileInputStream for the given path, or null when it could not be opened.
     */
    @SneakyThrows
    public final CustomFileInputStream getFileInputStream(String fullFilePath) {
        // A null or empty path throws FileNotFoundException, which @SneakyThrows lets escape
        // without a throws clause; failures other than a missing file are logged and give null.
        CustomFileInputStream ret = null;
        logger.debug("util.DataStorage", "getFileInputStream(path=%s)", fullFilePath);

        if ((fullFilePath == null) || (fullFilePath.length() == 0)) {
            throw new FileNotFoundException();
        }
        File src = fileFactory.create(fullFilePath);

        try {
            ret = customFileInputStreamFactory.create(src);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            logger.errorWithThrowable("util.DataStorage", "getFileInputStream: %s", e);
        }

        return ret;
    }

    /**
     * The path in the app cache dir where thumbnails will be stored.
     */
    public final String getThumbnailsPath() {
        // Built under the app cache dir, which Android may clear when space runs low. The folder
        // is not created here, only named. For example, cache dir /data/x/cache gives
        // /data/x/cache/thumbnails/.
        File cacheDir = context.getCacheDir();
        String cachePath = cacheDir.getAbsolutePath();

        // Adds a slash only when the absolute path lacks one, so the result never holds a double
        // slash; the other path getters below follow the same pattern.
        String separator = (cachePath.endsWith("/")) ? "" : "/";

        return cachePath + separator + "thumbnails" + "/";
    }

    /**
     * The path on the device where default thumbnails will be stored.
     */
    public final String getDefaultThumbnailsPath() {
        return getThumbnailsPath();
    }

    /**
     * The path on the device where to store the uploading files (temp files).
     */
    public final String getUploadCachePath() {
        // Context.getDir creates this private folder if it is missing, unlike the cache-dir paths,
        // which only name a subfolder.
        File cacheDir = context.getDir("uploadcache", Context.MODE_PRIVATE);
        String cachePath = cacheDir.getAbsolutePath();

        String separator = (cachePath.endsWith("/")) ? "" : "/";

        return cachePath + separator;
    }

    /**
     * The path on the device where to store the model cache.
     */
    public final String getModelCachePath() {
        // Model cache folder under the app cache dir, ending with a slash; the folder is not
        // created here.
        File cacheDir = context.getCacheDir();
        String cachePath = cacheDir.getAbsolutePath();

        String separator = (cachePath.endsWith("/")) ? "" : "/";

        return cachePath + separator + "model" + "/";
    }

    /**
     * The path to store share state data
     */
    public final String getShareStatePath() {
        // Share-state folder under the app cache dir, ending with a slash; the folder is not
        // created here.
        File cacheDir = context.getCacheDir();
        String cachePath = cacheDir.getAbsolutePath();

        String separator = (cachePath.endsWith("/")) ? "" : "/";

        return cachePath + separator + "sharestate" + "/";
    }

    /**
     * The path to store indexing data of the user
     */
    public final String getIndexerCachePath() {
        // Indexer data goes in a private app folder that Context.getDir creates if missing, so
        // Android does not clear it along with the cache.
        File cacheDir = context.getDir("indexer", Context.MODE_PRIVATE);
        String cachePath = cacheDir.getAbsolutePath();

        String separator = (cachePath.endsWith("/")) ? "" : "/";

        return cachePath + separator;
    }

    /**
     * Places the content of a stream to an array list
     */
    public final int saveStreamToArrayList(InputStream srcStream, ArrayList<byte[]> list)
            throws IOException {
        int totalRead = 0;
        int read = 0;
        logger.debug("util.DataStorage", "saveStreamToArrayList start");
        // The caller's stream is wrapped but not closed here, so closing it stays with the caller.
        // Reading runs until read returns -1.
        BufferedInputStream src = new BufferedInputStream(srcStream);
        byte[] buf = new byte[4096];

        while (true) {
            read = src.read(buf);
            if (read == -1) {
                break; // EOF
            }

            totalRead += read;
            // A fresh array sized to each read is needed because buf is reused by the next read. A
            // 10,000-byte stream typically gives entries of 4096, 4096 and 1808 bytes and a total
            // of 10,000, though read may return fewer bytes per call.
            byte[] buffer = new byte[read];
            System.arraycopy(buf, 0, buffer, 0, read);
            list.add(buffer);
        }

        return totalRead;
    }

    /**
     * Saved the elements from an array list to a specified file
     */
    public final File saveArrayListToFile(ArrayList<byte[]> list, String outputFile, int total)
            throws FallbackException {
        // total only appears in the log; the bytes written are exactly those in the list.
        logger.debug("util.DataStorage",
                "saveArrayListToFile start, size: %d, outputFile: %s, total: %dbytes", list.size(),
                outputFile, total);
        File destFile = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            destFile = fileFactory.create(outputFile);

            // An existing file is deleted and recreated so the output starts empty rather than
            // overwriting in place.
            if (!destFile.exists()) {
                destFile.createNewFile();
                logger.debug("util.DataStorage", "destFile created: %s", outputFile);
            } else {
                destFile.delete();
                destFile.createNewFile();
                logger.debug("util.DataStorage", "destFile deleted and created: %s", outputFile);
            }

            fos = fileOutputStreamFactory.openFileStream(destFile);
            bos = new BufferedOutputStream(fos);

            for (byte[] currentPart : list) {
                bos.write(currentPart);
            }
            logger.debug("util.DataStorage", "saveArrayListToFile after for");
            bos.flush();

        } catch (IOException e) {
            logger.debug("util.DataStorage", "IOException1 caught: %s", e.toString());
            throw new FallbackException();
        } finally {
            // bos was flushed inside the try, so closing fos before bos still leaves the data
            // written when the loop completed.
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(bos);
        }

        return destFile;
    }

    /**
     * Deletes the direct children of path and, if asked, the folder itself; returns the File for
     * path whatever was deleted. File.delete only removes files and empty folders, so a subfolder
     * with content stays, and the folder delete then fails as well.
     */
    public final File cleanDirectory(String path, boolean deleteFolder) {
        File dirF = fileFactory.create(path);

        logger.debug("util.DataStorage", "cleanDirectory(%s)", path);

        if (dirF != null && dirF.exists()) {
            File[] files = dirF.listFiles();

            if (files != null) {
                for (File f : files) {
                    try {
                        // The boolean result of delete is not checked. Only a SecurityException is
                        // caught, so the loop moves on to the next entry.
                        f.delete();
                        logger.debug("util.DataStorage", "\tcleared %s", f.getPath());
                    } catch (SecurityException securityException) {
                        continue;
                    }
                }
            }

            if (deleteFolder) {
                dirF.delete();
            }
        }
        return dirF;
    }

    /**
     * Like cleanDirectory, but the folder at path is never deleted. For a child named temp, its
     * direct entries are deleted instead of the child itself. A null path returns null.
     */
    public final File cleanCacheDirectory(String path) {
        if (path == null) {
            return null;
        }
        File dirF = fileFactory.create(path);

        logger.debug("util.DataStorage", "cleanCacheDirectory(%s)", path);

        if (dirF != null && dirF.exists()) {
            File[] files = dirF.listFiles();

            if (files != null) {
                for (File f : files) {
                    try {
                        // The temp child folder itself is kept; only the entries directly inside
                        // it are deleted.
                        if (f.getName().equals("temp")) {
                            File[] tmpFiles = f.listFiles();

                            if (tmpFiles != null) {
                                for (File tmpFile : tmpFiles) {
                                    try {
                                        tmpFile.delete();
                                        logger.debug("util.DataStorage", "\tcleaned tmp file %s%s",
                                                tmpFile.getPath(), tmpFile.getName());
                                    } catch (SecurityException securityException) {
                                        continue;
                                    }
                                }
                            }
                        } else {
                            f.delete();
                            logger.debug("util.DataStorage", "\tcleaned %s%s", f.getPath(),
                                    f.getName());
                        }
                    } catch (SecurityException securityException) {
                        continue;
                    }
                }
            }
        }
        return dirF;
    }

    /**
     * Empties and deletes the upload cache, then empties and deletes the preview folder.
     */
    public final File clearPreviewCache(String filepath) {
        return clearPreviewDirectory(filepath, true);
    }

    /**
     * generatePath also creates the folder as a side effect, so the returned path exists
     * afterwards.
     */
    public final String getPreviewPath(String filepath) {
        return generatePath(filepath, "", "_PREVIEW", false);
    }

   public final File clearPreviewDirectory(String filepath, boolean deleteFolder) {
        // before deleting .temp folder, clean the uploadcache
        final String uploadCachePath = getUploadCachePath();
        if (!TextUtils.isEmpty(uploadCachePath)) {
            cleanDirectory(uploadCachePath, true);
        }

        // Built the same way as getPreviewPath, so the folder is created if absent just before it
        // is emptied.
        final String dirPath = generatePath(filepath, "", "_PREVIEW", false);
        // generatePath never returns null, so the null branch is never taken.
        return dirPath != null ? cleanDirectory(dirPath, deleteFolder) : null;
    }

    /**
     * Set by resetCachePaths and backupPublicFilesToExternalStorage, always ending with a slash;
     * null until one of them runs.
     */
    private String tempCachePath;
    /**
     * Path of the cache list file built with content ALL; set by resetCachePaths.
     */
    private String cacheListPath;
    /**
     * These three config file paths sit in the private config folder and are set by
     * initConfigPaths.
     */
    private String clientConfigPath;
    private String sncConfigPath;
    private String carrierConfigPath;

    /**
     * Returns the public file space using the filepath for the current account
     */
    public final String getPublicFilesRoot(String filepath) {
        // Upgrade/Low Storage
        // If the phone storage state is read only, it means that the phone storage was just locked
        // we must then move the public files to the external sd card (if any)
        if ((publicFilesRoot != null) && !publicFilesOnExternalSdCard && "mounted_ro"
                .equals(storage.getPhoneStorageState(filepath, DetectionReason.READ_WRITE_ACCESS))) {
            // This sets publicFilesOnExternalSdCard, so the resolution below picks the card
            // mirror. Its own generatePath call re-enters this method with the flag already set,
            // so the read-only branch is not taken again.
            backupPublicFilesToExternalStorage(filepath);
        }

        // Initialize the public file space using publicFilesOnExternalSdCard
        publicFilesRoot = resolvePublicFilesRoot(filepath);

        logger.verbose("util.DataStorage", "getPublicFilesRoot(): %s", publicFilesRoot);

        return publicFilesRoot;
    }

    /**
     * With storage available and the card flag set, the root is the card mirror, which may be
     * null. Otherwise it is the secondary storage folder with a trailing slash, or null when there
     * is none.
     */
    private String resolvePublicFilesRoot(String filepath) {
        // Upgrade/Low Storage
        // The public files were moved to the external sd card
        if (storage.isStorageAvailable(filepath, DetectionReason.READ_WRITE_ACCESS)
                && publicFilesOnExternalSdCard) {
            return getMirroredRoot(filepath, DetectionReason.READ_WRITE_ACCESS);
        } else {
            return (storage
                    .getSecondaryStorageFile(filepath, DetectionReason.READ_WRITE_ACCESS)
                    == null) ? null
                    : (storage.getSecondaryStorageFile(filepath,
                            DetectionReason.READ_WRITE_ACCESS).getAbsolutePath() + '/');
        }
    }

    /**
     * Maps the secondary folder onto the external storage by appending the part of the secondary
     * path past the phone path to the external root. Phone /p, secondary /p/App/files and external
     * /e give suffix /App/files and the result /e/App/files/. Returns null when either source path
     * or the external file is missing.
     */
    public final String getMirroredRoot(String filepath, DetectionReason reason) {
        String secondaryFilesRootString = null;
        String storageFilesRootString = null;
        String mirroredRoot = null;
        String fromAbsolutePathString = (storage.getSecondaryStorageFile(filepath, reason) == null) ? null
                : storage.getSecondaryStorageFile(filepath, reason).getAbsolutePath();
        String toAbsolutePathString =  (storage.getPhoneStorageFile(filepath, reason) == null) ? null
                : storage.getPhoneStorageFile(filepath, reason).getAbsolutePath();
        if (fromAbsolutePathString != null && toAbsolutePathString != null) {
            // Only the length of the phone path is used to cut the suffix, so the secondary path
            // must begin with it. A secondary path shorter than the phone path throws
            // StringIndexOutOfBoundsException.
            secondaryFilesRootString  = fromAbsolutePathString.substring(
                    toAbsolutePathString.length(), fromAbsolutePathString.length());
        }
        // mirrored root
        if (fromAbsolutePathString != null && toAbsolutePathString != null) {
            if (storage.getExternalStorageFile(filepath, reason) != null) {
                storageFilesRootString = storage.getExternalStorageFile(filepath,
                        reason).getPath() == null ? null : storage.getExternalStorageFile(
                        filepath, reason).getAbsolutePath() + secondaryFilesRootString + '/';
            }
            mirroredRoot = storageFilesRootString;
            return mirroredRoot;

        } else {
            return null;
        }
    }

    /**
     * True if the public files are stored on an external SD card.
     */
    boolean publicFilesOnExternalSdCard = false;

    /**
     * Checks whichever storage the public files currently live on, so the answer follows
     * publicFilesOnExternalSdCard.
     */
    public final boolean isPublicFileStorageConnected(String filepath,
            DetectionReason detectionReason) {
        boolean result;

        if (publicFilesOnExternalSdCard) {
            result = "mounted".equals(
                    storage.getExternalStorageState(filepath, detectionReason));
        } else {
            result = "mounted".equals(
                    storage.getPhoneStorageState(filepath, detectionReason));
        }

        logger.verbose("util.DataStorage", "isPublicFileStorageConnected(): %b", result);

        return result;
    }

    /**
     * Switches the public files root to the mirrored folder on the external sd card
     */
    final boolean backupPublicFilesToExternalStorage(String filepath) {
        // No files are copied here; only the flag, the public root and the temp cache path change.
        logger.debug("util.DataStorage", "backupPublicFilesToExternalStorage()");

        final String phoneVaultDir = storage.getSecondaryStoragePath(filepath,
                DetectionReason.READ_WRITE_ACCESS);
        // Without a secondary folder on the phone there is nothing to mirror, so the flag stays
        // unchanged.
        if (phoneVaultDir == null) {
            return false;
        }

        final String externalVaultDir = getMirroredRoot(filepath, DetectionReason.READ_WRITE_ACCESS);

        if (externalVaultDir == null) {
            return false;
        }

        // The mirrored root ends with a slash, so createDirectories creates the mirror folder
        // itself.
        if (!createDirectories(externalVaultDir)) {
            logger.error("util.DataStorage",
                    "backupPublicFilesToExternalStorage: failed to create directory %s",
                    externalVaultDir);
            return false;
        }
        logger.debug("util.DataStorage", "phoneVaultDir=%s, externalVaultDir=%s", phoneVaultDir,
                externalVaultDir);
        // setting the flag to true, this will cause a switch of the public file space.
        setPublicFilesOnExternalSdCard(true);
        // Resolved right after the flag changes, so publicFilesRoot points at the card before
        // generatePath runs.
        publicFilesRoot = resolvePublicFilesRoot(filepath);
        // When the config segment is not empty, this gives Cache/.temp under the new root;
        // generatePath creates Cache/ but not .temp.
        String mFilePath = generatePath(filepath, ".temp", "ALL", true);
        if (mFilePath == null) {
            mFilePath = "";
        }
        // tempCachePath keeps the same trailing-slash form that resetCachePaths produces.
        boolean checkIfMFilePathHasSlash = mFilePath.endsWith("/");
        if (!checkIfMFilePathHasSlash) {
            tempCachePath = mFilePath + "/";
        } else {
            tempCachePath = mFilePath;
        }
        logger.debug("util.DataStorage",
                "backupPublicFilesToExternalStorage: public files moved to externalVaultDir");
        return true;
    }

    /**
     * Checks whether the storage used for downloads is mounted.
     *
     * @return true if the download storage is mounted, false otherwise
     */
    public final boolean isDownloadStorageConnected(String filepath) {
        boolean isConnected = true;

        logger.debug("util.DataStorage",
                "isDownloadStorageconnected(): storageLocked = %s, externalStorage = %s",
                storageLocked, externalStorage);

        // When storage is locked, the choice made by chooseStorageWithAvailableSpace is checked.
        // Otherwise, external storage counts as connected if mounted, and phone storage is checked
        // as a fallback.
        if (storageLocked) {
            if (externalStorage) {
                isConnected = (storage.getExternalStorageState(filepath, DetectionReason.READ_WRITE_ACCESS)
                        .equals("mounted"));
            } else {
                // While locked to the phone, a null phone state falls back to the external mount
                // state.
                isConnected = (storage.getPhoneStorageState(filepath, DetectionReason.READ_WRITE_ACCESS)
                        != null) ? ("mounted"
                        .equals(storage.getPhoneStorageState(filepath, DetectionReason.READ_WRITE_ACCESS)))
                        : (storage.getExternalStorageState(filepath, DetectionReason.READ_WRITE_ACCESS)
                                .equals("mounted"));
            }
        } else {
            // Unlocked: mounted external storage keeps the initial true. Otherwise the phone state
            // decides, and a null phone state gives false.
            isConnected = (storage
                    .getExternalStorageState(filepath, DetectionReason.READ_WRITE_ACCESS)
                    .equals("mounted"))
                    ? isConnected : (storage.getPhoneStorageState(filepath,
                            DetectionReason.READ_WRITE_ACCESS)
                            != null) ? storage.getPhoneStorageState(
                            filepath, DetectionReason.READ_WRITE_ACCESS)
                            .equals("mounted") : false;
        }
        return isConnected;
    }

    /**
     * Returns the download folder root.
     *
     * @return String getDownloadRoot
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    public final String getDownloadRoot(String filepath) {
        logger.debug("util.DataStorage",
                "getDownloadRootFile(): storageLocked= %s externalStorage = %s", storageLocked,
                externalStorage
        );
        File targetExternalDownloadRoot = null;
        // While locked to the phone, the phone root is used, or the external root when the phone
        // has none.
        if (storageLocked) {
            if (externalStorage) {
                storage.getExternalStorageFile(filepath, DetectionReason.READ_WRITE_ACCESS);
            } else {
                if (storage.getPhoneStorageFile(filepath, DetectionReason.READ_WRITE_ACCESS) != null) {
                    targetExternalDownloadRoot = storage.getPhoneStorageFile(filepath, DetectionReason.READ_WRITE_ACCESS);
                } else {
                    targetExternalDownloadRoot = storage.getExternalStorageFile(
                            filepath, DetectionReason.READ_WRITE_ACCESS);
                }
            }
        }
        // Unlocked or locked to external storage: the phone root is used only when external
        // storage is not mounted and a phone root exists; otherwise the external root is used.
        if (!storageLocked || externalStorage) {
            if (!storage.getExternalStorageState(filepath, DetectionReason.READ_WRITE_ACCESS)
                    .equals("mounted")
                    && storage.getPhoneStorageFile(filepath, DetectionReason.READ_WRITE_ACCESS) != null) {

                targetExternalDownloadRoot = storage.getPhoneStorageFile(filepath, DetectionReason.READ_WRITE_ACCESS);
            } else {
                targetExternalDownloadRoot = storage.getExternalStorageFile(filepath, DetectionReason.READ_WRITE_ACCESS);
            }
        }
        // Null when no storage root file is available.
        String ret = targetExternalDownloadRoot == null ? null : targetExternalDownloadRoot
                .getAbsolutePath();
        logger.debug("util.DataStorage", "getDownloadRoot(): %s", ret);
        return ret;
    }

    /**
     * Returns the public files root, or an empty string when there is none
     */
    public final String getPublicFilesRootOrEmpty(String filepath) {
        // Goes through getPublicFilesRoot, so it can trigger the switch of public files to the
        // card.
        String publicfilesroot = getPublicFilesRoot(filepath);
        return (publicfilesroot != null) ? publicfilesroot : "";
    }

    /**
     * Returns the path of the Cache folder under the public files root, or null when there is
     * no public files root
     */
    public final String getPublicCachePath(String filepath) {
        // Both roots from resolvePublicFilesRoot end with a slash, so Cache/ is appended directly.
        String publicfilesroot = getPublicFilesRoot(filepath);

        if (publicfilesroot == null) {
            return null;
        }

        return publicfilesroot + "Cache/";
    }

    /**
     * Only the lock is cleared. externalStorage keeps its last value, but the download checks
     * ignore it until the next successful chooseStorageWithAvailableSpace.
     */
    public final void unlockDownloadStorage() {
        logger.debug("util.DataStorage",
                "unlockDownloadStorage(): storageLocked = %s", storageLocked);
        storageLocked = false;
    }

    /**
     * Returns whether the download storage is locked to the external storage
     */
    public final Boolean isExternalStorageLocked() {
        logger.debug("util.DataStorage", "storageLocked: %s, externalStorage: %s", storageLocked,
                externalStorage);
        // Locked to the phone and unlocked both give false.
        if (storageLocked && externalStorage) {
            logger.debug("util.DataStorage", "isExternalStorageLocked(): true");
            return true;
        }
        logger.debug("util.DataStorage", "isExternalStorageLocked(): false");
        return false;
    }

    /**
     * Only sets the flag. tempCachePath and cacheListPath keep their old values until
     * resetCachePaths runs, while getPublicFilesRoot picks up the change on its next call.
     */
    public final void setPublicFilesOnExternalSdCard(boolean value) {
        logger.debug("util.DataStorage", "setPublicFilesOnExternalSdCard(%b)", value);

        publicFilesOnExternalSdCard = value;
    }

    public final Boolean getPublicFilesOnExternalSdCard() {
        return publicFilesOnExternalSdCard;
    }

    /**
     * Recreates the temp cache folder empty, makes sure a preview folder exists (emptied first
     * when clearPreview is set), and recomputes cacheListPath on the current storage.
     */
    public final void resetCachePaths(String filepath, boolean clearPreview) {
        logger.debug("util.DataStorage", "resetCachePaths start");
        // generatePath always returns a non-null path, so endsWith here cannot fail on null.
        tempCachePath = generatePath(filepath, ".temp", "ALL", true);
        boolean checkIfTempCachePathHasSlash = tempCachePath.endsWith("/");
        if (!checkIfTempCachePathHasSlash) {
            tempCachePath = tempCachePath + "/";
        }

        File f = fileFactory.create(tempCachePath);
        synchronized (f) {
            if (f != null) {
                if (f.exists()) {
                    // Direct entries go first, because File.delete only removes empty folders. A
                    // subfolder with content stays, and so does the temp folder.
                    File[] innerfiles = f.listFiles();
                    if (innerfiles != null) {
                        for (File inf : innerfiles) {
                            try {
                                inf.delete();
                                logger.debug("util.DataStorage", "File deleted: %s", inf.getName());
                            } catch (SecurityException securityException) {
                                continue;
                            }
                        }
                    }

                    f.delete();
                    logger.debug("util.DataStorage", "File deleted: %s", f.getName());
                }

                try {
                    // mkdirs returns false when the folder survived the delete above; that case is
                    // only logged.
                    if (!f.mkdirs()) {
                        logger.verbose("util.DataStorage", "Failed to create: %s",
                                tempCachePath);
                    } else {
                        logger.verbose("util.DataStorage", "created: %s", tempCachePath);
                    }
                } catch (SecurityException securityException) {
                    //Nothing to do here
                }
            }
        }

        if (clearPreview) {
            // clearPreviewDirectory also empties and deletes the upload cache. mkdir then
            // recreates only the preview folder, whose parent generatePath created.
            File dir = clearPreviewDirectory(filepath, true);
            if (dir != null) {
            try {
                if (!dir.mkdir()) {
                        logger.verbose("util.DataStorage", "Failed to create: %s",
                                tempCachePath);
                }
            } catch (SecurityException securityException) {
            }
            }
        } else {
            // Without clearPreview the preview folder is left as it is and created only when
            // absent.
            File previewFile = fileFactory.create(generatePath(filepath, "", "_PREVIEW", false));
            if (previewFile != null && !previewFile.exists()) {
                try {
                    if (!previewFile.mkdir()) {
                        logger.verbose("util.DataStorage", "Failed to create: %s",
                                tempCachePath);
                    }
                } catch (SecurityException securityException) {
                }
            }
        }

        // Content ALL places the cache list file in the Cache/ folder of the storage chosen above.
        cacheListPath = buildPath(filepath, cacheListDirName, "ALL");
    }

    /**
     * Rebuilds cache paths on the current storage, then recomputes the config paths;
     * storageFallBack calls it right after switching the flag.
     */
    public final void resetConfigAndCachePaths(String filepath, boolean clearPreview) {
        logger.debug("util.DataStorage", "resetConfigAndCachePaths start");
        resetCachePaths(filepath, false);
        logger.debug("util.DataStorage", "resetConfigAndCachePaths mFileConfig before: %s "
                        + "mFileSncConfig before: %s", clientConfigPath,
                sncConfigPath
        );
        // Config paths come from the private config folder, so they do not depend on
        // publicFilesOnExternalSdCard.
        initConfigPaths(context);
        logger.debug("util.DataStorage", "resetConfigAndCachePaths mFileConfig after: %s "
                        + "mFileSncConfig after: %s", clientConfigPath,
                sncConfigPath
        );
    }

    public final String getClientConfigPath() {
        return clientConfigPath;
    }

    /**
     * Derives the config file paths from the private config folder. ctx gives the clientconfig and
     * carrier paths, while sncconfig always uses the injected context.
     */
    public final void initConfigPaths(Context ctx) {
        File configDir = getConfigDir(ctx);

        clientConfigPath = fileFactory.create(configDir, "clientconfig").getAbsolutePath();
        carrierConfigPath = fileFactory.create(configDir, "carrier").getAbsolutePath();
        fileFactory.create(configDir, "sncconfig").getAbsolutePath();

        configDir = getConfigDir(context);
        sncConfigPath = fileFactory.create(configDir, "sncconfig").getAbsolutePath();
    }

    /**
     * Context.getDir creates the config folder if missing, so these paths point into an existing
     * folder even before the files exist.
     */
    private File getConfigDir(Context ctx) {
        File configDir = ctx.getDir("config", Context.MODE_PRIVATE);
        logger.debug("util.DataStorage", "Config dir = %s", configDir.getAbsolutePath());
        return configDir;
    }

    public final String getSncConfigPath() {
        return sncConfigPath;
    }

    public final String getCarrierConfigPath() {
        return carrierConfigPath;
    }

    /**
     * Null until resetCachePaths or backupPublicFilesToExternalStorage has run.
     */
    public final String getTempCachePath() {
        return tempCachePath;
    }

    /**
     * A new config changes the downloads segment used by later generatePath calls; paths built
     * earlier are not updated.
     */
    public final void setConfig(Config config) {
        this.config = config;
    }

    /** The client config in use: the one last applied, or the built-in defaults. */
    public final Config getConfig() {
        return config;
    }
}

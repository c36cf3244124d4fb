/*
 * Answers whether any allowed document file on the SD card or phone storage is missing from a
 * given set of backed-up items, and stops at the first one found. hasFileNotBackedUp first
 * rechecks paths remembered from earlier misses, then walks the SD card root and then the phone
 * storage root through scanForNotBackedUp, an iterative depth-first walk over a stack of folders.
 * Two SparseArrays keyed by absolute-path hash codes persist across calls: pathTimestamps records
 * when each folder or file was last found up to date, so unchanged entries can be skipped, and
 * pathsByHash keeps the not-backed-up hits. The extension set is built only on a call with
 * lastCheckTime -1, so such a call must come before any scan.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.text.TextUtils;
import android.util.SparseArray;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileUtils;
import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalDocumentsBrowser {
    /**
     * Consulted for each candidate file to drop paths excluded for the DOCUMENTS content type; the
     * scan treats null as no exclusions.
     */
    final ExcludePathsHelper excludePathsHelper;

    final SyncUtils syncUtils;

    /**
     * Allowed file extensions as keys, each mapped to 1; only hasFileNotBackedUp fills it, and
     * both the scan loop and FileFilterImpl look extensions up here.
     */
    HashMap<String, Integer> extensions;

    private final Log log;

    private final DataStorage dataStorage;

    private final Storage storage;

    private final ApiConfigManager apiConfigManager;

    /**
     * Folders still to visit in the current walk; cleared at the start of each scan and on an
     * early return, so no folders carry over between calls.
     */
    private Stack<File> dirStack;

    /**
     * Hash of an absolute path mapped to the path of a document last found not backed up;
     * rechecked first on the next call and removed once it is backed up or no longer exists.
     */
    private final SparseArray<String> pathsByHash;

    /**
     * Hash of an absolute path mapped to milliseconds: 0 for a folder queued but not yet marked
     * scanned, otherwise the moment a file was confirmed backed up or a folder was marked scanned.
     */
    private final SparseArray<Long> pathTimestamps;

    @Inject
    public LocalDocumentsBrowser(ExcludePathsHelper excludePathsHelper,
                                 Log l,
                                 SyncUtils syncUtils,
                                 DataStorage dataStorage,
                                 Storage storage,
                                 ApiConfigManager apiConfigManager) {
        super();
        this.excludePathsHelper = excludePathsHelper;
        log = l;
        this.syncUtils = syncUtils;
        this.dataStorage = dataStorage;
        this.storage = storage;
        this.apiConfigManager = apiConfigManager;

        pathTimestamps = new SparseArray<Long>();
        pathsByHash = new SparseArray<String>();
        dirStack = new Stack<File>();

        // Rules are loaded here and again on every call to hasFileNotBackedUp with lastCheckTime
        // -1.
        if (this.excludePathsHelper != null) {
            this.excludePathsHelper.loadRules();
        }
    }

    /**
     * Accepts a folder for descent only when its absolute path is non-empty, lies outside /sys,
     * /proc and /dev, and has no segment starting with a dot; for example /sdcard/.cache is
     * rejected.
     */
    private static boolean isScannable(File file) {
        String path = file.getAbsolutePath();
        if (!TextUtils.isEmpty(path) && !path.startsWith("/sys")
                && !path.startsWith("/proc")
                && !path.startsWith("/dev")
                && !path.contains("/.")) {
            return true;
        }
        return false;
    }

    /**
     * Splits the comma-separated list into keys of ht, so "pdf,doc" adds pdf and doc; entries are
     * not trimmed, so a space after a comma becomes part of the key.
     */
    private static void addExtensions(HashMap<String, Integer> ht, String init, int add) {
        String[] arrayExtens = init.split(",");
        for (String s : arrayExtens) {
            ht.put(s, 1);
        }
    }

    /**
     * Walks the tree below file depth-first and returns true as soon as one allowed document is
     * not in backedUpItems, saving that path in pathsByHash. A non-empty skippedDir names one
     * folder whose contents are not listed. Files and folders found up to date are stamped in
     * pathTimestamps so later calls can skip them.
     */
    private boolean scanForNotBackedUp(File file, String skippedDir, HashtableWrapper backedUpItems) {
        dirStack.clear();

        boolean directAccessible = false;
        boolean hasSkippedDir = !TextUtils.isEmpty(skippedDir);
        // One item and one content type are reused for every file, each time carrying the current
        // path and size.
        DescriptionItem ditem = new DocumentDescriptionItem();
        ContentType contentType = new ContentType("?", 0);

        while (true) {
            do {
                if (!hasSkippedDir || !skippedDir.equals(file.getAbsolutePath())) {
                    File[] files;
                    try {
                        files = file.listFiles();
                    } catch (OutOfMemoryError outr) {
                        log.debug("LocalDocumentsBrowser", "too much files in one folder");
                        FileUtils f = new FileUtils(log);
                        files = f.listFiles(file.getAbsolutePath(), new FileFilterImpl(this));
                    }
                    // listFiles gives null for a folder that cannot be read; such a folder is
                    // passed over.
                    if (files != null) {
                        // hasTracked turns true once any child is queued or checked; hasDir turns
                        // true once any child is a folder.
                        boolean hasTracked = false;
                        boolean hasDir = false;
                        for (File child : files) {
                            if (child.isDirectory()) {
                                hasDir = true;
                                int pathHash = child.getAbsolutePath().hashCode();
                                // A known folder is descended again only if it changed after its
                                // stored time; a stored 0 means it was queued but never marked
                                // scanned, so it is queued again without logging.
                                Long pathTimestamp = pathTimestamps.get(pathHash);
                                if (pathTimestamp != null) {
                                    hasTracked = true;
                                    if (pathTimestamp < child.lastModified()) {
                                        if (pathTimestamp != 0) {
                                            log.debug("LocalDocumentsBrowser", "modified, dir: %s, passtime: %dms, lastModified: %dms", child.getAbsolutePath(), pathTimestamp, child.lastModified());
                                        }
                                        dirStack.push(child);
                                    }
                                } else if (isScannable(child)) {
                                    hasTracked = true;
                                    dirStack.push(child);
                                    pathTimestamps.put(pathHash, (long) 0);
                                }
                            } else {
                                String path = child.getAbsolutePath();
                                if (path.contains("/.")) {
                                    continue;
                                }
                                String name = child.getName();
                                // The extension is the text after the last dot: report.final.pdf
                                // gives pdf, and a name without a dot gives the whole name.
                                String fileExtension = name.substring(name.lastIndexOf(".") + 1, name.length());
                                boolean extensionAllowed = extensions.containsKey(fileExtension);
                                if (!extensionAllowed) {
                                    continue;
                                }
                                // Files inside the backup storage, or excluded for documents, are
                                // not tracked at all.
                                boolean shouldBeCheck = !syncUtils.isPathInBackupStorage(path)
                                        && (excludePathsHelper == null || !excludePathsHelper
                                        .isExcluded(path, ExcludePathsHelper.ContentType.DOCUMENTS));
                                if (!shouldBeCheck) {
                                    continue;
                                }

                                hasTracked = true;
                                int pathHash = path.hashCode();

                                Long pathTimestamp = pathTimestamps.get(pathHash);
                                boolean pathTimestampIsOld = true;
                                // The file is skipped only when it was confirmed backed up
                                // strictly after its last modification; a file modified later, or
                                // never recorded, is checked again.
                                if (pathTimestamp != null && pathTimestamp > child.lastModified()) {
                                    pathTimestampIsOld = false;
                                }

                                if (!pathTimestampIsOld) {
                                    continue;
                                }

                                log.debug("LocalDocumentsBrowser", "to check, file: %s", path);
                                ditem.setLocalFilePath(path);
                                contentType.setSize(child.length());
                                ditem.setContentType(contentType);
                                // The lookup uses the path and size just set on ditem.
                                if (!backedUpItems.containsItem(ditem)) {
                                    directAccessible = true;
                                } else {
                                    directAccessible = false;
                                }

                                if (directAccessible) {
                                    // The hit is kept for the quick recheck at the start of
                                    // hasFileNotBackedUp, and the stack is cleared so the next
                                    // scan starts empty.
                                    pathsByHash.put(pathHash, path);
                                    log.debug("LocalDocumentsBrowser", "exit now!");
                                    dirStack.clear();
                                    return directAccessible;
                                } else {
                                    // Backed up: the file is stamped with the current time, so it
                                    // is skipped until it changes.
                                    pathsByHash.remove(pathHash);
                                    pathTimestamps.put(pathHash, System.currentTimeMillis());
                                }
                            }
                        }

                        // Mark the folder itself as scanned when it has no subfolders or nothing tracked
                        if (!hasDir || !hasTracked) {
                            // Once stamped, this folder is skipped by its parent's later passes
                            // until its lastModified moves past this time; a folder that has
                            // tracked subfolders keeps its older stamp and is walked again on
                            // later calls.
                            int pathHash = file.getAbsolutePath().hashCode();
                            pathTimestamps.put(pathHash, System.currentTimeMillis());
                        }
                    } else if (!file.getAbsolutePath().contains("/emmc")) {
                        log.debug("LocalDocumentsBrowser", "Can't access folder: %s, ignore it silently", file.getPath());
                    }
                    // Popping from the top of the stack gives depth-first order.
                    if (dirStack.size() > 0) {
                        file = dirStack.pop();
                    } else {
                        // directAccessible can only be false here, because a true value has
                        // already returned above.
                        return directAccessible;
                    }
                } else {
                    // The skipped folder is not listed, so nothing below it gets queued.
                    log.debug("LocalDocumentsBrowser", "skipping directory %s", skippedDir);
                    if (dirStack.size() > 0) {
                        file = dirStack.pop();
                    } else {
                        return directAccessible;
                    }
                }
            } while (dirStack.size() >= 0);
            return directAccessible;
        }
    }

    /**
     * Returns true if some allowed document is not in backedupItems. Cached hits are rechecked
     * first, then the SD card root is scanned when connected, then phone storage with the SD path
     * skipped. lastCheckTime feeds the log output and, when -1, triggers a rebuild of the
     * extension set and a reload of the exclusion rules. A SecurityException from storage access
     * is rethrown as ModelException with code err_security.
     */
    public final boolean hasFileNotBackedUp(long lastCheckTime,
                                            HashtableWrapper backedupItems) throws ModelException {

        if (lastCheckTime == -1) {
            extensions = new HashMap<String, Integer>();
            // The comma-separated extension list comes from getSncKeyA, and a key of a single
            // space is added as well.
            String extensionsA = apiConfigManager.getSncKeyA();
            addExtensions(extensions, extensionsA, 1);
            extensions.put(" ", 1);
            excludePathsHelper.loadRules();
        }

        long beginTime = System.currentTimeMillis();

        if (pathsByHash.size() > 0) {
            DocumentDescriptionItem item = new DocumentDescriptionItem();
            // The size is replaced for each file before its lookup.
            ContentType contentType = new ContentType("?", -1);

            // Removing at index i shifts later entries down, so i-- makes the loop revisit the
            // same index; with three entries, removing the one at 0 leaves i at 0 for the former
            // second entry.
            for (int i = 0; i < pathsByHash.size(); i++) {
                int pathHash = pathsByHash.keyAt(i);
                String path = pathsByHash.get(pathHash);
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        item.setLocalFilePath(path);
                        contentType.setSize(file.length());
                        item.setContentType(contentType);
                        if (!backedupItems.containsItem(item)) {

                            log.debug("LocalDocumentsBrowser",
                                    "hasFileNotBackedUp 0, took: %dms, interval: %dms, mPathDataHashes.size: %d, mLastNotBackedUps.size: %d",
                                    (System.currentTimeMillis() - beginTime),
                                    (System.currentTimeMillis() - lastCheckTime),
                                    pathTimestamps.size(),
                                    pathsByHash.size());

                            // A cached path that is still not backed up settles the answer without
                            // any scan.
                            return true;
                        } else {
                            pathsByHash.remove(pathHash);
                            i--;
                        }
                    } else {
                        pathsByHash.remove(pathHash);
                        i--;
                    }
                }
            }
        }

        // sdPath stays null when no SD card is connected, so the phone scan then skips no folder.
        String sdPath = null;
        try {
            if (dataStorage
                    .isSdcardConnected("LocalDocumentsBrowser",
                            DetectionReason.READ_ONLY_ACCESS)) {
                sdPath = storage.getExternalStorageFile(
                        "LocalDocumentsBrowser", DetectionReason.READ_ONLY_ACCESS)
                        .getAbsolutePath();
                File rootD = new File(sdPath);
                if (scanForNotBackedUp(rootD, null, backedupItems)) {
                    log.debug("LocalDocumentsBrowser",
                            "hasFileNotBackedUp 1, took: %dms, interval: %dms, mPathDataHashes.size: %d, mLastNotBackedUps.size: %d",
                            (System.currentTimeMillis() - beginTime),
                            (System.currentTimeMillis() - lastCheckTime),
                            pathTimestamps.size(),
                            pathsByHash.size());

                    return true;
                }
            }
            if (storage.getPhoneStorageFile("LocalDocumentsBrowser",
                    DetectionReason.READ_ONLY_ACCESS) != null) {
                File rootD = new File(storage.getPhoneStorageFile(
                        "LocalDocumentsBrowser", DetectionReason.READ_ONLY_ACCESS)
                        .getAbsolutePath());
                // Passing sdPath keeps the SD card tree, when it lies under phone storage, from
                // being walked a second time.
                if (scanForNotBackedUp(rootD, sdPath, backedupItems)) {
                    log.debug("LocalDocumentsBrowser",
                            "hasFileNotBackedUp 2, took: %dms, interval: %dms, mPathDataHashes.size: %d, mLastNotBackedUps.size: %d",
                            (System.currentTimeMillis() - beginTime),
                            (System.currentTimeMillis() - lastCheckTime),
                            pathTimestamps.size(),
                            pathsByHash.size());

                    return true;
                }
            }
        } catch (SecurityException e) {
            throw new ModelException("err_security", e.getMessage(), e);
        }
        log.debug("LocalDocumentsBrowser",
                "hasFileNotBackedUp false, took: %dms, interval: %dms, mPathDataHashes.size: %d, mLastNotBackedUps.size: %d",
                (System.currentTimeMillis() - beginTime),
                (System.currentTimeMillis() - lastCheckTime),
                pathTimestamps.size(),
                pathsByHash.size());
        return false;
    }

    /**
     * Listing filter for the out-of-memory fallback. A folder passes if isScannable accepts it. A
     * file passes if its path has no dot segment, its extension is allowed, and it lies outside
     * backup storage and is not excluded for documents; here the extension is taken from the full
     * path after its last dot.
     */
    static class FileFilterImpl implements FileFilter {
        final LocalDocumentsBrowser browser;

        FileFilterImpl(LocalDocumentsBrowser doc) {
            browser = doc;
        }

        @Override
        public boolean accept(File file) {
            boolean result;

            if (file.isDirectory()) {
                result = LocalDocumentsBrowser.isScannable(file);
            } else {
                String path = file.getAbsolutePath();
                if (path.contains("/.")) {
                    return false;
                }
                String fileExtension = path.substring(path.lastIndexOf(".") + 1, path.length());
                boolean extensionAllowed = browser.extensions.containsKey(fileExtension);
                if (!extensionAllowed) {
                    return false;
                }
                result = !browser.syncUtils.isPathInBackupStorage(path)
                        && (browser.excludePathsHelper == null || !browser.excludePathsHelper
                        .isExcluded(path, ExcludePathsHelper.ContentType.DOCUMENTS));
            }

            return result;
        }
    }
}

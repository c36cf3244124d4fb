/*
 * Walks the SD card and phone storage roots breadth-first and collects files whose extension is in
 * a configured set and that are not hidden, in backup storage or excluded, then turns them into
 * paged, sortable document descriptions. browse fills the shared files list, which sortFiles,
 * getDescriptions and getDescriptionItems then read, so getFiles or hasFiles must run before them.
 * hasFiles uses a quick walk that stops a root's scan at its first match, while getFiles collects
 * everything. MIME types are resolved per file when descriptions are built, not during the walk.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileUtils;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocalFileBrowser {
    /**
     * Results of the most recent browse, replaced on each walk and null until the first one.
     * sortFiles reorders it in place, which changes what each page of getDescriptions contains.
     */
    private ArrayList<File> files = null;
    private final Log log;
    private final Storage storage;
    private final DataStorage dataStorage;
    private final Context context;
    /**
     * Directories still to visit in the current breadth-first walk; each browseDir call starts a
     * fresh queue.
     */
    private Queue<File> dirQueue;
    /**
     * Package-visible, like excludePathsHelper and extensions, so the fallback file filter applies
     * the same checks as browseDir.
     */
    final SyncUtils syncUtils;
    final ExcludePathsHelper excludePathsHelper;
    private final CancelHandler cancelHandler;
    /**
     * Accepted extensions, rebuilt by each browse from configuration; only the keys are looked up,
     * and the lookup is exact, so case must match the configured entries.
     */
    HashMap<String, Integer> extensions;
    private final TypeRecognized typeRecognized;
    private final ApiConfigManager apiConfigManager;

    public LocalFileBrowser(Context context, CancelHandler aCancelHandler, ExcludePathsHelper excludePathsHelper,
            Log log, SyncUtils syncUtils, DataStorage dataStorage, Storage storage, TypeRecognized typeRecognized,
            ApiConfigManager apiConfigManager) {
        this.context = context;
        cancelHandler = aCancelHandler;
        this.excludePathsHelper = excludePathsHelper;
        this.log = log;
        this.syncUtils = syncUtils;
        this.dataStorage = dataStorage;
        this.storage = storage;
        this.typeRecognized = typeRecognized;
        this.apiConfigManager = apiConfigManager;

        // Exclusion rules are loaded once here, before any walk consults them.
        if(excludePathsHelper != null) {
            excludePathsHelper.loadRules();
        }
    }

    /**
     * Adds each comma-separated entry unchanged as a key, so "pdf,doc" gives the keys "pdf" and
     * "doc"; spaces around entries stay part of the key.
     */
    private static void addExtensions(HashMap<String, Integer> extensions, String cslist, final int flag) {
        for (String e : cslist.split(",")) {
            extensions.put(e, 1);
        }
    }

    /**
     * Runs a quick walk that ends each root's scan at its first matching file, so it answers
     * without listing everything; a ModelException is logged and reported as false. It also
     * replaces files with that short quick result.
     */
    public final boolean hasFiles() {
        boolean has = false;
        try {
            has = browse(true).size() > 0;
        } catch (ModelException exc) {
            log.error("LocalFileBrowser", "has file, exc: %s", exc);
        }
        return has;
    }

    /**
     * Resets extensions and files, then walks the SD card root when one is connected and the phone
     * storage root when one is available. The SD card path is handed to the phone walk as the
     * folder to skip, so if it sits inside phone storage it is not listed twice; with no SD card
     * the skip path stays null and nothing is skipped. A SecurityException from storage access
     * becomes a ModelException.
     */
    private ArrayList<File> browse(final boolean quick) throws ModelException {
        String internalPath = null;
        extensions = new HashMap<>();
        addExtensions(extensions, apiConfigManager.getSncKeyA(), 1);
        // Also accepts names whose text after the last dot is a single space, such as "notes. ".
        extensions.put(" ", 1);
        files = new ArrayList<File>();
        try {
            if (dataStorage.isSdcardConnected("LocalFileBrowser", HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS)) {
                internalPath = storage.getExternalStorageFile("LocalFileBrowser", HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS).getAbsolutePath();
                browseDir(new File(internalPath), null, quick);
            }
            if (storage.getPhoneStorageFile("LocalFileBrowser", HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS) != null) {
                browseDir(new File(storage.getPhoneStorageFile("LocalFileBrowser", HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS).getAbsolutePath()),
                        internalPath, quick);
            }
        } catch (SecurityException e) {
            throw new ModelException("err_security", e.getMessage(), e);
        }
        return files;
    }

    /**
     * Full walk: every matching file under both roots, in breadth-first discovery order until
     * sorted.
     */
    public final ArrayList<File> getFiles() throws ModelException {
        return browse(false);
    }

    /**
     * Breadth-first walk from dir: each directory's entries are listed, browsable subdirectories
     * are queued, and matching files are appended to files. The loop moves to the next queued
     * directory until the queue is empty, and returns early on cancellation or, in quick mode,
     * after the first match.
     */
    private void browseDir(File dir, String folderToSkip, final boolean quick) {
        dirQueue = new ConcurrentLinkedQueue<File>();
        // An empty or null skip path disables the comparison below, which also keeps equals from
        // being called on null.
        final boolean doTest = TextUtils.isEmpty(folderToSkip);

        log.debug("LocalFileBrowser", "browseDir.called");
        while (true) {
            // The skip test uses the exact absolute path, so only that directory is left out;
            // since it is never listed, its subdirectories are never queued either.
            if (doTest || !folderToSkip.equals(dir.getAbsolutePath())) {
                log.debug("LocalFileBrowser", dir.getAbsolutePath());
                File[] files_ = null;
                try {
                    // listFiles returns null for a directory that cannot be read, which the else
                    // branch below handles.
                    files_ = dir.listFiles();
                } catch (OutOfMemoryError e1) {
                    // A directory too large to list at once is read again through FileUtils with a
                    // filter that applies the same rules as the checks below.
                    log.debug("LocalFileBrowser", "too much files in one folder");
                    final FileUtils fileUtils = new FileUtils(log);
                    files_ = fileUtils.listFiles(dir.getAbsolutePath(), new LocalFileBrowser$FileFilterImpl(this));
                }
                if (files_ != null) {
                    for (File file : files_) {
                        // Cancellation is checked for each entry, so a cancelled walk stops
                        // mid-directory and keeps the files found so far.
                        if (cancelHandler != null && cancelHandler.isCancelled()) {
                            log.debug("LocalFileBrowser", "browseDir(%s) canceled.exit.0", dir);
                            return;
                        }
                        if (file.isDirectory()) {
                            if (isBrowsable(file)) {
                                dirQueue.offer(file);
                            }
                        } else {
                            final String absolutePath = file.getAbsolutePath();
                            // Skips any file with a path component starting with a dot, such as
                            // "/sdcard/.cache/a.pdf".
                            if (!absolutePath.contains("/.")) {
                                String ext;
                                String name = file.getName();
                                // Text after the last dot: "report.final.pdf" gives "pdf", and a
                                // name without a dot, such as "README", yields the whole name.
                                ext = name.substring(name.lastIndexOf(".") + 1, name.length());
                                if (extensions.containsKey(ext) && !syncUtils.isPathInBackupStorage(absolutePath)) {
                                    if ((excludePathsHelper == null || !excludePathsHelper.isExcluded(absolutePath,
                                            ExcludePathsHelper.ContentType.DOCUMENTS))) {
                                        files.add(file);
                                        // Quick mode needs only proof that one file exists, so it
                                        // stops this root's walk here.
                                        if (quick) {
                                            log.debug("LocalFileBrowser", "file: %s, exit.1", file);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Unreadable directories are skipped; the log line is left out for paths
                    // containing /emmc.
                    if (!dir.getAbsolutePath().contains("/emmc")) {
                        // emmc cannot be accessed, but we can ignore it silently.
                        log.debug("LocalFileBrowser", "Can't access folder: %s, ignore it silently", dir.getPath());
                    }
                }

                // Taking the oldest queued directory keeps the walk breadth-first: a whole level
                // is listed before deeper ones.
                if (dirQueue.size() > 0) {
                    dir = dirQueue.poll();
                } else {
                    log.debug("LocalFileBrowser", "browseDir.exit");
                    return;
                }
            } else {
                log.debug("LocalFileBrowser", "skipping directory %s", folderToSkip);
                if (dirQueue.size() > 0) {
                    dir = dirQueue.poll();
                } else {
                    log.debug("LocalFileBrowser", "browseDir.exit");
                    return;
                }
            }
            if (dirQueue.size() < 0) {
                log.debug("LocalFileBrowser", "browseDir.exit");
                break;
            }
        }
    }

    /**
     * Rejects empty paths, paths starting with /sys, /proc or /dev (a plain prefix test, so
     * "/devices" is rejected too), and any path with a hidden component. Both the walk and the
     * fallback filter use it.
     */
    static boolean isBrowsable(File f) {
        final String absolutePath = f.getAbsolutePath();

        return !TextUtils.isEmpty(absolutePath) && !absolutePath.startsWith("/sys")
                && !absolutePath.startsWith("/proc") && !absolutePath.startsWith("/dev")
                && !absolutePath.contains("/.");

    }

    /**
     * For extensions in the accepted set, resolves a MIME type in up to three steps: the file Uri
     * lookup first, then the platform's extension map, then typeRecognized. If all fail, or the
     * extension is not accepted, a case-insensitive suffix check covers .txt, .html and .htm;
     * otherwise null is returned and passed into ContentType.
     */
    private String getMimeType(File f) {
        String extension;
        String name = f.getName();
        extension = name.substring(name.lastIndexOf(".") + 1, name.length());

        String mt = null;
        if (extensions.containsKey(extension)) {
            mt = new LocalFileBrowser$1(this, context).getType(Uri.fromFile(f));
            if (mt == null) {
                mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mt == null) {
                    mt = typeRecognized.getMimeType(extension);
                }
                log.debug("LocalFileBrowser", "file.mimeType: %s, name: %s", mt, f.getName());
            }
        }
        if (mt == null) {
            final String lowercaseName = f.getName().toLowerCase();
            if (lowercaseName.endsWith(".txt")) {
                mt = "text/plain";
            } else if (lowercaseName.endsWith(".html")) {
                mt = "text/html";
            } else if (lowercaseName.endsWith(".htm")) {
                mt = "text/html";
            }
        }
        return mt;
    }

    /**
     * Reorders files in place by name or date, ascending or descending; field and direction match
     * case-insensitively, and creationDate and versionCreated both select date order. Any other
     * combination leaves the order unchanged. Call it before getDescriptions, because paging
     * slices files in its current order. Sorting errors are rethrown as ModelException with an
     * error key.
     */
    public final void sortFiles(ListQueryDto queryDto) throws ModelException {
        Comparator<File> comparator = null;
        final String sortField = queryDto.getSorting().getField();
        final String sortType = queryDto.getSorting().getSortType();
        if (sortField.equalsIgnoreCase("name") && sortType.equalsIgnoreCase("asc")) {
            comparator = new LocalFileBrowser$ComparatorNameAscOnFile();
        } else if (sortField.equalsIgnoreCase("name") && sortType.equalsIgnoreCase("desc")) {
            comparator = new LocalFileBrowser$ComparatorNameDescOnFile();
        } else if ((sortField.equalsIgnoreCase("creationDate") ||
                sortField.equalsIgnoreCase("versionCreated"))
                && sortType.equalsIgnoreCase("asc")) {
            comparator = new LocalFileBrowser$ComparatorDateAscOnFile();
        } else if ((sortField.equalsIgnoreCase("creationDate") ||
                sortField.equalsIgnoreCase("versionCreated"))
                && sortType.equalsIgnoreCase("desc")) {
            comparator = new LocalFileBrowser$ComparatorDateDescOnFile();
        }

        try {
            if ((comparator != null) && (files != null)) {
                Collections.sort(files, comparator);
            }
        } catch (ClassCastException e) {
            throw new ModelException("err_classcast", e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new ModelException("err_illegalargument", e.getMessage(), e);
        } catch (IndexOutOfBoundsException e) {
            throw new ModelException("err_outofbounds", e.getMessage(), e);
        }
    }

    /**
     * Uses the same field and direction mapping as sortFiles, applied in place to a caller's list
     * of descriptions; a null list or an unknown sort leaves things unchanged.
     */
    public static void sortDescriptions(List<DescriptionItem> descriptions, ListQueryDto queryDto)
            throws ModelException {
        Comparator<DescriptionItem> comparator = null;
        final String sortField = queryDto.getSorting().getField();
        final String sortType = queryDto.getSorting().getSortType();
        if (sortField.equalsIgnoreCase("name") && sortType.equalsIgnoreCase("asc")) {
            comparator = new LocalFileBrowser$ComparatorNameAsc();
        } else if (sortField.equalsIgnoreCase("name") && sortType.equalsIgnoreCase("desc")) {
            comparator = new LocalFileBrowser$ComparatorNameDesc();
        } else if ((sortField.equalsIgnoreCase("creationDate") ||
                sortField.equalsIgnoreCase("versionCreated"))
                && sortType.equalsIgnoreCase("asc")) {
            comparator = new LocalFileBrowser$ComparatorDateAsc();
        } else if ((sortField.equalsIgnoreCase("creationDate") ||
                sortField.equalsIgnoreCase("versionCreated"))
                && sortType.equalsIgnoreCase("desc")) {
            comparator = new LocalFileBrowser$ComparatorDateDesc();
        }

        try {
            if ((comparator != null) && (descriptions != null)) {
                Collections.sort(descriptions, comparator);
            }
        } catch (ClassCastException e) {
            throw new ModelException("err_classcast", e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new ModelException("err_illegalargument", e.getMessage(), e);
        } catch (IndexOutOfBoundsException e) {
            throw new ModelException("err_outofbounds", e.getMessage(), e);
        }
    }

    /**
     * Builds one page of descriptions from files. Items are 1-based: with 10 files, start 1 and
     * end 20, end is clamped to 10 and subList(0, 10) covers all files. A start of 0 or beyond end
     * makes subList throw, which surfaces as a ModelException. With no query or no files, the
     * container is returned empty.
     */
    public final DescriptionContainer<DescriptionItem> getDescriptions(ListQueryDto queryDto)
            throws ModelException {
        DescriptionContainer<DescriptionItem> descriptions = new DescriptionContainer<DescriptionItem>();
        try {
            if (queryDto != null && files != null) {
                int filesSize = files.size();
                if (filesSize > 0 && files.size() > 0) {
                    int end = queryDto.getEndItem();
                    if (end > files.size()) {
                        end = files.size();
                    }
                    List<File> subList = files.subList(queryDto.getStartItem() - 1, end);
                    String filterText = "";
                    int countSelectedItem = 0;
                    // Only a search query carries filter text; a plain list query pages without
                    // filtering.
                    if (queryDto instanceof SearchQueryDto) {
                        final SearchQueryDto uDSQueryDto = (SearchQueryDto) queryDto;
                        filterText = uDSQueryDto.getQueryName();
                    }
                    // With a filter, the requested end is ignored and every file from start onward
                    // is searched, so all matches past the page size are returned.
                    if (filterText != null && filterText.length() > 0) {
                        subList = files.subList(queryDto.getStartItem() - 1, files.size());
                    }

                    Iterator<File> iterator = subList.iterator();
                    File file;
                    List<DescriptionItem> descs = new ArrayList<DescriptionItem>();
                    while (iterator.hasNext()) {
                        file = iterator.next();
                        // Matching is a case-insensitive substring test on the file name: filter
                        // "rep" matches "Report.pdf".
                        if (!(filterText != null && filterText.length() > 0)
                                || file.getName().toLowerCase().contains(filterText.toLowerCase())) {
                            if (filterText != null && filterText.length() > 0) {
                                countSelectedItem++;
                            }
                            DocumentDescriptionItem docItem = new DocumentDescriptionItem();
                            String path = file.getAbsolutePath();
                            docItem.setIdPathFile(path);
                            docItem.setLocalFilePath(path);
                            docItem.setTitle(file.getName());
                            docItem.setExtension(Path.retrieveExtension(file.getName()));
                            // The MIME type is resolved here, per listed file, so only the
                            // returned page pays for lookups.
                            ContentType contentType = new ContentType(getMimeType(file), file.length());
                            docItem.setContentType(contentType);
                            docItem.setSize(file.length());
                            // Last-modified time serves as the creation date, which the date
                            // comparators sort on.
                            docItem.setCreationDate(new Date(file.lastModified()));

                            descs.add(docItem);
                        }
                    }

                    descriptions.setResultList(descs);
                    // With a filter, end item and total count both equal the number of matches.
                    // Without one, end item echoes the requested value and total count is the full
                    // file count, so further pages can be computed.
                    if (filterText != null && filterText.length() > 0) {
                        descriptions.setStartItem(queryDto.getStartItem());
                        descriptions.setEndItem(countSelectedItem);
                        descriptions.setTotalCount(descs.size());
                    } else {
                        descriptions.setStartItem(queryDto.getStartItem());
                        descriptions.setEndItem(queryDto.getEndItem());
                        descriptions.setTotalCount(files.size());
                    }
                }
            }
        } catch (ClassCastException e) {
            throw new ModelException("err_classcast", e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new ModelException("err_illegalargument", e.getMessage(), e);
        } catch (IndexOutOfBoundsException e) {
            throw new ModelException("err_outofbounds", e.getMessage(), e);
        }
        return descriptions;
    }

    /**
     * Returns a list of description items representing the local files previously found.
     * @return local files descriptions
     */
    public final List<DescriptionItem> getDescriptionItems() {
        // Unlike getDescriptions, converts every file with no paging or filtering, and also sets
        // the file name. files must have been filled by getFiles or hasFiles first.
        List<DescriptionItem> descs = new ArrayList<DescriptionItem>();
        DocumentDescriptionItem docItem;
        File file;
        Iterator<File> fileIterator = files.iterator();
        while (fileIterator.hasNext()) {
            file = fileIterator.next();
            docItem = new DocumentDescriptionItem();
            String path = file.getAbsolutePath();
            docItem.setIdPathFile(path);
            docItem.setLocalFilePath(path);
            docItem.setTitle(file.getName());
            docItem.setFileName(file.getName());
            docItem.setExtension(Path.retrieveExtension(file.getName()));
            ContentType contentType = new ContentType(getMimeType(file), file.length());
            docItem.setContentType(contentType);
            docItem.setSize(file.length());
            docItem.setCreationDate(new Date(file.lastModified()));
            descs.add(docItem);
        }
        return descs;
    }

}

/*
 * Builds Android Bundle objects that carry a selected item's or selection's details to actions,
 * dialogs, downloads and UI updates. Single-item and bulk bundles read paths, names, types and
 * thumbnail data from DescriptionItem objects, using ApiConfigManager for thumbnail sizes,
 * thumbnail URLs and download URLs. The three update builders first resolve the parent group
 * through GroupDescriptionItemManager's cache. They then merge its repository paths with added or
 * removed item paths into a de-duplicated array, together with a count of paths that were already
 * present. The static builders for album art, details and dismissal use no injected state.
 */
package com.bridato.syncdrive.android.ui.util.bundlehelper;

import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileAction.FileMetadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * Each builder allocates and returns a new Bundle; the only instance state is the three final
 * collaborators set at construction.
 */
public class BundleHelper implements Constants {

    /** The key under which createAlbumArtBundle files the item's fingerprint. */
    public static final String GUID = "name";
    /*
    * Permits to populate bundle in order to perform actions on One or
    * more DescriptionItem
    *
    * */

    private final ApiConfigManager apiConfigManager;

    /**
     * Resolves a passed group to its cached instance before that group's repository paths are
     * read, so each merge starts from the cached path list.
     */
    private final GroupDescriptionItemManager groupDescriptionItemManager;

    /**
     * Receives warnings for paths that cannot be removed or added, and debug dumps of the merged
     * path arrays.
     */
    private final Log log;

    @Inject
    public BundleHelper(ApiConfigManager apiConfigManager,
                        GroupDescriptionItemManager groupDescriptionItemManager,
                        Log log) {
        this.apiConfigManager = apiConfigManager;
        this.groupDescriptionItemManager = groupDescriptionItemManager;
        this.log = log;
    }

    /**
     * This method creates a bundle from a given item, adding information from this one
     *
     * @param item is the item selected by the user
     * @param adapterType is the name of the adapter used for this contextual navigation or list navigation.
     * @param nbSelectedItem is the number of items the user has selected on the screen
     * @param dismissDialog is a boolean that set the dialog behavior
     * @return the bundle containing necessary information to perform an action on user's selection
     */
    public final Bundle createItemBundle(DescriptionItem item, String adapterType, int nbSelectedItem, boolean dismissDialog) {
        // In the folder branch only path, name and item_type are set; no thumbnail or
        // content-token keys are written for folders.
        Bundle b = new Bundle();
        if (item instanceof FolderDescriptionItem) {
            b.putString("path", buildFolderPath(item));
            b.putString("name", item.getFileName());
            b.putString("item_type", "BROWSE FOLDER");
        } else {
            // Movie adapters put the raw file name under "name"; every other adapter uses the
            // displayed title. This branch calls equals on adapterType, so it must be non-null for
            // any non-folder item.
            if (adapterType.equals("MOVIE") || adapterType.equals("MOVIES_WITH_SPECIFIC_COLLECTION")
                    || adapterType.equals("MOVIES_WITH_SPECIFIC_TIMELINE")) {
                b.putString("name", item.getFileName());
            } else {
                b.putString("name", item.getDisplayedTitle());
            }
            b.putString("path", item.getIdPathFile());
            b.putString("extension", item.getExtension());
            // For RECENT and ALL lists, item_type comes from the item's own file type; for any
            // other adapter, the adapter name itself is stored as the item type.
            if (adapterType.equals("RECENT") || adapterType.equals("ALL") ) {
                b.putString("item_type", item.getFileType());
            } else {
                b.putString("item_type", adapterType);
            }
            b.putInt("thumbnail_height", item.getThumbnailHeight(apiConfigManager));
            b.putInt("thumbnail_width", item.getThumbnailWidth(apiConfigManager));
            b.putString("content_token", item.getContentToken());
            b.putString("thumbnail_url", item.getThumbnailUrl(apiConfigManager));
        }

        b.putInt("list item count", nbSelectedItem);
        b.putBoolean("delayed_dismiss_dialog", true);

        // A song has already gone through the non-folder branch above. Its hash code is added as a
        // one-element list, the same key and format that createFileListBundle uses for several
        // songs.
        if (item instanceof SongDescriptionItem) {
            ArrayList<Integer> songItemsHashCodeList = new ArrayList<Integer>();
            songItemsHashCodeList.add(item.hashCode());
            b.putIntegerArrayList("song_items_hashcodes", songItemsHashCodeList);
        }
        return b;
    }

    /**
     * Joins repository name, parent path and displayed title, inserting a slash only when the
     * accumulated path does not end with one and the title does not start with one. For repo
     * "docs", parent "a/b" and title "c" it yields " /repository/docs/path=a/b/c"; with parent
     * "a/b/" no slash is added and the result is the same.
     */
    private static String buildFolderPath(DescriptionItem item) {
        // init
        String path = " /repository/" + item.getRepoName() + "/path=" + item.getParentPath();
        // add trailing slash if required
        if (!path.endsWith("/") && !item.getDisplayedTitle().startsWith("/")) path = path + "/";
        // add file name
        return path + item.getDisplayedTitle();
    }

    /*
    * This method creates a bundle from a list of Description Items which are passed
    * It then packages each one in a FileMetadata and sends back the list in order to perform
    * bulk actions
    * */
    public final Bundle createFileListBundle(ArrayList<DescriptionItem> arrayList, boolean dismissDialog) {
        Bundle b = new Bundle();
        ArrayList<FileMetadata> myFiles = new ArrayList<FileMetadata>();
        ArrayList<Integer> songItemsHashCodeList = new ArrayList<Integer>();
        // Folders become metadata holding the built folder path and type "BROWSE FOLDER"; any
        // other item carries its id path and a null type.
        for (DescriptionItem df : arrayList) {
            FileMetadata meta = null;
            if (df instanceof FolderDescriptionItem) {
                meta = new FileMetadata(buildFolderPath(df), "BROWSE FOLDER");
            } else {
                meta = new FileMetadata(df.getIdPathFile(), null);
            }
            myFiles.add(meta);
            if (df instanceof SongDescriptionItem) {
                songItemsHashCodeList.add(df.hashCode());
            }
        }
        // The metadata list is stored even when empty, so an empty input still gives a bundle with
        // an empty list; the song hash list is added only when at least one song was seen.
        b.putSerializable("myfiles_serializable", myFiles);
        b.putBoolean("delayed_dismiss_dialog", true);
        if (songItemsHashCodeList.size() > 0) {
            b.putIntegerArrayList("song_items_hashcodes", songItemsHashCodeList);
        }
        return b;
    }

    /**
     * This method creates a bundle for updating GUI information in case we have only one item to update
     *
     * @param adapterName is the name of the adapter used for this contextual navigation or list navigation
     * @param dfi is the item selected by the user
     * @param df is the item collection parent of the selected item
     * @param deletedItemsCount is the number of item the user has previously deleted
     * @param nbSelectedItem is the number of items the user has selected on the screen
     * @return the bundle containing necessary information to perform an action on the selection
     */
    public final Bundle createSingleItemUpdateBundle(String adapterName, DescriptionItem dfi, GroupDescriptionItem df,
                                               int deletedItemsCount, int nbSelectedItem, boolean dismissDialog) {
        Bundle b = new Bundle();
        // Swaps in the cached group first; every later read of repos path, type, collection name
        // and group UID uses the resolved object.
        df = groupDescriptionItemManager.resolveFromCache(df);
        String path = dfi.getSingleDescriptionItemRepoPath();
        String name = dfi.getTitle();
        List<String> data = df.getReposPath();
        // item_type is written before the null check, so when the group has no repos path list the
        // bundle holds only this key.
        b.putString("item_type", df.getKeyOfGroupDescriptionItemType());
        if (data != null) {
            int existingItemCount = 0;
            // Copying through a HashSet drops duplicate paths and does not keep the original
            // order.
            List<String> dataToUpdate = new ArrayList<String>(new HashSet<String>(data));

            // A deleted item's path is removed, with a warning if it is absent. A kept item's path
            // is appended only if it is new; otherwise existingItemCount becomes 1. Example: paths
            // [a, b, a] and a non-deleted item at c give {a, b, c} and count 0; an item at b gives
            // {a, b} and count 1.
            if (dfi.isDeleted()) {
                if (!dataToUpdate.remove(path)) {
                    log.warning("BundleHelper", "can't find path: %s, newList: %s", path, new ObjectArray(dataToUpdate));
                }
            } else {
                if (!dataToUpdate.contains(path)) {
                    dataToUpdate.add(path);
                } else {
                    existingItemCount++;
                }
            }
        
            // Copies the list into an array in iteration order for putStringArray.
            String[] dataStringtable = new String[dataToUpdate.size()];
            Iterator<String> iterator = dataToUpdate.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                String dataItem = iterator.next();
                dataStringtable[i] = dataItem;
                i++;
            }
            log.debug("BundleHelper", "data.size: %d, containerItem: %s, dataToUpdate: %s", dataStringtable.length, df, new ObjectArray(dataStringtable));
            // adapter_type is omitted when adapterName is null or empty.
            if (!TextUtils.isEmpty(adapterName)) b.putString("adapter_type", adapterName);
            b.putStringArray("repos_path", dataStringtable);
            b.putString("updated_item_name", name);
            b.putString("collection_name", df.getCollectionName());
            b.putString("group_number", df.getGroupUID());
            b.putInt("list item count", nbSelectedItem);
            // deleted_items_index carries the caller's deletedItemsCount unchanged.
            b.putInt("deleted_items_index", deletedItemsCount);
            b.putBoolean("delayed_dismiss_dialog", dismissDialog);
            b.putString("extension", dfi.getExtension());
            b.putString("details_type", dfi.getFileType());
            b.putInt("thumbnail_height", dfi.getThumbnailHeight(apiConfigManager));
            b.putInt("thumbnail_width", dfi.getThumbnailWidth(apiConfigManager));
            b.putString("content_token", dfi.getContentToken());
            b.putString("thumbnail_url", dfi.getThumbnailUrl(apiConfigManager));
            b.putInt("existing_item_count", existingItemCount);
        }
        return b;
    }

    public final Bundle createRepoPathsBundle(String adapterName, String[] paths, GroupDescriptionItem df,
                                        int deletedItemsCount, int nbSelectedItem, boolean unRemove,
                                        boolean dismissDialog) {
        Bundle b = new Bundle();
        // Same cache resolution as the single-item builder; the group's paths and metadata are
        // read from the resolved instance.
        df = groupDescriptionItemManager.resolveFromCache(df);
        List<String> data = new ArrayList<String>();
        List<String> pathsToAdd = new ArrayList<String>();
        for (String path : paths) {
            pathsToAdd.add(path);
        }

        List<String> pathsToRemove = data;

        data = df.getReposPath();
        b.putString("item_type", df.getKeyOfGroupDescriptionItemType());
        if (data != null) {
            int existingItemCount = 0;
            List<String> dataToUpdate = new ArrayList<String>(new HashSet<String>(data));

            for (String pathToRemove : pathsToRemove) {
                if (!dataToUpdate.remove(pathToRemove)) {
                    log.debug("BundleHelper", "can't find path: %s, newList: %s", pathToRemove, new ObjectArray(dataToUpdate));
                }
            }
            // Each supplied path is added only if absent; otherwise existingItemCount is
            // incremented. Example: group paths [a, b] and paths [b, c, c] give [a, b, c] with
            // existingItemCount 2, because b is already present and the second c finds the one
            // added by the first.
            for (String pathToAdd : pathsToAdd) {
                if (!dataToUpdate.contains(pathToAdd)) {
                    if(!dataToUpdate.add(pathToAdd)) {
                        log.warning("BundleHelper", "can't add path: %s, newList: %s", pathToAdd, new ObjectArray(dataToUpdate));
                    }
                } else {
                    existingItemCount++;
                }
            }
            // A second HashSet pass over the merged list, so the array order follows the set, not
            // insertion order.
            dataToUpdate = new ArrayList<String>(new HashSet<String>(dataToUpdate));
            String[] dataStringtable = new String[dataToUpdate.size()];
            Iterator<String> iterator = dataToUpdate.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                String dataItem = iterator.next();
                dataStringtable[i] = dataItem;
                i++;
            }
            log.debug("BundleHelper", "data.size: %d, dataToUpdate: %s", dataStringtable.length, new ObjectArray(dataStringtable));
            if (!TextUtils.isEmpty(adapterName)) b.putString("adapter_type", adapterName);
            b.putStringArray("repos_path", dataStringtable);
            b.putString("collection_name", df.getCollectionName());
            b.putString("group_number", df.getGroupUID());
            b.putInt("list item count", nbSelectedItem);
            // This builder writes 0 for deleted_items_index and false for the dismiss flag.
            // updated_item_count is the number of paths passed, duplicates included.
            b.putInt("deleted_items_index", 0);
            b.putInt("updated_item_count", paths.length);
            b.putInt("existing_item_count", existingItemCount);
            b.putBoolean("delayed_dismiss_dialog", false);
        }
        return b;
    }
    /**
     * Splits the items by isDeleted into removal and addition path lists, then merges them into
     * the cached group's paths the same way createRepoPathsBundle does. Removal runs before
     * addition, so a path that is both removed and re-added ends up present and is not counted as
     * existing.
     */
    public final Bundle createItemsUpdateBundle(String adapterName, List<DescriptionItem> items,
                                          GroupDescriptionItem df, int deletedItemsCount,
                                          int nbSelectedItem, boolean dismissDialog) {
        Bundle b = new Bundle();
        df = groupDescriptionItemManager.resolveFromCache(df);
        List<String> pathsToAdd = new ArrayList<String>();
        List<String> pathsToRemove = new ArrayList<String>();
        for (DescriptionItem item : items) {
            if (item.isDeleted()) {
                pathsToRemove.add(item.getSingleDescriptionItemRepoPath());
            } else {
                pathsToAdd.add(item.getSingleDescriptionItemRepoPath());
            }
        }

        List<String> data = df.getReposPath();
        b.putString("item_type", df.getKeyOfGroupDescriptionItemType());
        if (data != null) {
            int existingItemCount = 0;
            List<String> dataToUpdate = new ArrayList<String>(new HashSet<String>(data));

            // A removal path that is not in the group is only logged at debug level and is
            // otherwise ignored.
            for (String pathToRemove : pathsToRemove) {
                if (!dataToUpdate.remove(pathToRemove)) {
                    log.debug("BundleHelper", "can't find path: %s, newList: %s", pathToRemove, new ObjectArray(dataToUpdate));
                }
            }
            // Example: group [a, b] with items a (deleted), b and c gives [b, c]. Only b counts as
            // already existing, so existing_item_count is 1.
            for (String pathToAdd : pathsToAdd) {
                if (!dataToUpdate.contains(pathToAdd)) {
                    if(!dataToUpdate.add(pathToAdd)) {
                        log.warning("BundleHelper", "can't add path: %s, newList: %s", pathToAdd, new ObjectArray(dataToUpdate));
                    }
                } else {
                    existingItemCount++;
                }
            }
            dataToUpdate = new ArrayList<String>(new HashSet<String>(dataToUpdate));
            String[] dataStringtable = new String[dataToUpdate.size()];
            Iterator<String> iterator = dataToUpdate.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                String dataItem = iterator.next();
                dataStringtable[i] = dataItem;
                i++;
            }
            log.debug("BundleHelper", "data.size: %d, dataToUpdate: %s", dataStringtable.length, new ObjectArray(dataStringtable));
            if (!TextUtils.isEmpty(adapterName)) b.putString("adapter_type", adapterName);
            b.putStringArray("repos_path", dataStringtable);
            b.putString("collection_name", df.getCollectionName());
            b.putString("group_number", df.getGroupUID());
            b.putInt("list item count", nbSelectedItem);
            b.putInt("deleted_items_index", 0);
            // updated_item_count counts every item, deleted ones included, so the example above
            // gives 3.
            b.putInt("updated_item_count", items.size());
            b.putInt("existing_item_count", existingItemCount);
            b.putBoolean("delayed_dismiss_dialog", dismissDialog);
        }
        return b;
    }

    /*
    * This method packages the description item into the download bundle to be sent
    * to the download processor.
    *
    * */
    public final Bundle createDownloadBundle(DescriptionItem df) {
        Bundle b = new Bundle();

        // The download URL from ApiConfigManager is preferred; when it is null, the item's id path
        // goes under "path" instead.
        if (df.getDownloadUrl(apiConfigManager) != null) {
            b.putString("path", df.getDownloadUrl(apiConfigManager));
        } else {
            b.putString("path", df.getIdPathFile());
        }
        // The type is matched by substring. Any type containing SONG adds the transcoded path and
        // MIME type, and any type containing MOVIE or PICTURE adds the content token. A null type
        // adds neither but is still stored under item_type.
        String type = df.getFileType();
        if (type != null && type.contains("SONG")) {
            b.putString("path_transcoded", df.getTranscodedPath());
            b.putString("mime_type", df.getContentType().getType());
        }
        if (type != null && (type.contains("MOVIE")
                || type.contains("PICTURE"))) {
            b.putString("content_token", df.getContentToken());
        }
        b.putString("item_type", type);
        // getContentType() is dereferenced for the size on every item, not only songs, so it must
        // be non-null here.
        b.putLong("size", df.getContentType().getSize());
        b.putString("title", df.getFileName());
        b.putString("name", df.getFileName());
        b.putString("share_uid", df.getShareUid());
        b.putString("server", df.getServer());
        b.putString("itemUid", df.getItemUid());

        return b;
    }

    /**
     * Identifies album art by the decimal String.hashCode of the file name joined with the file
     * size; for song groups, the displayed title and element count are appended. Example: name "x"
     * and size 10 give the string "x10", and a group titled "T" with 3 elements gives "x10T3". The
     * hash goes under "name", the key that GUID holds.
     */
    public static Bundle createAlbumArtBundle(DescriptionItem descriptionItem, String path) {
        // This is a sort of fingerprint to uniquely identify a SongGroupsDescriptionItem
        String hashItem = descriptionItem.getFileName() + descriptionItem.getFileSize();
        if (descriptionItem instanceof SongGroupsDescriptionItem) {
            SongGroupsDescriptionItem songGroup = (SongGroupsDescriptionItem) descriptionItem;
            hashItem += songGroup.getDisplayedTitle() + songGroup.getNumberOfElements();
        }
        Bundle albumArtBundle = new Bundle();
        albumArtBundle.putString("path", path);
        albumArtBundle.putString("item_type", "SONG_ALBUM_ART");
        albumArtBundle.putString("name", String.valueOf(hashItem.hashCode()));
        // MODE is fixed at 1 here, whereas createDetailsBundle takes the mode from its caller.
        albumArtBundle.putInt("MODE", 1);
        albumArtBundle.putString("content_token", descriptionItem.getContentToken());
        return albumArtBundle;
    }

    /**
     * Files get their id path and the caller's item type. Folders get the parent path, with the
     * displayed title, repository and "BROWSE FOLDER" under separate keys instead of one joined
     * path.
     */
    public static Bundle createDetailsBundle(DescriptionItem item, int mode, boolean isFolder, String itemType) {
        Bundle bundle = new Bundle();
        bundle.putInt("MODE", mode);

        if (!isFolder) {
            bundle.putString("path", item.getIdPathFile());
            bundle.putString("item_type", itemType);
        } else {
            bundle.putString("path", item.getParentPath());
            bundle.putString("item_type", "BROWSE FOLDER");
            bundle.putString("name", item.getDisplayedTitle());
            bundle.putString("repository", item.getRepoName());
        }
        // The DV server is used when it is non-null and non-empty; otherwise the item's plain
        // server is used.
        bundle.putString("server", TextUtils.isEmpty(item.getDvServer()) ? item.getServer() : item.getDvServer());
        bundle.putString("share_uid", item.getShareUid());
        // As in the download bundle, getContentType() must be non-null for both files and folders.
        bundle.putString("mime_type", item.getContentType().getType());
        bundle.putString("extension", item.getExtension());
        return bundle;
    }

    /**
     * Carries only the dismiss flag, taken directly from the argument.
     */
    public static Bundle createDismissBundle(boolean dismiss) {
        Bundle result = new Bundle();
        result.putBoolean("delayed_dismiss_dialog", dismiss);
        return result;
    }
}

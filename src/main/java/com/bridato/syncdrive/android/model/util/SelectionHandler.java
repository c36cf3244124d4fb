/*
 * Keeps one shared selection in a LinkedHashSet, so iteration follows pick order and an item added
 * twice keeps its first place. Whether two items count as the same rests on DescriptionItem's
 * equals and hashCode. Every method locks the set itself, so edits from different threads are
 * serialized, and readers get a copied list or counts rather than the live set. updateSelection
 * rewrites group items in place after their collection changed.
 */
package com.bridato.syncdrive.android.model.util;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The items the user has picked for a share or an album, kept in the order they were picked; an
 * item is held once.
 */
@Singleton
public class SelectionHandler {

    private final Set<DescriptionItem> selection = new LinkedHashSet<DescriptionItem>();

    private final Log log;

    @Inject
    public SelectionHandler(Log log) {
        this.log = log;
    }

    public final void addToSelection(List<? extends DescriptionItem> items) {
        // A null list is ignored without taking the lock.
        if (items == null) {
            return;
        }
        synchronized (selection) {
            // Items already present keep their position and only new ones go to the end. Example:
            // a selection of A, B plus the list B, C gives A, B, C.
            selection.addAll(items);
            log.debug("SelectionHandler", "addToSelection(%d): %d selected", items.size(), selection.size());
        }
    }

    /** Removes the items; returns how many stay selected. */
    public final int removeFromSelection(List<? extends DescriptionItem> items) {
        synchronized (selection) {
            // A null list removes nothing but still reports the current size.
            if (items != null) {
                selection.removeAll(items);
            }
            return selection.size();
        }
    }

    public final void clearSelection() {
        synchronized (selection) {
            selection.clear();
        }
    }

    public final List<DescriptionItem> getSelection() {
        synchronized (selection) {
            // The copy is taken under the lock, so callers can iterate or change it while other
            // threads edit the selection.
            return new ArrayList<DescriptionItem>(selection);
        }
    }

    /**
     * After a playlist or album was changed, the selected groups take its new item paths and, when
     * it was renamed, its new name.
     */
    public final void updateSelection(List<String> repositoryPaths, String userId, String newName) {
        synchronized (selection) {
            // Changes items inside the set without re-adding them, so their order stays. This
            // holds only while the setters leave the fields that equals and hashCode use
            // unchanged.
            for (DescriptionItem item : selection) {
                if (item instanceof GroupDescriptionItem) {
                    if (repositoryPaths != null) {
                        ((GroupDescriptionItem) item).setReposPath(new ArrayList<String>(repositoryPaths));
                    }
                    // A null or empty name keeps the current collection name, and a null path list
                    // keeps the current paths, so either part can be updated alone.
                    if (!TextUtils.isEmpty(newName)) {
                        item.setCollectionName(newName);
                    }
                }
            }
            // userId is only logged. It does not narrow which groups are updated, so every
            // selected group takes these paths.
            log.debug("SelectionHandler", "updateSelection(user=%s, name=%s)", userId, newName);
        }
    }

    /** How many items of each kind are selected. */
    public final SelectionHandler$SelectionMetaData getSelectionMetaData() {
        SelectionHandler$SelectionMetaData data = new SelectionHandler$SelectionMetaData();
        synchronized (selection) {
            for (DescriptionItem item : selection) {
                // The first matching type wins, so if one item type extends another, the order of
                // these checks decides its counter. Example: two pictures and one contact give
                // pictureCount 2, contactCount 1 and totalCount 3.
                if (item instanceof PictureDescriptionItem) {
                    data.pictureCount++;
                } else if (item instanceof MovieDescriptionItem) {
                    data.videoCount++;
                } else if (item instanceof SongDescriptionItem) {
                    data.songCount++;
                } else if (item instanceof DocumentDescriptionItem) {
                    data.documentCount++;
                } else if (item instanceof NotSupportedDescriptionItem) {
                    data.notSupportedCount++;
                } else if (item instanceof FolderDescriptionItem) {
                    data.folderCount++;
                } else if (item instanceof PictureAlbumsDescriptionItem) {
                    data.albumCount++;
                } else if (item instanceof SongGroupsDescriptionItem) {
                    data.playlistCount++;
                } else if (item instanceof VideoCollectionsDescriptionItem) {
                    data.galleryCount++;
                } else if (item instanceof TimeLineDescriptionItem) {
                    data.storyCount++;
                } else if (item instanceof ContactsDescriptionItem) {
                    data.contactCount++;
                } else if (item instanceof GroupsDescriptionItem) {
                    data.groupCount++;
                }
                data.totalCount++;
            }
        }
        return data;
    }
}

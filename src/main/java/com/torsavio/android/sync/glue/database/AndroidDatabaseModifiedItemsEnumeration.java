/*
 * Extends the all-items walk to return only items that changed since the last sync, in three
 * phases: groups, then contacts, then ids present only in the snapshot. Contacts are first read
 * without fields and filled only when their record is missing or its version differs. Items whose
 * modification stays 0 are skipped. The deleted-id list is computed once, after contacts run out.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.android.Session;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;

import java.util.Enumeration;

public class AndroidDatabaseModifiedItemsEnumeration
extends AndroidDatabaseAllItemsEnumeration {
    /**
     * Stays true while the group DAO still yields items; the contact phase starts only after it
     * turns false.
     */
    private boolean isGroupExists = true;
    private Enumeration<String> fDeletedIdsEnum = null;

    public AndroidDatabaseModifiedItemsEnumeration(AndroidDatabase db) {
        super(db);
    }

    public boolean hasMoreElements() throws DatabaseException {
        AndroidDatabaseItem nextItem;
        Session session = (Session)this.fBundleContext.getService(Session.class.getName());
        // Read on every call, so a preference change applies to the next fetched item.
        boolean contactpicturesyncdisabled = session.getPreferences().getBoolean("contactpicturesyncdisabled", false);
        if (this.fHasMoreItems && this.fFetchedItem == null) {
            nextItem = null;
            while (this.isGroupExists) {
                if (this.fDatabase.getMobileGroupDAO() != null) {
                    nextItem = this.fDatabase.getMobileGroupDAO().getNextDatabaseItem();
                }
                if (nextItem == null) {
                    this.isGroupExists = false;
                    break;
                }
                nextItem.setId("g" + nextItem.getId());
                this.CheckGroupItemForModificationAndUpdateSnapshot(nextItem);
                if (nextItem.modification() == 0) continue;
                this.fFetchedItem = nextItem;
                break;
            }
            while (!this.isGroupExists && (nextItem = this.fDatabase.getDAO().getNextDatabaseItemWithoutFields()) != null) {
                try {
                    Long crc = this.fDatabase.getDataSnapshot().getCrc(nextItem);
                    Long photoCrc = this.fDatabase.getDataSnapshot().getPhotoCrc(nextItem);
                    // No record means a new item, so the full fields are loaded, since only
                    // headers were read.
                    if (crc == null) {
                        nextItem.setModification(1);
                        this.fDatabase.getDAO().fillCurrentDatabaseItem(nextItem);
                        this.fDatabase.updateItemCrc(nextItem);
                    } else if ((int)(crc >> 32) != nextItem.getVersion()) {
                        this.fDatabase.getDAO().fillCurrentDatabaseItem(nextItem);
                        int snapshotCrc = crc.intValue();
                        this.fDatabase.updateItemCrc(nextItem);
                        // A missing photo record counts as checksum 0, so a contact without a
                        // stored photo matches when its current photo checksum is also 0.
                        if (photoCrc == null) {
                            photoCrc = 0L;
                        }
                        // Equal checksums mean only the version moved, so the record is refreshed
                        // instead of a change being reported.
                        if (nextItem.getCrc() == snapshotCrc && nextItem.getPhotocrc() == photoCrc.intValue()) {
                            this.fDatabase.updateSnapshot(nextItem);
                        } else {
                            this.fDatabase.detectContactModification(nextItem, contactpicturesyncdisabled);
                        }
                    }
                } catch (DataSnapshotException e) {
                    throw new DatabaseException("failed to check item modification", (Throwable)e);
                }
                nextItem.setDatabase(this.fDatabase);
                this.fDatabase.notifyDatabaseObserver(1);
                this.fDatabase.cacheDatabaseItem(nextItem);
                // When the version matches, nothing here sets a modification, so the item is
                // returned only if the value it already carries is nonzero.
                if (nextItem.modification() == 0) continue;
                // Modification 3 hands out the result of removePhotoField instead of the item
                // itself.
                this.fFetchedItem = nextItem.modification() == 3 ? this.fDatabase.removePhotoField(nextItem) : nextItem;
                break;
            }
            if (this.fFetchedItem == null) {
                if (this.fDeletedIdsEnum == null) {
                    try {
                        // The database's checksum cache serves as the list of live items to check
                        // against the snapshot; the result is kept so later calls keep draining
                        // it.
                        this.fDeletedIdsEnum = this.fDatabase.getDataSnapshot().missing(this.fDatabase.getCrcCache().elements());
                    } catch (DataSnapshotException e) {
                        throw new DatabaseException("failed to get missing items", (Throwable)e);
                    }
                }
                if (this.fDeletedIdsEnum.hasMoreElements()) {
                    nextItem = new AndroidDatabaseItem(this.fDatabase);
                    nextItem.setId(this.fDeletedIdsEnum.nextElement());
                    // Ids left only in the snapshot come back as bare items with just an id and
                    // modification 4.
                    nextItem.setModification(4);
                    this.fDatabase.cacheDatabaseItem(nextItem);
                    this.fFetchedItem = nextItem;
                }
            }
            if (this.fFetchedItem == null) {
                this.fHasMoreItems = false;
            }
        }
        return this.fFetchedItem != null;
    }

    /**
     * No record gives 1; a new version with a different checksum gives 2. A new version with the
     * same checksum only refreshes the record, and a matching version changes nothing. The item is
     * then attached, reported to the observer and cached.
     */
    private void CheckGroupItemForModificationAndUpdateSnapshot(AndroidDatabaseItem item) throws DatabaseException {
        try {
            // the exception may reach here undeclared
            if (false) {
                throw (DataSnapshotException) null;
            }
            Long crc = this.fDatabase.getDataSnapshot().getCrc(item);
            if (crc == null) {
                item.setModification(1);
                this.fDatabase.updateItemCrc(item);
            } else if ((int)(crc >> 32) != item.getVersion()) {
                int snapshotCrc = crc.intValue();
                this.fDatabase.updateItemCrc(item);
                if (item.getCrc() != snapshotCrc) {
                    item.setModification(2);
                } else {
                    this.fDatabase.updateSnapshot(item);
                }
            }
        } catch (DataSnapshotException e) {
            throw new DatabaseException("failed to check item modification", (Throwable)e);
        }
        item.setDatabase(this.fDatabase);
        this.fDatabase.notifyDatabaseObserver(1);
        this.fDatabase.cacheDatabaseItem(item);
    }
}

/*
 * Walks every group and then every contact once, handing each out as modification 1 after its
 * checksum is computed and it is cached in the database. hasMoreElements prefetches one item into
 * fFetchedItem and nextElement hands it over and clears the slot, so repeated hasMoreElements
 * calls do not skip items.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.NoSuchElementException;

public class AndroidDatabaseAllItemsEnumeration
implements DatabaseEnumeration {
    protected AndroidDatabase fDatabase;
    protected AndroidDatabaseItem fFetchedItem;
    protected boolean fHasMoreItems;
    protected BundleContext fBundleContext;
    /**
     * Turns false once the group DAO yields null or is absent; from then on only the contact DAO
     * is asked.
     */
    private boolean isGroupItemExist = true;

    public AndroidDatabaseAllItemsEnumeration(AndroidDatabase table) {
        this.fDatabase = table;
        this.fFetchedItem = null;
        this.fHasMoreItems = true;
        this.fBundleContext = this.fDatabase.getBundleContext();
    }

    public boolean hasMoreElements() throws DatabaseException {
        if (this.fHasMoreItems && this.fFetchedItem == null) {
            AndroidDatabaseItem item = this.getNextDatabaseItem();
            if (item != null) {
                item.setDatabase(this.fDatabase);
                this.fDatabase.updateItemCrc(item);
                this.fDatabase.notifyDatabaseObserver(1);
                item.setModification(1);
                this.fDatabase.cacheDatabaseItem(item);
                this.fFetchedItem = item;
            } else {
                // Once the DAOs are exhausted, later calls return false without querying them
                // again.
                this.fHasMoreItems = false;
            }
        }
        return this.fFetchedItem != null;
    }

    /**
     * Group ids get a g prefix, which getSnapshotSize relies on to tell them apart from contact
     * ids.
     */
    private AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException {
        AndroidDatabaseItem item = null;
        if (this.isGroupItemExist) {
            if (this.fDatabase.getMobileGroupDAO() != null) {
                item = this.fDatabase.getMobileGroupDAO().getNextDatabaseItem();
            }
            if (item != null) {
                item.setId("g" + item.getId());
                return item;
            }
            this.isGroupItemExist = false;
        }
        item = this.fDatabase.getDAO().getNextDatabaseItem();
        return item;
    }

    public DatabaseItem nextElement() throws DatabaseException {
        if (!this.hasMoreElements()) {
            throw new NoSuchElementException();
        }
        AndroidDatabaseItem element = this.fFetchedItem;
        this.fFetchedItem = null;
        return element;
    }
}

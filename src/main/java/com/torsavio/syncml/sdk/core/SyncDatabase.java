/*
 * Binds one configured dataclass to its local Database for a sync session and answers the session
 * core's questions about it: URIs, sync type and alert code, anchors, limits and hierarchy.
 * Outgoing items come from a FlatDatabaseTraverser built on first use, which also applies incoming
 * adds, replaces and deletes and records acknowledged items until endBatch commits them. The next
 * anchor is fetched once and reused, so commitNextAnchor stores the value announced earlier. A
 * server-to-local id table lets children from the server find their local parent.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One database in a sync session: the local Database of a dataclass with its sync type, anchors,
 * the traverser over the items to send, and the server-to-local id mapping of hierarchical
 * stores. The source URI is the dataclass name, the target URI the server's URI for it.
 */
class SyncDatabase {
    /**
     * Alert codes that change how items are sent: slow sync and refresh from the client send every
     * record, while one-way and refresh from the server send none.
     */
    private static final int SLOW = 201;
    private static final int ONE_WAY_FROM_SERVER = 204;
    private static final int REFRESH_FROM_CLIENT = 203;
    private static final int REFRESH_FROM_SERVER = 205;
    /** SyncML sync types 1 to 6 (two-way, slow, one-way and refresh either way). */
    private static final int[] SYNC_CAPABILITIES = {1, 2, 3, 4, 5, 6};

    private final Database database;
    private final String sourceUri;
    private final String targetUri;
    private int syncType;
    private int currentMode;
    private String nextAnchor;
    private DatabaseTraverser traverser;
    private final Hashtable<String, String> idMapping = new Hashtable<String, String>();

    SyncDatabase(SyncSettings.SyncDataclass dataclass, DatabaseFactory factory, String clientId)
            throws ConfigurationException {
        // The factory is checked first, so a missing one is reported as a configuration problem
        // rather than as a NullPointerException.
        if (factory == null) {
            throw new ConfigurationException("no database factory");
        }
        try {
            database = factory.getDatabase(dataclass.getName(), clientId);
        } catch (DatabaseException e) {
            throw new ConfigurationException("failed to open database " + dataclass.getName(), e);
        }
        if (database == null) {
            throw new ConfigurationException("no database for " + dataclass.getName());
        }
        sourceUri = dataclass.getName();
        targetUri = dataclass.getUri();
        // The configured mode is only the starting sync type; setSyncType and setCurrentMode can
        // change what is alerted later.
        syncType = dataclass.getSyncMode();
    }

    Database getDatabase() {
        return database;
    }

    String getUri() {
        return sourceUri;
    }

    String getSourceUri() {
        return sourceUri;
    }

    String getTargetUri() {
        return targetUri;
    }

    String getDisplayName() {
        return sourceUri;
    }

    Vector getContentTypes() {
        return database.getContentTypes();
    }

    Vector<DatabaseSupportedField> getSupportedFields(ContentType contentType) throws DatabaseException {
        return database.getSupportedFields(contentType);
    }

    int[] getSyncCapabilities() {
        // The same static array is returned every time, so a caller that writes into it changes it
        // for every instance.
        return SYNC_CAPABILITIES;
    }

    boolean isHierarchical() {
        return database.supportsHierarchy();
    }

    void setSyncType(int syncType) {
        this.syncType = syncType;
    }

    /** The sync type agreed for this session, such as 200 two-way or 201 slow. */
    int getSyncState() {
        return syncType;
    }

    /** A mode that overrides the sync type in the alert, such as 225 to resume; 0 for none. */
    void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    /** The alert code sent for this database. */
    int getSyncMode() {
        // With syncType 200 and currentMode 225 the alert is 225; after setCurrentMode(0) it is
        // 200 again.
        return currentMode != 0 ? currentMode : syncType;
    }

    /** Slow syncs and refreshes from the client send every record as an add. */
    boolean isRefreshSync() {
        return syncType == SLOW || syncType == REFRESH_FROM_CLIENT;
    }

    void resetDatabase() throws DatabaseException {
        database.reset();
    }

    void setTimeout(int seconds) {
        database.setOperationsTimeout(seconds);
    }

    String getLastAnchor() throws DatabaseException {
        return database.getAnchor();
    }

    /** Taken once per session, so the alert and the final commit use the same anchor. */
    String getNextAnchor() throws DatabaseException {
        if (nextAnchor == null) {
            // A null from the database leaves the cache empty, so the next call asks the database
            // again.
            nextAnchor = database.getNextAnchor();
        }
        return nextAnchor;
    }

    void commitNextAnchor() throws DatabaseException {
        // Stores the anchor cached by getNextAnchor, fetching one first if none has been taken
        // yet.
        database.setAnchor(getNextAnchor());
    }

    /** Largest item the database takes, or null when it sets no limit. */
    String getMaxObjSize() {
        int size = database.getMaxItemSize();
        // Zero or a negative size means no limit and gives null; 4096 gives "4096".
        return size > 0 ? Integer.toString(size) : null;
    }

    private DatabaseTraverser traverser() {
        if (traverser == null) {
            // Created on first use and then kept for the session, so every later call shares its
            // position and its recorded statuses.
            traverser = new FlatDatabaseTraverser(this, sourceUri);
        }
        return traverser;
    }

    /** Nothing is sent in a sync the server drives alone. */
    boolean hasMoreItems() throws DatabaseException {
        // This check comes before the traverser, so these syncs never create one just to answer.
        if (syncType == ONE_WAY_FROM_SERVER || syncType == REFRESH_FROM_SERVER) {
            return false;
        }
        return traverser().hasMore();
    }

    DatabaseItem nextItem() {
        return traverser().next();
    }

    /** The last item read comes again from the next nextItem call. */
    void pushBackItem() {
        traverser().rewindToPreviousRecord();
    }

    /**
     * A server status for one of our changes: a success records the item so endBatch marks it
     * as synced.
     */
    void applyStatus(SyncMLStatus status) {
        // A status without a source reference or data names no item or no result, and is ignored.
        if (status.getSourceRef() == null || status.getData() == null) {
            return;
        }
        int code;
        try {
            // The data is trimmed first, so " 201" counts; text such as "OK" is ignored.
            code = Integer.parseInt(status.getData().trim());
        } catch (NumberFormatException e) {
            return;
        }
        // Only 2xx codes record the item: 200 and 201 do, while 418 and 500 do not.
        if (code >= 200 && code < 300) {
            traverser().saveStatus(status.getSourceRef());
        }
    }

    /**
     * Ends the batch of changes sent: the acknowledged items are marked as synced, unless batch
     * mode marked them when they were sent.
     */
    void endBatch(boolean batchMode) {
        // When no traverser was ever created there is nothing to mark; commitClientRecords runs in
        // every case.
        if (!batchMode && traverser != null) {
            traverser.commit();
        }
        database.commitClientRecords();
    }

    DatabaseItem addItem(String target, byte[] data, String contentType, String localId) throws DatabaseException {
        return traverser().create(target, data, contentType, localId);
    }

    void addItems(Vector<DatabaseItem> items) throws DatabaseException {
        traverser().add(items);
    }

    void replaceItems(Vector<DatabaseItem> items) throws DatabaseException {
        traverser().replace(items);
    }

    void deleteItems(Vector<DatabaseItem> items) throws DatabaseException {
        traverser().delete(items);
    }

    void clearIdMapping() {
        idMapping.clear();
    }

    /** Links a server id to the local id created for it; nulls are not kept. */
    void addIdMapping(String serverId, String localId) {
        if (serverId != null && localId != null) {
            // Hashtable rejects null keys and values, which is why the check above is needed.
            idMapping.put(serverId, localId);
        }
    }

    /**
     * Local id of the parent of an item from the server: the target parent it names, or the
     * local id mapped to its source parent.
     */
    String resolveLocalId(SyncMLItem item) {
        // An explicit target parent is already a local id and takes precedence over the mapping;
        // an unmapped source parent gives null.
        if (item.getTargetParent() != null) {
            return item.getTargetParent();
        }
        return item.getSourceParent() != null ? idMapping.get(item.getSourceParent()) : null;
    }

    void close() throws DatabaseException {
        database.close();
    }
}

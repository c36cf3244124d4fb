/*
 * Holds one contact or group record as the sync engine sees it: id, fields, content type, version,
 * content checksum, photo field and checksum, and account name. Binary value access and marking
 * are delegated to the owning AndroidDatabase. For that reason fDatabase must be set, through the
 * constructor or setDatabase, before those calls. The snapshot keys for the photo checksum and the
 * account name are built from the id with fixed suffixes.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Vector;

public class AndroidDatabaseItem
implements DatabaseItem {
    private AndroidDatabase fDatabase;
    private String fTarget;
    private String fContentType;
    private Vector<DatabaseField> fFields;
    private String fId;
    /**
     * Set by the enumerations: 1 for an item with no snapshot record, 2 for a group whose checksum
     * differs, and 4 for an id found only in the snapshot. A 3 makes the modified enumeration
     * strip the photo field, and a 0 makes it skip the item.
     */
    private int fModification;
    /**
     * The snapshot packs this checksum and fVersion into one long, with the version in the high
     * half.
     */
    private int fCrc;
    private int fVersion;
    private DatabaseField photofield;
    private boolean photoExist;
    private int photocrc;
    private String accountName;

    public AndroidDatabaseItem() {
        this.fDatabase = null;
    }

    public AndroidDatabaseItem(AndroidDatabase table) {
        this.fDatabase = table;
    }

    public String getContentType() {
        return this.fContentType;
    }

    public String getTarget() {
        return this.fTarget;
    }

    public void setTarget(String target) {
        this.fTarget = target;
    }

    public void setContentType(String contentType) {
        this.fContentType = contentType;
    }

    public Vector<DatabaseField> getFields() {
        return this.fFields;
    }

    public void setFields(Vector<DatabaseField> fields) {
        this.fFields = fields;
    }

    public String getId() {
        return this.fId;
    }

    public void setId(String id) {
        this.fId = id;
    }

    public int getCrc() {
        return this.fCrc;
    }

    public void setCrc(int crc) {
        this.fCrc = crc;
    }

    public String getParentId() {
        return null;
    }

    public boolean isFieldLevel() {
        return false;
    }

    /**
     * Passes the flag to the database, turning a SyncplatformServiceException into a
     * DatabaseException.
     */
    public void mark(boolean flag) throws DatabaseException {
        try {
            // the exception may reach here undeclared
            if (false) {
                throw (SyncplatformServiceException) null;
            }
            this.fDatabase.markDatabaseItem(this, flag);
        } catch (SyncplatformServiceException e) {
            throw new DatabaseException("External cache folder exception");
        }
    }

    public int modification() {
        return this.fModification;
    }

    public void setModification(int mod) {
        this.fModification = mod;
    }

    public byte[] getBinaryValue() throws DatabaseException {
        return this.fDatabase.getItemBinaryValue(this);
    }

    public void setBinaryValue(byte[] bytes) throws DatabaseException {
        this.fDatabase.setItemBinaryValue(this, bytes);
    }

    public void setDatabase(AndroidDatabase fDatabase) {
        this.fDatabase = fDatabase;
    }

    public void setVersion(int ver) {
        this.fVersion = ver;
    }

    public int getVersion() {
        return this.fVersion;
    }

    public DatabaseField getPhotoField() {
        return this.photofield;
    }

    public boolean photoExist() {
        return this.photoExist;
    }

    public void setPhotoField(DatabaseField photofield) {
        this.photofield = photofield;
    }

    public void setPhotoexistance(boolean existance) {
        this.photoExist = existance;
    }

    /**
     * Key under which the snapshot stores this item's photo checksum; it follows every setId call,
     * including the g prefix given to groups.
     */
    @Override
    public String getPhotoId() {
        return this.fId + "0x1fa18b380da2371c";
    }

    public int getPhotocrc() {
        return this.photocrc;
    }

    public void setPhotocrc(int crc) {
        this.photocrc = crc;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public String getAccountName() {
        return this.accountName;
    }

    /**
     * Key under which the snapshot stores the account name; getItemID in the snapshot strips the
     * suffix back off.
     */
    @Override
    public String getGoogleAccountId() {
        return this.fId + "GMAIL";
    }
}

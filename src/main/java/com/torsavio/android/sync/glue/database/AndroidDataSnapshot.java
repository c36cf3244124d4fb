/*
 * Keeps a record of each item as it was at the last sync, stored in a SettingsStorage as one long
 * per item id: the high 32 bits hold a version and the low 32 bits hold a content checksum. The
 * enumerations compare live items against these records through getCrc, changed and
 * detectContactOrPictureModification, and write them back with update and updateVersion. The same
 * storage also holds photo checksum keys (the item id plus the suffix getPhotoId appends) and
 * account-name keys (the item id plus GMAIL). missing, getSnapshotSize and the Google cleanup
 * methods tell these kinds of key apart by suffix. Each storage failure is rewrapped as
 * DataSnapshotException.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.lss.ChecksumCalculation;
import com.torsavio.syncml.sdk.lss.DataSnapshot;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.lss.HashcodeCalc;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableLong;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class AndroidDataSnapshot implements DataSnapshot {
    /**
     * Default checksum calculators, which the setters can replace; fPhotoCrcCalc is the one
     * detectContactOrPictureModification uses to recompute photo checksums.
     */
    private ChecksumCalculation fCrcCalc;
    private ChecksumCalculation fPhotoCrcCalc;
    protected SettingsStorage fSettingsStorage;

    public AndroidDataSnapshot(SettingsStorage settingsStorage) {
        this.fCrcCalc = new HashcodeCalc();
        this.fPhotoCrcCalc = new HashcodeCalc();
        this.fSettingsStorage = settingsStorage;
    }

    /**
     * Requires an AndroidDatabaseItem, or the cast fails. The new checksum always replaces the
     * stored one, but the stored version is kept when it is higher than the item's: stored 7 with
     * item 5 gives version 7 and the new checksum, and stored 5 with item 7 also gives 7.
     */
    public void update(DatabaseItem item) throws DataSnapshotException {
        try {
            long value;
            AndroidDatabaseItem androidDatabaseItem = (AndroidDatabaseItem) item;
            Long storedCrc = this.getCrc(item);
            if (storedCrc != null) {
                int version = (int)(storedCrc >> 32);
                value = version > androidDatabaseItem.getVersion() ? this.combineIntegersToLong(version, androidDatabaseItem.getCrc()) : this.combineIntegersToLong(androidDatabaseItem.getVersion(), androidDatabaseItem.getCrc());
            } else {
                value = this.combineIntegersToLong(androidDatabaseItem.getVersion(), androidDatabaseItem.getCrc());
                // Only for an item with no record yet, an account name ending in @gmail.com is
                // saved as bytes under the item's GMAIL key, where getGoogleIds and
                // cleanGoogleContacts later find it.
                if (item.getAccountName() != null && item.getAccountName().endsWith("@gmail.com")) {
                    this.fSettingsStorage.set(item.getGoogleAccountId(), item.getAccountName().getBytes());
                }
            }
            this.fSettingsStorage.set(item.getId(), new StorableLong(Long.valueOf(value)));
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
    }

    /**
     * Replaces only the version half of a record and keeps its checksum; nothing is written when
     * the version already matches. The stored value is unboxed directly, so id must already have a
     * record. Failures escape through sneakyThrow as an undeclared DataSnapshotException.
     */
    public void updateVersion(String id, int ver) {
        try {
            StorableLong storedValue = (StorableLong) this.fSettingsStorage.get(id, new StorableLong());
            int crc = storedValue.getValue().intValue();
            if ((int)(storedValue.getValue() >> 32) != ver) {
                storedValue.setValue(Long.valueOf(this.combineIntegersToLong(ver, crc)));
                this.fSettingsStorage.set(id, storedValue);
            }
        } catch (SettingsStorageException e) {
            throw sneakyThrow(new DataSnapshotException("settings store failure", (Throwable)e));
        }
    }

    /**
     * Packs version into the high 32 bits and crc into the low 32. Masking stops sign extension:
     * version 3 and crc -1 give 0x00000003FFFFFFFF, whereas an unmasked -1 would set all 64 bits.
     */
    private long combineIntegersToLong(int version, int crc) {
        return ((long)version & 0xFFFFFFFFL) << 32 | ((long)crc & 0xFFFFFFFFL);
    }

    public void delete(String id) throws DataSnapshotException {
        try {
            this.fSettingsStorage.delete(id);
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
    }

    /**
     * Returns the whole packed record, or null when the item has none; callers split it with >> 32
     * and intValue().
     */
    public Long getCrc(DatabaseItem item) {
        try {
            StorableLong storedCrc = (StorableLong) this.fSettingsStorage.get(item.getId(), new StorableLong());
            return storedCrc.getValue();
        } catch (SettingsStorageException e) {
            throw sneakyThrow(new DataSnapshotException("settings store failure", (Throwable)e));
        }
    }

    /**
     * Reads the record under the item's photo key rather than its id, so null means no photo
     * checksum is stored.
     */
    public Long getPhotoCrc(DatabaseItem item) throws DataSnapshotException {
        try {
            StorableLong storedCrc = (StorableLong) this.fSettingsStorage.get(item.getPhotoId(), new StorableLong());
            return storedCrc.getValue();
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
    }

    /**
     * Only the version half is compared: a missing record or a different version counts as
     * changed, but a differing checksum with the same version does not.
     */
    public boolean changed(DatabaseItem databaseItem) throws DataSnapshotException {
        try {
            StorableLong storedCrc = (StorableLong) this.fSettingsStorage.get(databaseItem.getId(), new StorableLong());
            Long crc = storedCrc.getValue();
            if (crc == null) {
                return true;
            }
            if ((int)(crc >> 32) != ((AndroidDatabaseItem)databaseItem).getVersion()) {
                return true;
            }
            return false;
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
    }

    public boolean exists(String id) throws DataSnapshotException {
        try {
            StorableLong storedCrc = (StorableLong) this.fSettingsStorage.get(id, new StorableLong());
            return storedCrc.getValue() != null;
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
    }

    public void close() throws DataSnapshotException {
        try {
            this.fSettingsStorage.close();
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
    }

    /**
     * Returns stored ids that no current item matches. It first collects every stored key except
     * photo and GMAIL keys, then strikes off each id from allItemsEnum. Stored {a, b, aGMAIL}
     * against items {a} leaves {b}. Each contains and remove scans the vector, so the cost grows
     * with stored ids times items.
     */
    public Enumeration missing(Enumeration allItemsEnum) throws DataSnapshotException {
        Vector missingItems = new Vector();
        try {
            Enumeration snapShotEnum = this.fSettingsStorage.names();
            while (snapShotEnum.hasMoreElements()) {
                String currentId = (String)snapShotEnum.nextElement();
                if (currentId.endsWith("0x1fa18b380da2371c") || currentId.endsWith("GMAIL")) continue;
                missingItems.add(currentId);
            }
            while (allItemsEnum.hasMoreElements()) {
                DatabaseItem currentItem = (DatabaseItem)allItemsEnum.nextElement();
                String currentId = currentItem.getId();
                if (!missingItems.contains(currentId)) continue;
                missingItems.remove(currentId);
            }
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
        return missingItems.elements();
    }

    public void reset() throws DataSnapshotException {
        try {
            this.fSettingsStorage.clear();
        } catch (SettingsStorageException e) {
            e.printStackTrace();
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
    }

    public ChecksumCalculation getCalculation() {
        return this.fCrcCalc;
    }

    public void setCalculation(ChecksumCalculation crcCalc) {
        this.fCrcCalc = crcCalc;
    }

    public ChecksumCalculation getPhotoCalculation() {
        return this.fPhotoCrcCalc;
    }

    public void setPhotoCalculation(ChecksumCalculation photoCrcCalc) {
        this.fPhotoCrcCalc = photoCrcCalc;
    }

    /**
     * Counts item records only: photo keys, GMAIL keys and ids starting with g, the prefix the
     * enumerations give group items, are all skipped.
     */
    public int getSnapshotSize() throws DataSnapshotException {
        try {
            Enumeration snapShotEnum = this.fSettingsStorage.names();
            int snapshotSize = 0;
            while (snapShotEnum.hasMoreElements()) {
                String currentId = (String)snapShotEnum.nextElement();
                if (currentId.startsWith("g") || currentId.endsWith("0x1fa18b380da2371c") || currentId.endsWith("GMAIL")) continue;
                ++snapshotSize;
            }
            return snapshotSize;
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
    }

    /**
     * Deletes only when exists finds a value, so an absent key is a no-op. A failure inside exists
     * surfaces as its own DataSnapshotException.
     */
    public void photoDelete(String id) throws DataSnapshotException {
        try {
            if (this.exists(id)) {
                this.fSettingsStorage.delete(id);
            }
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("----------settings store failure", (Throwable)e);
        }
    }

    public Enumeration getGoogleIds() throws DataSnapshotException {
        Vector ids = new Vector();
        try {
            Enumeration snapShotEnum = this.fSettingsStorage.names();
            while (snapShotEnum.hasMoreElements()) {
                String currentId = (String)snapShotEnum.nextElement();
                if (!currentId.endsWith("GMAIL")) continue;
                ids.add(currentId);
            }
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
        return ids.elements();
    }

    /**
     * Strips the five characters of the GMAIL suffix: 42GMAIL gives 42.
     */
    private String getItemID(String googleId) {
        return googleId.substring(0, googleId.length() - 5);
    }

    /**
     * For each account-name key whose stored account is in tmpGoogleAccountList, this removes the
     * account key, the item record and the photo record. A failed photo delete is printed and the
     * loop goes on, but other failures abort it. Stored bytes are decoded with the platform
     * charset and matched by exact string equality.
     */
    public void cleanGoogleContacts(List<String> tmpGoogleAccountList) throws DataSnapshotException {
        try {
            Enumeration ids = this.getGoogleIds();
            while (ids.hasMoreElements()) {
                String key = (String)ids.nextElement();
                String oldId = this.getItemID(key);
                if (!tmpGoogleAccountList.contains(new String(this.fSettingsStorage.get(key)))) continue;
                this.delete(key);
                this.delete(oldId);
                try {
                    this.photoDelete(oldId + "0x1fa18b380da2371c");
                } catch (DataSnapshotException snapshotException) {
                    snapshotException.printStackTrace();
                }
            }
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("settings store failure", (Throwable)e);
        }
    }

    /**
     * Returns 2 when picture sync is disabled, when the photo or item record is missing, or when
     * the photo checksum from fPhotoCrcCalc differs from the low 32 bits of the stored photo
     * record. Returns 3 only when both records exist and that checksum matches.
     */
    public int detectContactOrPictureModification(DatabaseItem databaseItem, boolean contactpicturesyncdisabled) throws DataSnapshotException {
        if (contactpicturesyncdisabled) {
            return 2;
        }
        try {
            StorableLong storedPhotoCrc = (StorableLong) this.fSettingsStorage.get(databaseItem.getPhotoId(), new StorableLong());
            Long PhotoCrc = storedPhotoCrc.getValue();
            StorableLong storedCrc = (StorableLong) this.fSettingsStorage.get(databaseItem.getId(), new StorableLong());
            Long crc = storedCrc.getValue();
            if (PhotoCrc != null && crc != null) {
                if (this.fPhotoCrcCalc.calculatePhotoField(databaseItem) != PhotoCrc.intValue()) {
                    return 2;
                }
                return 3;
            }
            return 2;
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("---settings store failure", (Throwable)e);
        }
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

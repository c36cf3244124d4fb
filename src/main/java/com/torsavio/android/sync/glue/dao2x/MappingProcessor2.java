/*
 * Loads the contact field mapping from an AndroidDBMapping service and prepares the lookups that
 * contact sync uses on it. start or forceInit runs init, which copies accounts and settings and
 * gives every mapping item a column index in either the data or the raw contacts projection. init
 * then builds the mimetype selection, fills the per-mimetype caches and finally sorts the items.
 * Afterwards callers read projections and query strings, and resolve field ids to mapping items by
 * binary search over the sorted list. Each init replaces this state, and the getters hand out the
 * held collections directly.
 */
package com.torsavio.android.sync.glue.dao2x;

import com.torsavio.android.LangUtils.LangUtils;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MappingProcessor2 implements BundleActivator {

    /**
     * Fixed column positions that match the first entries init puts into the raw contacts and data
     * projections.
     */
    public static final int RAW_CONTRACTS_TABLE_ID_COLUMN = 0;
    public static final int RAW_CONTRACTS_TABLE_VERSION_COLUMN = 1;
    public static final int DATA_TABLE_ID_COLUMN = 0;
    public static final int DATA_TABLE_RAW_CONTACT_ID_COLUMN = 1;
    public static final int DATA_TABLE_MIME_TYPE_COLUMN = 2;
    public static final int GROUP_VERSION_COLUMN = 1;
    public static final String CONTACTS = "raw_contacts";
    public static final String DATA = "data";
    public static final String RAW_CONTACT_ID = "raw_contact_id";

    private List<AndroidDBMappingItem2> dbMappingItems;

    private String fSupportedMimeTypesQuery = null;

    private Set<DatabaseField> fDefaultDatabaseFields;

    /**
     * Caches filled once by fillItemsAndSubitemsCache; tempFields being null marks them as not yet
     * built.
     */
    private List<AndroidDBMappingItem2> tempFields;
    private List<AndroidDBMappingItem2> tempSubfields;
    private HashMap<String, List<AndroidDBMappingItem2>> itemsByMimeType;
    private List<AndroidDBMappingItem2> itemsWithoutMimeType;

    public static final int NO_VALUE = -1;

    private AccountToSync[] fReadAccounts;
    private AccountToSync[] fWriteAccounts;

    private String[] fDataProjection;
    private String[] fRawContactsProjection;

    private int fInitialContactVersion;
    private boolean fUseUtcDates;
    private int fMaxItemSize;

    private Map<String, Boolean>  mimetypesComplexity;

    private boolean fTabletDeviceType = false;

    /**
     * The projections start with fixed columns so the index constants above hold, and mapping
     * columns are appended after them.
     */
    private void init(AndroidDBMapping pMappings) throws SyncplatformServiceException {
        List<String> lDataFields = new ArrayList<String>();
        lDataFields.add(android.provider.ContactsContract.Data._ID);
        lDataFields.add(android.provider.ContactsContract.Data.RAW_CONTACT_ID);
        lDataFields.add(android.provider.ContactsContract.Data.MIMETYPE);

        List<String> lRawContactsFields = new ArrayList<String>();
        lRawContactsFields.add(android.provider.ContactsContract.RawContacts._ID);
        lRawContactsFields.add(android.provider.ContactsContract.RawContacts.VERSION);
        lRawContactsFields.add(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME);

        mimetypesComplexity = new HashMap<String, Boolean>();

        dbMappingItems = pMappings.getMappingItems();
        fReadAccounts = pMappings.getReadAccounts();
        fWriteAccounts = pMappings.getWriteAccounts();
        fInitialContactVersion = pMappings.getInitialContactVersion();
        fUseUtcDates = pMappings.isUsingUtcDates();
        fMaxItemSize = pMappings.getMaxItemSize();
        fTabletDeviceType = pMappings.getDeviceMode();

        if (dbMappingItems != null) {
            for (AndroidDBMappingItem2 item : dbMappingItems) {
                // Items of the data table get indexes into the data projection; every other item
                // goes to the raw contacts projection.
                if (DATA.equals(item.getTable())) {
                    calculateColumnIndexes(item, lDataFields);
                } else {
                    calculateColumnIndexes(item, lRawContactsFields);
                }
            }
        }

        fDataProjection = new String[lDataFields.size()];
        lDataFields.toArray(fDataProjection);
        fRawContactsProjection = new String[lRawContactsFields.size()];
        lRawContactsFields.toArray(fRawContactsProjection);

        fDefaultDatabaseFields = pMappings.getDefaultDatabaseFields();

        mimetypesComplexity  = pMappings.getMimeTypesComplexity();

        // Adds one placeholder per supported mimetype and one for the raw contact id. With three
        // mimetypes the result is (mimetype=? OR mimetype=? OR mimetype=?)AND raw_contact_id=?.
        // The loop starts at 1 because the first placeholder is written before it, so even an
        // empty map yields one.
        StringBuilder lSB = new StringBuilder(20 + (mimetypesComplexity.size()<<4));
        /*
         * (mimetype=? OR mimetype=?)AND raw_contact_id=?
         */
        lSB.append("(").append(android.provider.ContactsContract.Data.MIMETYPE).append("=?");

        for (int i = 1; i < mimetypesComplexity.size(); i++) {
            lSB.append(" OR ").append(android.provider.ContactsContract.Data.MIMETYPE).append("=?");
        }

        lSB.append(")").append("AND ").append(RAW_CONTACT_ID).append("=?");
        fSupportedMimeTypesQuery = lSB.toString();
        // The caches are filled before sorting, so their lists keep the order in which the service
        // returned the items. forceInit clears tempFields so they are rebuilt.
        fillItemsAndSubitemsCache();
        // The binary search in convertFieldIdToAndroidDBMappingItem depends on this order, which
        // it treats as ascending by id and then by parent id.
        Collections.sort(dbMappingItems);
    }

    /**
     * Reuses the position of a column already in the projection and appends unknown ones, so items
     * sharing a column share an index. For example, with _id, raw_contact_id and mimetype present,
     * the first item on data1 gets index 3 and a later item on data1 gets 3 again. A restriction
     * on data2 then gets 4.
     */
    private void calculateColumnIndexes(AndroidDBMappingItem2 item, List<String> lDataFields) {
        int index = lDataFields.indexOf(item.getDataColumnName());
        if (index == -1) {
            lDataFields.add(item.getDataColumnName());
            index = lDataFields.size() - 1;
        }
        item.setColumnIndex(index);

        if (item.getRestrictions() != null) {
            for (MappingRestriction restriction : item.getRestrictions()) {
                index = lDataFields.indexOf(restriction.getColumnName());
                if (index == -1) {
                    lDataFields.add(restriction.getColumnName());
                    index = lDataFields.size() - 1;
                }
                restriction.setColumnIndex(index);
            }
        }
    }

    public String getSupportedMimeTypesQuery() {
        return fSupportedMimeTypesQuery;
    }

    public AndroidDBMappingItem2 convertFieldIdToAndroidDBMappingItem(int pFieldId) {
        return convertFieldIdToAndroidDBMappingItem(pFieldId, 0);
    }

    public Set<DatabaseField> getDefaultDatabaseFields() {
        return fDefaultDatabaseFields;
    }

    /**
     * Binary search for the item whose id equals pFieldId and whose parent id equals pSubfieldId;
     * it returns null if none matches. The range shrinks by moving one end onto the midpoint, so
     * once two or fewer items remain both ends are checked directly. Example on ids 1, 3, 5
     * searching 5: the midpoint at index 1 holds 3, so lFirst becomes 1. The next midpoint equals
     * lFirst, so index 1 fails and index 2 matches.
     */
    public AndroidDBMappingItem2 convertFieldIdToAndroidDBMappingItem(int pFieldId, int pSubfieldId) {
        int lFirst = 0;
        int lLast = dbMappingItems.size() - 1;
        AndroidDBMappingItem2 lItem = null;
        int lMedium = 0;

        while (true) {
            lMedium = (lFirst + lLast) >> 1;
            if (lMedium == lFirst) {
                lItem = dbMappingItems.get(lFirst);
                int lIdDiff = pFieldId - lItem.getId();
                int lSubIdDiff = pSubfieldId - lItem.getParentId();
                if (lIdDiff != 0 || lSubIdDiff != 0) {
                    lMedium = lLast;
                    lItem = dbMappingItems.get(lLast);
                    lIdDiff = pFieldId - lItem.getId();
                    lSubIdDiff = pSubfieldId - lItem.getParentId();
                    if (lIdDiff != 0 || lSubIdDiff != 0) {
                        return null;
                    }
                }
                break;
            }

            lItem = dbMappingItems.get(lMedium);
            int lIdDiff = pFieldId - lItem.getId();
            int lSubIdDiff = pSubfieldId - lItem.getParentId();
            if (lIdDiff == 0 && lSubIdDiff == 0) {
                break;
            } else if (lIdDiff > 0 || (lIdDiff == 0 && lSubIdDiff > 0)) {
                lFirst = lMedium;
            } else {
                lLast = lMedium;
            }
        }

        // Walks back over equal neighbours so that, among duplicates, the earliest one in sorted
        // order is returned.
        if (null != lItem) {
            for (int i = lMedium - 1; i >= 0; i--) {
                AndroidDBMappingItem2 lCurr = dbMappingItems.get(i);
                int lIdDiff = pFieldId - lCurr.getId();
                int lSubIdDiff = pSubfieldId - lCurr.getParentId();
                if (lIdDiff == 0 && lSubIdDiff == 0) {
                    lItem = lCurr;
                } else {
                    break;
                }
            }
        }

        return lItem;
    }

    public Collection<AndroidDBMappingItem2> getAllItems() {
        return dbMappingItems;
    }

    /**
     * A null or empty mimetype counts as complex. A known mimetype is complex only if mapped to
     * true, and an unknown one is not complex.
     */
    public boolean isComplexMimetype(String mimeType) {
        return LangUtils.isNullOrEmpty(mimeType) || Boolean.TRUE.equals(mimetypesComplexity.get(mimeType));
    }

    /**
     * A null mimetype yields the top-level items that have no mimetype; an unlisted mimetype
     * yields null rather than an empty list.
     */
    public List<AndroidDBMappingItem2> getItems(String mimeType) {
        if (mimeType == null) {
            return itemsWithoutMimeType;
        } else {
            return itemsByMimeType.get(mimeType);
        }
    }

    /**
     * Collects subitems of the given mimetype whose parent is the top-level item for
     * contactFieldId, returning a new, possibly empty, list.
     */
    public List<AndroidDBMappingItem2> getSubitems(String mimeType, int contactFieldId) {
        List<AndroidDBMappingItem2> subitems = new ArrayList<AndroidDBMappingItem2>();
        for (AndroidDBMappingItem2 item : tempSubfields) {
            if (item.compareMimeType(mimeType) && itemIsChildOfOtherDbField(item, contactFieldId)) {
                subitems.add(item);
            }
        }
        return subitems;
    }

    /**
     * Splits items into subitems and top-level fields, then groups the top-level ones by mimetype,
     * so subitems never appear in getItems results.
     */
    public void fillItemsAndSubitemsCache() {
        if (tempFields == null) {
            tempFields = new ArrayList<AndroidDBMappingItem2>();
            tempSubfields = new ArrayList<AndroidDBMappingItem2>();
            itemsByMimeType = new HashMap<String, List<AndroidDBMappingItem2>>();
            itemsWithoutMimeType = new ArrayList<AndroidDBMappingItem2>();
            for (AndroidDBMappingItem2 item : dbMappingItems) {
                if (item.isSubitem()) {
                    tempSubfields.add(item);
                    continue;
                }
                tempFields.add(item);
                if (item.getMimeType() == null) {
                    itemsWithoutMimeType.add(item);
                } else {
                    List<AndroidDBMappingItem2> items = itemsByMimeType.get(item.getMimeType());
                    if (items == null) {
                        items = new ArrayList<AndroidDBMappingItem2>();
                        itemsByMimeType.put(item.getMimeType(), items);
                    }
                    items.add(item);
                                                                                       }
                                                                                       }
        }
    }



    public AccountToSync[] getReadAccounts() {
        return fReadAccounts;
    }

    public AccountToSync[] getWriteAccounts() {
        return fWriteAccounts;
    }


    public Collection<String> getSupportedMimetypes() {
        return mimetypesComplexity.keySet();
    }

    public Map<String, Boolean> getMimeTypesComplexity() {
        return mimetypesComplexity;
    }

    public String[] getDataProjection() {
        return fDataProjection;
    }

    public String[] getRawContactsProjection() {
        return fRawContactsProjection;
    }

    public int getInitialContactVersion() {
        return fInitialContactVersion;
    }

    /**
     * Resolves contactFieldId to its top-level item, with parent id 0, and compares that item's id
     * with the subfield's parent id.
     */
    public boolean itemIsChildOfOtherDbField(AndroidDBMappingItem2 subfield, int contactFieldId) {
        return subfield.getParentId() == convertFieldIdToAndroidDBMappingItem(contactFieldId, 0)
                .getId();
    }

    @Override
    public void start(BundleContext bundleContext) throws SyncplatformServiceException {
        init((AndroidDBMapping) bundleContext.getService(AndroidDBMapping.class.getName()));
    }

    @Override
    public void stop(BundleContext bundleContext) {
    }

    public boolean isUsingUtcDates() {
        return fUseUtcDates;
    }

    public int getMaxItemSize() {
        return fMaxItemSize;
    }

    /**
     * Asks the service to reinitialize its mapping, clears the cache flag and rebuilds all state.
     * A SyncplatformServiceException is printed and not rethrown.
     */
    public void forceInit(BundleContext pBundleContext) {
        try {
            AndroidDBMapping lMappings = (AndroidDBMapping) pBundleContext
                    .getService(AndroidDBMapping.class.getName());
            lMappings.forceInitialized();
            tempFields = null;
            init(lMappings);
        } catch (SyncplatformServiceException e) {
            e.printStackTrace();
        }
    }

}

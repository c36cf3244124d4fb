/*
 * Serves contact, group, membership, account and data rows from a contacts SQLite database through
 * content URIs. A static UriMatcher turns each URI into an integer code, and insertInTransaction,
 * updateInTransaction, deleteInTransaction and query each switch on that code to pick a table.
 * Data rows are not written directly but routed through a per-mimetype row handler, taken from
 * mDataRowHandlers or created on demand for unknown mimetypes. Per-thread state lives in two
 * ThreadLocals: the ContactsTransaction, whose batch flag suppresses per-URI change notifications,
 * and a TransactionContext handed to row handlers. As an SQLiteTransactionListener it reacts only
 * to rollback, by clearing the helper's mimetype cache.
 */
package com.torsavio.android.sync.provider.contacts;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.text.TextUtils;

import com.torsavio.android.sync.databasehelpers.ContactsDatabaseHelper;
import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.contacts.dataRowHandlers.AbstractDataRowHandler;
import com.torsavio.android.sync.provider.contacts.dataRowHandlers.DataRowHandlerForCustomMimetype;
import com.torsavio.android.sync.provider.contacts.dataRowHandlers.DataRowHandlerForEmail;
import com.torsavio.android.sync.provider.contacts.dataRowHandlers.DataRowHandlerForIm;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@TargetApi(5)
public class ContactsProvider extends AbstractContactsContentProvider implements
        SQLiteTransactionListener {
    private static final String        LOG_TAG                  = ContactsProvider.class
                                                                        .getSimpleName();
    /**
     * Maps content URIs under the provider's authority to the codes below; an unmatched URI yields
     * NO_MATCH (-1), which every switch sends to its default branch.
     */
    private static final UriMatcher    sUriMatcher              = new UriMatcher(
                                                                        UriMatcher.NO_MATCH);
    /**
     * URI codes returned by sUriMatcher and switched on by the CRUD methods; their values only
     * need to be distinct from one another.
     */
    private static final int           CONTACTS                 = 1000;
    private static final int           CONTACTS_ID              = 1001;
    private static final int           CONTACTS_LOOKUP          = 1002;
    private static final int           CONTACTS_LOOKUP_ID       = 1003;
    private static final int           CONTACTS_ID_DATA         = 1004;
    private static final int           CONTACTS_FILTER          = 1005;
    private static final int           CONTACTS_ID_PHOTO        = 1009;
    private static final int           CONTACTS_LOOKUP_DATA     = 1017;
    private static final int           CONTACTS_ID_ENTITIES     = 1019;
    private static final int           CONTACTS_LOOKUP_ID_DATA  = 1018;
    private static final int           CONTACTS_UPDATE          = 2001;
    private static final int           CONTACTS_BATCH           = 2000;
    private static final int           CONTACTS_GROUP           = 1008;
    private static final int           DATA                     = 3000;
    private static final int           DATA_ID                  = 3001;
    private static final int           PHONES                   = 3002;
    private static final int           PHONES_ID                = 3003;
    private static final int           PHONES_FILTER            = 3004;
    private static final int           EMAILS                   = 3005;
    private static final int           EMAILS_ID                = 3006;
    private static final int           EMAILS_LOOKUP            = 3007;
    private static final int           EMAILS_FILTER            = 3008;
    private static final int           GROUPS                   = 5000;
    private static final int           GROUP_MEMBERSHIP         = 5001;
    private static final int           GROUP_MEMBERSHIP_DATA    = 5002;

    private static final int           ACCOUNTS                 = 6000;

    private static final int           RESET_SEQUENCES          = 7000;

    /**
     * Holds the calling thread's ContactsTransaction and is handed out through
     * getTransactionHolder.
     */
    private final ThreadLocal<ContactsTransaction> mTransactionHolder       = new ThreadLocal<ContactsTransaction>();

    private ContactsDatabaseHelper     mContactsHelper;
    /**
     * Mimetype string to row handler; two fixed handlers are put in by initDataRowHandlers, and
     * getDataRowHandler adds the rest lazily.
     */
    private HashMap<String, AbstractDataRowHandler> mDataRowHandlers;
    public static final int PRAGMA_FLAG = 4000;

    /**
     * Name of a boolean query parameter on filter URIs; when it parses as true, CONTACTS_FILTER
     * only matches contacts whose account_name is the empty string.
     */
    static final String SEARCH_REQ_FROM_SHARE = "SEARCH_REQ_FROM_SHARE";

    static {
        // In these patterns # matches one numeric path segment and * one segment of any text, so
        // contacts/12 gives CONTACTS_ID while contacts/filter/ann gives CONTACTS_FILTER.
        sUriMatcher.addURI("com.minonia.contactsprovider", "contacts",
                CONTACTS);
        sUriMatcher.addURI("com.minonia.contactsprovider", "contacts/#",
                CONTACTS_ID);
        sUriMatcher.addURI("com.minonia.contactsprovider", "contacts/#/data",
                CONTACTS_ID_DATA);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "contacts/#/entities", CONTACTS_ID_ENTITIES);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "contacts/#/photo", CONTACTS_ID_PHOTO);
        sUriMatcher.addURI("com.minonia.contactsprovider", "contacts/filter",
                CONTACTS_FILTER);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "contacts/filter/*", CONTACTS_FILTER);
        sUriMatcher.addURI("com.minonia.contactsprovider", "contacts/lookup/*",
                CONTACTS_LOOKUP);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "contacts/lookup/*/data", CONTACTS_LOOKUP_DATA);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "contacts/lookup/*/#/data", CONTACTS_LOOKUP_ID_DATA);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "contacts/group/*", CONTACTS_GROUP);

        sUriMatcher.addURI("com.minonia.contactsprovider", "contacts/batch/",
                CONTACTS_BATCH);
        sUriMatcher.addURI("com.minonia.contactsprovider", "data", DATA);
        sUriMatcher.addURI("com.minonia.contactsprovider", "data/#", DATA_ID);
        sUriMatcher.addURI("com.minonia.contactsprovider", "data/phones",
                PHONES);
        sUriMatcher.addURI("com.minonia.contactsprovider", "data/phones/#",
                PHONES_ID);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "data/phones/filter", PHONES_FILTER);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "data/phones/filter/*", PHONES_FILTER);
        sUriMatcher
                .addURI("com.minonia.contactsprovider", "data/emails", EMAILS);
        sUriMatcher.addURI("com.minonia.contactsprovider", "data/emails/#",
                EMAILS_ID);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "data/emails/lookup", EMAILS_LOOKUP);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "data/emails/lookup/*", EMAILS_LOOKUP);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "data/emails/filter", EMAILS_FILTER);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "data/emails/filter/*", EMAILS_FILTER);

        sUriMatcher.addURI("com.minonia.contactsprovider", "groups", GROUPS);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "group_membership", GROUP_MEMBERSHIP);
        sUriMatcher.addURI("com.minonia.contactsprovider",
                "group_membership/lookup", GROUP_MEMBERSHIP_DATA);
        sUriMatcher.addURI("com.minonia.contactsprovider", "accounts",
                ACCOUNTS);
        sUriMatcher.addURI("com.minonia.contactsprovider", "reset_sequences",
                RESET_SEQUENCES);
        sUriMatcher.addURI("com.minonia.contactsprovider", "pragma", PRAGMA_FLAG);

    }
    /**
     * This single instance is placed in the thread-local for the thread that runs initialize().
     * Other threads get it as the initial value of mTransactionContextlocal.get().
     */
    private TransactionContext         transactionContext = new TransactionContext();
    private final ThreadLocal<TransactionContext> mTransactionContextlocal = new ThreadLocal<TransactionContext>() {
        @Override
        protected TransactionContext initialValue() {
            return transactionContext;
        }
    };

    /**
     * Registers DataRowHandlerForEmail and DataRowHandlerForIm under their mimetype strings; any
     * other mimetype falls back to a custom handler in getDataRowHandler.
     */
    private void initDataRowHandlers(Map<String, AbstractDataRowHandler> map,
            ContactsDatabaseHelper helper) {
        Context context = getContext();
        map.put("vnd.vcast.cursor.item/email_v2", new DataRowHandlerForEmail(context,
                helper));
        map.put("vnd.vcast.cursor.item/im",
                new DataRowHandlerForIm(context, helper));
    }

    /**
     * A RuntimeException thrown during initialize is logged and reported as a false return instead
     * of propagating.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();
        boolean ret = false;
        try {
            ret = initialize();
        } catch (RuntimeException re) {
            mLog.errorWithException(LOG_TAG, "Cannot start provider", re);
        }
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    /**
     * Must run before any data insert, because getDataRowHandler reads mDataRowHandlers, which
     * stays null until this method assigns it.
     */
    private boolean initialize() {
        mContactsHelper = getDatabaseHelper(getContext());
        mDataRowHandlers = new HashMap<String, AbstractDataRowHandler>();
        initDataRowHandlers(mDataRowHandlers, getDatabaseHelper(getContext()));
        // Sets the value on the creating thread. Data inserts from other threads get the same
        // context as the thread-local's initial value.
        mTransactionContextlocal.set(transactionContext);
        return true;
    }

    /**
     * Required by SQLiteTransactionListener.
     */
    public void onBegin() {
        // unused
    }

    /**
     * Required by SQLiteTransactionListener.
     */
    public void onCommit() {
        // unused
    }

    /**
     * Mimetype ids looked up or created in a rolled-back transaction are gone, so they are dropped
     * from the helper's cache too.
     */
    public void onRollback() {
        getDatabaseHelper(getContext()).clearMimeTypeCache();
    }

    @Override
    protected ThreadLocal<ContactsTransaction> getTransactionHolder() {
        return mTransactionHolder;
    }

    /**
     * A batch that begins with the pragma operation (a first-time load) is applied without it: the
     * back references of the operations after it count from the first of them.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        if (!operations.isEmpty() && sUriMatcher.match(operations.get(0).getUri()) == PRAGMA_FLAG) {
            // The sublist is copied into a new ArrayList because the base method takes an
            // ArrayList, not a List view.
            return super.applyBatch(new ArrayList<ContentProviderOperation>(operations.subList(1, operations.size())));
        }
        return super.applyBatch(operations);
    }

    /**
     * Inserts contacts in transaction.
     * 
     * @param uri target of the insert
     * @param values values to insert; cleared afterwards
     * 
     * @return the uri with the new row id appended, or null if the insert failed
     * 
     */
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        mLog.debug(LOG_TAG, "insertInContacts: uri=" + uri + "  values=[" + values
                + "]");
        final int match = sUriMatcher.match(uri);
        // URIs outside the handled cases, CONTACTS_BATCH included, leave rowId at 0, so the caller
        // gets the URI with /0 appended rather than null.
        long rowId = 0;

        switch (match) {
            case ACCOUNTS:
                rowId = this.insertAccount(values);
                break;
            case CONTACTS_BATCH:
                break;
            case CONTACTS:
                rowId = this.insertorUpdateContact(values);
                break;
            case GROUPS:
                rowId = this.insertorUpdateGroup(values);
                break;
            case GROUP_MEMBERSHIP:
                rowId = this.insertorUpdateGroupMembership(values);
                break;
            case DATA:
                rowId = this.insertorUpdateData(values);
                break;
            default:
                break;
        }
        // Clearing happens for every match and after the write, so the caller's ContentValues is
        // empty once this returns.
        if (null != values) {
            values.clear();
        }
        // SQLiteDatabase insert and replace return -1 on failure, which becomes a null result; a
        // new row id of 42 on .../contacts gives .../contacts/42.
        if (rowId < 0) {
            return null;
        }
        return ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * Writes one data row through the handler for its mimetype and returns the handler's id; null
     * or empty values return 0 without touching the database.
     */
    private long insertorUpdateData(ContentValues values) {
        long id = 0;
        SQLiteDatabase db = getDatabaseHelper(this.getContext())
                .getWritableDatabase();
        if (null != db && values != null && values.size() > 0) {

            // getAsLong gives null for a missing key, and unboxing it to long throws
            // NullPointerException before the mimetype checks run.
            long contactId = values.getAsLong("contact_id");
            String mimeType = values.getAsString("mimetype");
            Boolean is_retry = values
                    .getAsBoolean("__sql_insert_or_replace__");
            // The replace flag is rejected whenever the key is present, even with value false,
            // because data rows may only be inserted.
            if (null != is_retry) {
                throw new IllegalArgumentException(
                        "Can't replace data !! Need to be deleted and re-inserted");
            }

            // An empty or missing mimetype is rejected before the id lookup, since the handler is
            // also chosen by it.
            if (TextUtils.isEmpty(mimeType)) {
                throw new IllegalArgumentException(
                        "mimetype is required");
            }
            // The mimetype name is swapped for its id from the helper, so the stored row holds
            // mimetype_id rather than the string; the flag key is removed too so it is not written
            // as a column.
            long mimeTypeId = getDatabaseHelper(this.getContext())
                    .getMimeTypeId(mimeType);
            values.put("mimetype_id", mimeTypeId);
            values.remove("mimetype");
            values.remove("__sql_insert_or_replace__");
            // The handler receives the thread-local TransactionContext, which in this class is
            // always the single transactionContext instance, whether set by initialize or supplied
            // as the initial value.
            id = this.getDataRowHandler(mimeType).insert(db,
                    this.mTransactionContextlocal.get(), contactId, values);
        }
        return id;
    }

    /**
     * Inserts a membership row, or replaces it when __sql_insert_or_replace__ is true; replace
     * runs SQLite INSERT OR REPLACE, which first deletes any row conflicting on a unique key.
     */
    private long insertorUpdateGroupMembership(ContentValues values) {
        long id = 0;
        SQLiteDatabase db = getDatabaseHelper(this.getContext())
                .getWritableDatabase();

        if (null != db && values != null) {
            boolean is_retry = false;
            is_retry = (values.getAsBoolean("__sql_insert_or_replace__") != null) ? values
                    .getAsBoolean("__sql_insert_or_replace__") : false;
            // The flag is stripped before writing so it is never sent to SQLite as a column name.
            values.remove("__sql_insert_or_replace__");

            if (is_retry)
                id = db
                        .replace(
                                "group_membership",
                                null, values);
            else
                id = db
                        .insert(
                                "group_membership",
                                null, values);

        }

        return id;
    }

    /**
     * Same insert-or-replace pattern as insertorUpdateGroupMembership, applied to the groups
     * table.
     */
    private long insertorUpdateGroup(ContentValues values) {
        long id = 0;
        SQLiteDatabase db = getDatabaseHelper(this.getContext())
                .getWritableDatabase();

        if (null != db && values != null) {
            boolean is_retry = false;
            is_retry = (values.getAsBoolean("__sql_insert_or_replace__") != null) ? values
                    .getAsBoolean("__sql_insert_or_replace__") : false;
            values.remove("__sql_insert_or_replace__");

            if (is_retry)
                id = db.replace(
                        "groups", null, values);
            else
                id = db.insert("groups",
                        null, values);

        }
        return id;
    }

    /**
     * Same insert-or-replace pattern on cloudcontacts; null values return 0, which
     * insertInTransaction turns into a URI ending in /0.
     */
    private long insertorUpdateContact(ContentValues values) {
        long id = 0;
        SQLiteDatabase db = getDatabaseHelper(this.getContext())
                .getWritableDatabase();

        if (null != db && values != null) {
            boolean is_retry = false;
            is_retry = (values.getAsBoolean("__sql_insert_or_replace__") != null) ? values
                    .getAsBoolean("__sql_insert_or_replace__") : false;
            values.remove("__sql_insert_or_replace__");

            if (is_retry)
                id = db.replace("cloudcontacts",
                        null, values);
            else
                id = db.insert("cloudcontacts", null,
                        values);
        }

        return id;
    }

    /**
     * Plain insert into accounts with no replace option; returns the new row id, or -1 on failure.
     */
    private long insertAccount(ContentValues values) {
        long id = 0;
        SQLiteDatabase db = getDatabaseHelper(this.getContext())
                .getWritableDatabase();

        if (null != db && values != null) {
            id = db.insert("accounts", null,
                    values);
        }
        return id;
    }

    /**
     * Deletes from the table chosen by the URI code, passing the caller's selection through;
     * unlike insert, an unmatched URI throws IllegalArgumentException.
     */
    protected int deleteInTransaction(Uri uri, String selection,
            String[] selectionArgs) {
        mLog.debug(LOG_TAG, "deleteInTransaction: uri=" + uri);
        final int match = sUriMatcher.match(uri);
        int count = 0;
        SQLiteDatabase db = getDatabaseHelper(getContext())
                .getWritableDatabase();

        if (null != db) {
            switch (match) {
                case CONTACTS:
                    count = db.delete(
                            "cloudcontacts", selection,
                            selectionArgs);
                    break;
                case DATA:
                    count = db.delete("data",
                            selection, selectionArgs);
                    break;
                case GROUPS:
                    count = db.delete("groups",
                            selection, selectionArgs);
                    break;
                case GROUP_MEMBERSHIP:
                    count = db.delete(
                            "group_membership",
                            selection, selectionArgs);
                    break;
                case ACCOUNTS:
                    count = db.delete(
                            "accounts", selection,
                            selectionArgs);
                    break;
                case CONTACTS_ID:
                    // The id comes from the last path segment and is ANDed in front of any caller
                    // selection: contacts/7 with selection deleted=1 gives _id = 7 AND deleted=1.
                    String idSelection = "_id"
                            + " = " + uri.getLastPathSegment();
                    count = db.delete(
                            "cloudcontacts",
                            !TextUtils.isEmpty(selection) ? idSelection + " AND "
                                    + selection : idSelection, selectionArgs);
                    break;
                case RESET_SEQUENCES:
                    // Deleting the sqlite_sequence entries makes SQLite recompute the next
                    // AUTOINCREMENT id from the largest id still in each table; count stays 0, so
                    // no change is notified.
                    db
                            .execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'accounts'");
                    db
                            .execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'cloudcontacts'");
                    db
                            .execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'data'");
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: "
                            + uri);
            }
            // Inside a batch the per-URI notification is skipped, and a delete that removes
            // nothing never notifies.
            if (count > 0 && !this.isInBatchMode()) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return count;
    }

    private boolean isInBatchMode() {
        return this.getCurrentTransaction().isBatch();
    }

    /**
     * Updates by URI code; data and account URIs have no case here and throw like any unmatched
     * URI.
     */
    protected int updateInTransaction(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        mLog.debug(LOG_TAG, "updateInTransaction: uri=" + uri);
        final int match = sUriMatcher.match(uri);

        int count = 0;
        SQLiteDatabase db = getDatabaseHelper(getContext())
                .getWritableDatabase();

        if (null != db) {
            switch (match) {
                case CONTACTS:
                    count = db.update(
                            "cloudcontacts", values,
                            selection, selectionArgs);
                    break;
                case CONTACTS_ID:
                    // As in delete, contacts/7 with a caller selection gives _id=7 AND that
                    // selection; without one only the id condition applies.
                    String idSelection = "_id"
                            + "=" + uri.getLastPathSegment();
                    count = db
                            .update(
                                    "cloudcontacts",
                                    values, !TextUtils.isEmpty(selection) ? idSelection
                                            + " AND " + selection
                                            : idSelection, selectionArgs);
                    break;
                case GROUPS:
                    count = db.update("groups",
                            values, selection, selectionArgs);
                    break;
                case GROUP_MEMBERSHIP:
                    count = db.update(
                            "group_membership",
                            values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: "
                            + uri);
            }
            // values is cleared only after a handled update, so the caller's ContentValues is
            // empty afterwards.
            if (null != values) {
                values.clear();
            }
            if (count > 0 && !this.isInBatchMode()) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return count;
    }

    /**
     * Builds a SQLiteQueryBuilder per URI code on the readable database; list URIs get a default
     * sort when sortOrder is empty, and the returned cursor watches the queried URI for changes.
     */
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        mLog.debug(LOG_TAG, "query: uri=" + uri);
        final int match = sUriMatcher.match(uri);

        Cursor cursor = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = getDatabaseHelper(getContext())
                .getReadableDatabase();
        if (null != db) {
            switch (match) {
                case ACCOUNTS:
                    qb.setTables("accounts");
                    if (TextUtils.isEmpty(sortOrder)) {
                        sortOrder = "_id ASC";
                    }
                    break;
                case CONTACTS:
                    qb.setTables("cloudcontacts");
                    if (TextUtils.isEmpty(sortOrder)) {
                        sortOrder = "display_name ASC";
                    }
                    break;
                case CONTACTS_ID:
                    qb.setTables("cloudcontacts");
                    // The id goes in through appendWhere, so the builder ANDs any caller selection
                    // onto it.
                    qb.appendWhere("_id"
                            + " = " + uri.getLastPathSegment());
                    break;
                case CONTACTS_FILTER:
                    // A null or empty projection becomes display_name, because projection[0] is
                    // used as the sort column below.
                    if (null == projection || projection.length == 0) {
                        projection = new String[] { "display_name" };
                    }
                    qb.setTables("cloudcontacts");
                    String filteretedName = null;
                    try {
                        // The last path segment is passed through URLDecoder, which also turns a +
                        // into a space.
                        filteretedName = URLDecoder
                                .decode(uri.getLastPathSegment(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    StringBuilder sb = new StringBuilder();
                    if(Boolean.parseBoolean(uri.getQueryParameter(SEARCH_REQ_FROM_SHARE)))
                    {
                        sb.append("account_name" + " = \"\"  AND ");
                    }
                    // The caller's selection is replaced: a non-deleted contact matches when one
                    // of its data rows has one of the three listed mimetypes, looked up by name in
                    // mimetypes, and data1 LIKE the term; term ann becomes LIKE '%ann%' and
                    // matches Joanne.
                    sb.append("deleted" + "=0 AND " + "_id"
                            + " IN (" + "SELECT " + "contact_id" + " FROM "
                            + "data" + " WHERE "
                            + "mimetype_id" + " IN (SELECT "
                            + "_id" + " FROM "
                            + "mimetypes"
                            + " WHERE " + "mimetype" + "='"
                            + "vnd.vcast.cursor.item/name" + "' OR "
                            + "mimetype" + "='" + "vnd.vcast.cursor.item/phone_v2"
                            + "' OR " + "mimetype" + "='"
                            + "vnd.vcast.cursor.item/email_v2" + "') AND " + "data1"
                            + " LIKE ");

                    if (null != filteretedName) {
                        // appendEscapedSQLString wraps the pattern in single quotes and doubles
                        // any quote inside it, so a term like a'b stays part of the literal.
                        DatabaseUtils.appendEscapedSQLString(sb, "%"
                                + filteretedName + "%");
                    }
                    selection = sb.toString() + ")";
                    // Results are ordered by the first projected column, display_name by default;
                    // any sortOrder passed in is ignored.
                    sortOrder = projection[0];
                    break;
                case DATA:
                    // Data rows are read from view_data rather than the data table that inserts
                    // and deletes use.
                    qb.setTables("view_data");
                    if (TextUtils.isEmpty(sortOrder)) {
                        sortOrder = "_id ASC";
                    }
                    break;
                case GROUPS:
                    qb.setTables("groups");
                    if (TextUtils.isEmpty(sortOrder)) {
                        sortOrder = "title ASC";
                    }
                    break;
                case GROUP_MEMBERSHIP:
                    qb
                            .setTables("group_membership");
                    break;
                case GROUP_MEMBERSHIP_DATA:
                    // The join text carries its own WHERE with a ? placeholder and a GROUP BY, so
                    // the first selectionArgs entry binds groups.account_name and the result has
                    // one row per wsgid, joined to memberships by wsgid = group_id.
                    qb
                            .setTables(" groups"
                                    + " LEFT JOIN "
                                    + "group_membership"
                                    + " ON "
                                    + "groups"
                                    + "."
                                    + "wsgid"
                                    + " = "
                                    + "group_membership"
                                    + "."
                                    + "group_id"
                                    + " where "
                                    + "groups"
                                    + "."
                                    + "account_name"
                                    + "=? GROUP BY "
                                    + "groups"
                                    + "."
                                    + "wsgid");
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: "
                            + uri);
            }
            cursor = qb.query(db, projection, selection, selectionArgs, null,
                    null, sortOrder);
            // Registering the notification URI makes the cursor's observers hear about later
            // changes notified for this URI.
            if (null != cursor) {
                cursor.setNotificationUri(getContext().getContentResolver(),
                        uri);
            }
        }
        return cursor;
    }

    public String getType(Uri uri) {
        return null;
    }

    @Override
    protected ContactsDatabaseHelper getDatabaseHelper(Context context) {
        return ContactsDatabaseHelper.getInstance(context);
    }

    /**
     * An unseen mimetype gets a DataRowHandlerForCustomMimetype that is cached in the map, so
     * later rows of that type reuse the same instance.
     */
    public AbstractDataRowHandler getDataRowHandler(String mimeType) {
        AbstractDataRowHandler handler = mDataRowHandlers.get(mimeType);
        if (handler == null) {
            handler = new DataRowHandlerForCustomMimetype(getContext(),
                    mContactsHelper, mimeType);
            mDataRowHandlers.put(mimeType, handler);
        }
        return handler;
    }

    /**
     * Notifies observers of ContactsCloud.AUTHORITY_URI as a whole rather than a specific row URI.
     */
    @Override
    protected void notifyChange() {
        getContext().getContentResolver().notifyChange(
                ContactsCloud.AUTHORITY_URI, null);
    }

}

/*
 * Reads Android contact groups through the Contacts provider and turns each titled group into an
 * AndroidDatabaseItem for sync. The constructor turns the read accounts of MappingProcessor2 into
 * an SQL selection. It also builds a second selection that purges rows marked deleted, covering
 * only the accounts flagged to clear deleted contacts. A ContentResolver must be set before init
 * runs. init may purge, then opens a cursor over id, version, title and account name and records
 * the row count. getNextDatabaseItem walks that cursor forward, and invalidate closes it.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.torsavio.android.LangUtils.LangUtils;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ContactGroupsCursor implements Params {


    /**
     * Open query result; null means not initialized, which isInitialized and getTotalItems test.
     */
    private Cursor fGroupCursor;
    private int fGroupCount;
    private ContactGroup2DAOImpl fGroupdao;
    private MappingProcessor2 fMappingProcessor;
    private ContentResolver fContentResolver;
    /**
     * Selection over all read accounts. For an account of type t and name n plus one with only
     * name m it reads ((account_type='t' and account_name='n') or account_name='m')and _id is not
     * null.
     */
    private String fGroupsWhereStatement;
    /**
     * Purge selection covering only accounts flagged to clear deleted contacts, suffixed with
     * deleted=1. It stays null when no account is flagged, which disables the purge in init.
     */
    private String fGroupWhereStatementPlusDeleted;
    private BundleContext fBundleContext;

    public ContactGroupsCursor(MappingProcessor2 pMappingProcessor, ContactGroup2DAOImpl pGroupdao,
            BundleContext pBundleContext) {
        this.fMappingProcessor = pMappingProcessor;
        this.fGroupdao = pGroupdao;
        this.fBundleContext = pBundleContext;

        StringBuilder lSb      = new StringBuilder(128);
        StringBuilder lSbWhere = new StringBuilder(64);

        AccountToSync[] accountsToSync = pMappingProcessor.getReadAccounts();
        boolean clearDeleted = false;
        // With no read accounts the selection is just the "_id is not null" clause
        // and no purge statement is built.
        if (accountsToSync != null && accountsToSync.length > 0) {
            lSb.append('(');
            lSbWhere.append('(');
            for (int i=0; i<accountsToSync.length; i++) {
                if (i>0) lSb.append(" or ");
                appendAccountToSelection(accountsToSync[i], lSb);

                if (accountsToSync[i].isClearDeletedContacts()) {
                    // The separator depends on whether an earlier account already went into the
                    // purge selection, not on i, because unflagged accounts are skipped there.
                    if (clearDeleted) {
                        lSbWhere.append(" or ");
                    }
                    clearDeleted = true;
                    appendAccountToSelection(accountsToSync[i], lSbWhere);
                }
            }
            lSb.append(')');
            lSbWhere.append(')');
        }
        if (clearDeleted) {
            fGroupWhereStatementPlusDeleted = lSbWhere.append(" and deleted=1").toString();
        }
        if (lSb.length() > 0) lSb.append("and ");
        lSb.append("_id is not null");
        fGroupsWhereStatement = lSb.toString();
    }

    /**
     * Lazily opens the cursor with pFirstRun false and no purge. It reuses the account name of the
     * previous init, which is null on the first call and so selects the general account query.
     */
    public int getTotalItems() {
        if (!isInitialized())
            init(false, true, accountName);
        return fGroupCount;
    }

    public boolean isInitialized() {
        return fGroupCursor != null;
    }

    private int GROUP_TITLE_INDEX_IN_CURSOR = 2;
    private String accountName = null;
    private String[] googleAccount = null;
    public static final String GOOGLE_ACCOUNT_DOMAIN_NAME = "@gmail.com";
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Closes any previous cursor first so repeated calls do not leave it open. The purge runs only
     * after an unsuccessful last sync and only if some account asked for it.
     */
    public void init(boolean pFirstRun, boolean lastSyncWasSuccessfull, String pAccountName) {
        invalidate();
        if (!lastSyncWasSuccessfull && fGroupWhereStatementPlusDeleted != null) {
            deleteRowsWithDeletedFlag();
        }
        fGroupCursor = createGroupCursor(pFirstRun, pAccountName);
        fGroupCount = fGroupCursor.getCount();
        accountName = pAccountName;
    }

    @TargetApi(5)
    private Cursor createGroupCursor(boolean pFirstRun, String pAccountName) {
        List<String> lList = new ArrayList<String>();
        lList.add(ContactsContract.Groups._ID);
        lList.add(ContactsContract.Groups.VERSION);
        lList.add(ContactsContract.Groups.TITLE);
        lList.add(ContactsContract.Groups.ACCOUNT_NAME);

        // Kept equal to the position of TITLE in the projection, which getNextDatabaseItem reads
        // from.
        GROUP_TITLE_INDEX_IN_CURSOR = 2;
        String lGroupFields[] = new String[lList.size()];
        lList.toArray(lGroupFields);

        if (pAccountName != null && pAccountName.contains("@gmail")) {
            return fContentResolver.query(ContactsContract.Groups.CONTENT_URI, lGroupFields,
                    getGoogleAccountWhereStatement(pAccountName), null,
                    ContactsContract.Groups._ID);
        }

        return fContentResolver.query(ContactsContract.Groups.CONTENT_URI, lGroupFields,
                fGroupsWhereStatement, null, ContactsContract.Groups._ID);
    }

    public void invalidate() {
        if (fGroupCursor != null) {
            fGroupCursor.close();
            fGroupCursor = null;
        }
    }

    @TargetApi(5)
    private void deleteRowsWithDeletedFlag() {
        Uri.Builder builder = ContactsContract.Groups.CONTENT_URI.buildUpon();
        // Marks the request as coming from a sync adapter, under which the Contacts provider
        // removes matching rows outright rather than only flagging them deleted.
        builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());
        fContentResolver.delete(builder.build(), fGroupWhereStatementPlusDeleted, null);
    }

    public void setContentResolver(ContentResolver pContentResolver) {
        this.fContentResolver = pContentResolver;
    }

    /**
     * Returns the next group with a non-empty title, or null when the cursor is missing or
     * exhausted. The inner loop skips rows whose title is null or empty, so one call may consume
     * several rows.
     */
    public AndroidDatabaseItem getNextDatabaseItem(String pAccountName) {
        AndroidDatabaseItem adi = null;
        if (fGroupCursor != null) {
            if (fGroupCursor.moveToNext()) {
                String title = null;
                do {
                    title = fGroupCursor.getString(GROUP_TITLE_INDEX_IN_CURSOR);
                    if (LangUtils.isNullOrEmpty(title)) {
                        title = null;
                    }
                } while (title == null && fGroupCursor.moveToNext());

                if (title != null) {
                    adi = new AndroidDatabaseItem();
                    adi.setContentType("text/x-f1-mobilecontactgroup");
                    // Columns 1 and 3 are VERSION and ACCOUNT_NAME, and column 0 is _ID, in the
                    // projection order of createGroupCursor.
                    int version = fGroupCursor.getInt(1);
                    String accName = fGroupCursor.getString(3);

                    adi.setId(Utils.intToString(fGroupCursor.getInt(0)));
                    adi.setVersion(version);

                    // Only account names ending in @gmail.com are attached; other items carry no
                    // account name.
                    if (accName != null && accName.endsWith(GOOGLE_ACCOUNT_DOMAIN_NAME)) {
                        adi.setAccountName(accName);
                    }

                    Vector<DatabaseField> lVector = new Vector<DatabaseField>();
                    // The title goes into field id 503, and a name field is then added if the
                    // vector lacks one.
                    lVector.add(new DatabaseFieldImpl(503, title));
                    Utils.appendNameFieldIfNotExists(lVector);
                    adi.setFields(lVector);
                }
            }
        }
        return adi;
    }

    /**
     * Builds one clause per account. It uses type and name when both are set, whichever one is set
     * when only one is, and a both-null test when neither is.
     */
    private void appendAccountToSelection(AccountToSync pAccount, StringBuilder pSb) {
        // Single quotes are doubled so account values cannot break out of the SQL literal
        if (pAccount.getName() != null) {
            if (pAccount.getType() != null) {
                pSb.append("(account_type='").append(pAccount.getType().replace("'", "''")).append(
                        "' and account_name='").append(pAccount.getName().replace("'", "''")).append("')");
            } else {
                pSb.append("account_name='").append(pAccount.getName().replace("'", "''")).append('\'');
            }
        } else if (pAccount.getType() != null) {
            pSb.append("account_type='").append(pAccount.getType().replace("'", "''")).append('\'');
        } else {
            pSb.append("(account_type is null and account_name is null)");
        }
    }

    public String getAccountsWhereStatement() {
        return fGroupsWhereStatement;
    }

    /**
     * Matches groups of type com.google whose account name equals accName, with quotes doubled as
     * in appendAccountToSelection.
     */
    protected String getGoogleAccountWhereStatement(String accName) {
        StringBuilder lSb = new StringBuilder(128);

        lSb.append(ContactsContract.Groups.ACCOUNT_TYPE).append("='").append(GOOGLE_ACCOUNT_TYPE)
                .append("'");
        lSb.append(" and ");
        lSb.append(ContactsContract.Groups.ACCOUNT_NAME).append("='").append(accName.replace("'", "''")).append("'");

        lSb.append("and _id is not null");

        return lSb.toString();
    }
}

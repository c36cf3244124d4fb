/*
 * Manages the SQLite database that holds cloud contacts, their typed data rows, groups, group
 * memberships, accounts and a mimetype lookup table, and exposes table, column and view names for
 * queries against it. Callers share one helper through getInstance; the first open of the database
 * runs onCreate for a fresh file or onUpgrade for an existing version-1 file, and both build the
 * same schema. SQL triggers keep things in step: deleting a contact removes its data and
 * membership rows, and phone-type data rows set or clear the contact's has_phone_number flag.
 * getMimeTypeId maps a mimetype string to its row id, inserting the row if needed and caching the
 * answer in memory.
 */
package com.torsavio.android.sync.databasehelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;

import java.util.HashMap;

/**
 * Helper to manage the cloudcontacts.db database that stores the data for contacts.
 */
public class ContactsDatabaseHelper extends SQLiteOpenHelper {
	
    private static final String TAG = ContactsDatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "cloudcontacts.db";

    /**
     * Built lazily by getInstance and kept for the life of the process, so every caller shares one
     * helper and one mimetype cache.
     */
    private static ContactsDatabaseHelper singleton = null;
     
    /**
     * Maps mimetype strings to their mimetypes._id; it fills on each lookup and empties only
     * through clearMimeTypeCache.
     */
    private final HashMap<String, Long> mMimetypeCache = new HashMap<String, Long>();
    private SQLiteStatement mNameLookupInsert;

    /**
     * Fresh installs get the full version-2 schema from onCreate; onUpgrade runs only for a
     * database file created at an older version.
     */
    static final int DATABASE_VERSION = 2;
    private Log log = LogImpl.getInstance();
    
    /**
     * Private preferences named last_sync_dates; the version-2 upgrade wipes every entry in them.
     */
    SharedPreferences  preferences;

    public interface Tables {
        static final String CLOUDCONTACTS = "cloudcontacts";
        String ACCOUNTS = "accounts";
        String GROUPS = "groups";
        String GROUP_MEMBERSHIP = "group_membership";
        static final String DATA = "data";
        String MIMETYPES = "mimetypes";
        /**
         * FROM-clause fragment that already carries its own WHERE and GROUP BY, so the caller must
         * bind one argument, the account name, and add no further WHERE. The LEFT JOIN keeps
         * groups that have no membership rows, and grouping by wsgid gives one row per group.
         */
        final String MEMBER_JOIN_GROUPS = " groups LEFT JOIN group_membership ON groups.wsgid = group_membership.group_id " +  "where groups.account_name=? GROUP BY groups.wsgid";
        
        /**
         * Expands to "data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)", pairing each
         * data row with its mimetype string.
         */
        final static String DATA_JOIN_MIMETYPES = DATA + " JOIN " + MIMETYPES + " ON (" +
        		DATA + "." + DataColumns.MIMETYPE_ID + " = " + MIMETYPES + "." +
        		MimetypesColumns._ID + ")";
    }

    public interface MimetypesColumns {
    	static final String _ID = "_id";
    	static final String MIMETYPE = "mimetype";
    }

    public interface ContactsColumns {
        static final String DISPLAY_NAME = "display_name";
    }

    public interface DataColumns {
        static final String MIMETYPE_ID = "mimetype_id";
        /**
         * Table-qualified so the data row id stays unambiguous in joins where contacts and
         * mimetypes also have an _id column.
         */
        String CONCRETE_ID = Tables.DATA + "." + "_id";
    }

    /**
     * Names of the database views.
     */
    public interface Views {
        /**
         * Created by createContactAndDataViews; it must be dropped and rebuilt whenever the
         * contacts table is rebuilt.
         */
        String DATA = "view_data";
    }

    /**
     * Construct a {@link ContactsDatabaseHelper} and load the last sync dates preferences.
     */
    public ContactsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // Loaded here so reCreateContactDataTable can clear it during an upgrade.
        preferences =context.getSharedPreferences("last_sync_dates", Context.MODE_PRIVATE);
    }

    /**
     * Return a singleton helper for the contacts database.
     *
     * @param context to use for creating the database
     */
    public static synchronized ContactsDatabaseHelper getInstance(Context context) {
        // Only the first caller's context is used; later calls get the same instance whatever
        // context they pass.
        if (singleton == null) {
            singleton = new ContactsDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return singleton;
    }
    /**
     * {@inheritDoc}
     */ 
    @Override
    public void onCreate(SQLiteDatabase db) {

    	log.debug(TAG, "Creating tables from ContactsDatabaseHelper and the Version is %d", DATABASE_VERSION);
    
        log.debug(TAG, "Creating contacts table");
       
        // wsgid and guid are each UNIQUE, so two contacts cannot share a non-null value for
        // either. The column list must match createContactTable, which the upgrade uses to rebuild
        // this table.
        db.execSQL("CREATE TABLE " + Tables.CLOUDCONTACTS + " (" +
        		"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        		
        		// Contact Table columns
                "deleted INTEGER NOT NULL DEFAULT 0," +
                "favoriate INTEGER NOT NULL DEFAULT 0," +
                "buddy_user_id TEXT," +
                "buddy_user_status TEXT," +
                "profile INTEGER NOT NULL DEFAULT 0," +
                "dirty INTEGER NOT NULL DEFAULT 0," +
                "is_default_profile INTEGER NOT NULL DEFAULT 0," +
                "wsgid TEXT UNIQUE," +
                "guid TEXT UNIQUE," +
                "photo_uri TEXT," +
                "photo_id INTEGER REFERENCES " +
                Tables.DATA + "(_id)," +
                "has_phone_number INTEGER NOT NULL DEFAULT 0," +
                "lookup TEXT," +
                ContactsColumns.DISPLAY_NAME + "," +
                "display_name_alt," +
                "display_name_source INTEGER NOT NULL DEFAULT 0," +
                "sort_key TEXT, " +
                "sort_key_alt TEXT, " +
                "version INTEGER NOT NULL DEFAULT 0, " +
                "account_name TEXT, " +
                "share_selection_type TEXT, " +
                "share_selection_value TEXT, " +
                "review_pending INTEGER DEFAULT 0, " +
                "share_uid TEXT" +
                " );");

        // contact_id ties each row to cloudcontacts._id, and the DELETE_CONTACT_DATA trigger
        // removes these rows when their contact is deleted.
        db.execSQL("CREATE TABLE " + Tables.DATA + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                DataColumns.MIMETYPE_ID + " INTEGER REFERENCES " +
                        MimetypesColumns.MIMETYPE + "(" + MimetypesColumns._ID + ") NOT NULL," +
                "contact_id INTEGER REFERENCES " +
                        Tables.CLOUDCONTACTS + "(_id) NOT NULL," +
                "is_read_only INTEGER NOT NULL DEFAULT 0," +
                "is_primary INTEGER NOT NULL DEFAULT 0," +
                "is_super_primary INTEGER NOT NULL DEFAULT 0," +
                "data_version INTEGER NOT NULL DEFAULT 0," +
                "data1 TEXT," +
                "data2 TEXT," +
                "data3 TEXT," +
                "data4 TEXT," +
                "data5 TEXT," +
                "data6 TEXT," +
                "data7 TEXT," +
                "data8 TEXT," +
                "data9 TEXT," +
                "data10 TEXT," +
                "data11 TEXT," +
                "data12 TEXT," +
                "data13 TEXT," +
                "data14 TEXT," +
                "data15 TEXT" +
                ");");
     
        // account_name falls back to 'default' when an insert leaves it out, which matters for the
        // account_name filter in MEMBER_JOIN_GROUPS.
        db.execSQL("CREATE TABLE " + Tables.GROUPS + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "account_name TEXT NOT NULL DEFAULT 'default'," +
                "account_type TEXT," +
                "wsgid TEXT UNIQUE," +
                "group_type TEXT," +
                "version INTEGER NOT NULL DEFAULT 1," +
                "dirty INTEGER NOT NULL DEFAULT 0," +
                "title TEXT," +
                "deleted INTEGER NOT NULL DEFAULT 0," +
                "favorites INTEGER NOT NULL DEFAULT 0," +
                "guid TEXT UNIQUE, " +
                "share_uid TEXT" +
                " );");

        db.execSQL("CREATE TABLE " + Tables.GROUP_MEMBERSHIP + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "person TEXT REFERENCES " + Tables.CLOUDCONTACTS + "(guid)," +
                "group_id TEXT REFERENCES " + Tables.GROUPS + "(guid)," +
                "deleted INTEGER NOT NULL DEFAULT 0," +
                "offline_status INTEGER NOT NULL DEFAULT 1," +
                "contact_guid TEXT," +
                "group_guid TEXT" +
                " );");

        // Filled on demand by lookupMimeTypeId rather than seeded here, so an id exists only after
        // some caller has asked for that mimetype.
        db.execSQL("CREATE TABLE " + Tables.MIMETYPES + " (" +
        	    MimetypesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
        	    MimetypesColumns.MIMETYPE + " TEXT NOT NULL);");
        
        // Lets the per-contact delete in DELETE_CONTACT_DATA and the contact join in view_data
        // find a contact's rows without scanning the whole data table.
        db.execSQL("CREATE INDEX data_contact_id ON " + Tables.DATA + " ("
                + "contact_id" + ");");
        
        db.execSQL("CREATE TABLE " + Tables.ACCOUNTS + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT UNIQUE," +
                "type TEXT" +
                ");");
        
        // Composite index, so a query that filters on mimetype_id alone, or on mimetype_id
        // together with data1, can use it.
        db.execSQL("CREATE INDEX data_mimetype_data1_index ON " + Tables.DATA + " (" +
                DataColumns.MIMETYPE_ID + "," + "data1" + ");");

        // Runs after the data, contacts and mimetypes tables exist, because the view selects from
        // all three.
        createContactAndDataViews(db);

        // Keeps data rows from outliving their contact; any delete on the contacts table,
        // including a bulk DELETE, fires it once per removed row.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS DELETE_CONTACT_DATA AFTER DELETE ON "
                + Tables.CLOUDCONTACTS 
                + " FOR EACH ROW"
                + " BEGIN "
                + "DELETE FROM " + Tables.DATA
                + " WHERE contact_id = old._id; "
                + " END;");
       
        // The subquery looks up the phone mimetype's id at run time; until that mimetype has a row
        // in mimetypes it yields NULL, the comparison fails and the trigger does nothing.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS INSERT_CONTACT_HAS_PHONE_NUMBER AFTER INSERT ON "
                + Tables.DATA
                + " FOR EACH ROW WHEN"
                + " new.mimetype_id=(SELECT _id FROM mimetypes WHERE mimetype='vnd.vcast.cursor.item/phone_v2')"
                + " BEGIN"
                + " UPDATE " + Tables.CLOUDCONTACTS
                + " SET has_phone_number=1"
                + " WHERE _id=new.contact_id;"
                + " END;");
        
        // Only ever sets the flag to 1, for an updated row whose new mimetype is phone; no branch
        // here clears it.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS UPDATE_CONTACT_HAS_PHONE_NUMBER AFTER UPDATE ON "
                + Tables.DATA
                + " FOR EACH ROW WHEN"
                + " new.mimetype_id=(SELECT _id FROM mimetypes WHERE mimetype='vnd.vcast.cursor.item/phone_v2')"
                + " BEGIN"
                + " UPDATE " + Tables.CLOUDCONTACTS
                + " SET has_phone_number=1"
                + " WHERE _id=new.contact_id;"
                + " END;");

        // The subquery returns the phone mimetype id only when the contact has no data rows of
        // that type left; since the trigger runs after the delete, the removed row is not counted.
        // Example: a contact with two phone rows keeps has_phone_number=1 after one is deleted
        // (count 1, subquery NULL) and drops to 0 after the second (count 0).
        db.execSQL("CREATE TRIGGER IF NOT EXISTS DELETE_CONTACT_HAS_PHONE_NUMBER AFTER DELETE ON "
                + Tables.DATA
                + " FOR EACH ROW WHEN"
                + " old.mimetype_id=(SELECT _id FROM mimetypes WHERE mimetype='vnd.vcast.cursor.item/phone_v2'"
                + " AND (SELECT COUNT(*) FROM data WHERE contact_id=old.contact_id"
                + " AND old.mimetype_id=mimetype_id)=0 )"
                + " BEGIN"
                + " UPDATE " + Tables.CLOUDCONTACTS
                + " SET has_phone_number=0"
                + " WHERE _id=old.contact_id;"
                + " END;");
        
        // Removes membership rows whose person value equals the deleted contact's wsgid.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS DELETE_CONTACT_GROUP_MEMBERSHIP AFTER DELETE ON "
                + Tables.CLOUDCONTACTS
                + " FOR EACH ROW"
                + " BEGIN "
                   + "DELETE FROM " + Tables.GROUP_MEMBERSHIP
                   + " WHERE person"
                   + " = old.wsgid;"
                   + "  END;");
        
    }
    
    /**
     * Same trigger as in onCreate, used by the version-2 upgrade once group_membership exists.
     */
    private void createTriggerDeleteContactGroupMembership(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER IF NOT EXISTS DELETE_CONTACT_GROUP_MEMBERSHIP AFTER DELETE ON "
                + Tables.CLOUDCONTACTS
                + " FOR EACH ROW"
                + " BEGIN "
                   + "DELETE FROM " + Tables.GROUP_MEMBERSHIP
                   + " WHERE person"
                   + " = old.wsgid;"
                   + "  END;");
    }
    
    
    /**
     * Must stay identical to the contacts table in onCreate, since upgraded and freshly created
     * databases should end with the same schema.
     */
    private void createContactTable(SQLiteDatabase db){
    	
        db.execSQL("CREATE TABLE " + Tables.CLOUDCONTACTS + " (" +
        		"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        		
        		// Contact Table columns
                "deleted INTEGER NOT NULL DEFAULT 0," +
                "favoriate INTEGER NOT NULL DEFAULT 0," +
                "buddy_user_id TEXT," +
                "buddy_user_status TEXT," +
                "profile INTEGER NOT NULL DEFAULT 0," +
                "dirty INTEGER NOT NULL DEFAULT 0," +
                "is_default_profile INTEGER NOT NULL DEFAULT 0," +
                "wsgid TEXT UNIQUE," +
                "guid TEXT UNIQUE," +
                "photo_uri TEXT," +
                "photo_id INTEGER REFERENCES " +
                Tables.DATA + "(_id)," +
                "has_phone_number INTEGER NOT NULL DEFAULT 0," +
                "lookup TEXT," +
                ContactsColumns.DISPLAY_NAME + "," +
                "display_name_alt," +
                "display_name_source INTEGER NOT NULL DEFAULT 0," +
                "sort_key TEXT, " +
                "sort_key_alt TEXT, " +
                "version INTEGER NOT NULL DEFAULT 0, " +
                "account_name TEXT, " +
                "share_selection_type TEXT, " +
                "share_selection_value TEXT, " +
                "review_pending INTEGER DEFAULT 0, " +
                "share_uid TEXT" +
                " );");
    }
    
    private void createGroupTable(SQLiteDatabase db){
    	 db.execSQL("CREATE TABLE " + Tables.GROUPS + " (" +
                 "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                 "account_name TEXT NOT NULL DEFAULT 'default'," +
                 "account_type TEXT," +
                 "wsgid TEXT UNIQUE," +
                 "group_type TEXT," +
                 "version INTEGER NOT NULL DEFAULT 1," +
                 "dirty INTEGER NOT NULL DEFAULT 0," +
                 "title TEXT," +
                 "deleted INTEGER NOT NULL DEFAULT 0," +
                 "favorites INTEGER NOT NULL DEFAULT 0," +
                 "guid TEXT UNIQUE, " +
                 "share_uid TEXT" +
                 " );");
    }
    
    private void createGroupMembershipTable(SQLiteDatabase db){
    	
        db.execSQL("CREATE TABLE " + Tables.GROUP_MEMBERSHIP + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "person TEXT REFERENCES " + Tables.CLOUDCONTACTS + "(guid)," +
                "group_id TEXT REFERENCES " + Tables.GROUPS + "(guid)," +
                "deleted INTEGER NOT NULL DEFAULT 0," +
                "offline_status INTEGER NOT NULL DEFAULT 1," +
                "contact_guid TEXT," +
                "group_guid TEXT" +
                " );");
        
    }
    
    private void createAccountsTable(SQLiteDatabase db){
    
        db.execSQL("CREATE TABLE " + Tables.ACCOUNTS + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT UNIQUE," +
                "type TEXT" +
                ");");

    }
    
    private void createContactAndDataViews(SQLiteDatabase db) {
       
        // Implicit three-way join: each row is one data row with its contact's columns and its
        // mimetype string. SELECT * means the result carries several columns named _id, one per
        // table.
        db.execSQL("CREATE VIEW " + Views.DATA + " AS " +
        		"SELECT * FROM "+ Tables.DATA + "," + Tables.CLOUDCONTACTS + ", " + Tables.MIMETYPES + " WHERE " +
        		Tables.DATA + "." + "contact_id" + " = " + Tables.CLOUDCONTACTS + "." + "_id" +
        		" AND " +  Tables.DATA + "." + DataColumns.MIMETYPE_ID  + " = " + Tables.MIMETYPES + "." + MimetypesColumns._ID
        );
            
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only newVersion is checked, so the version-2 steps run for any older file, and a call
        // with any other new version changes nothing.
        log.debug(TAG," onUpgrade oldVersion = "+oldVersion+" newVersion = "+newVersion);
        
        switch (newVersion) {
            case 2: {
            	updateVersion2(db);
            	break;
            }
          
        }

    }
    
    /**
     * Written for a version-1 file: the three CREATE TABLE statements have no IF NOT EXISTS, so
     * the upgrade throws if accounts, groups or group_membership already exist.
     */
    private void updateVersion2(SQLiteDatabase db)
    {
    
    	// Runs first so the rebuilt contacts table exists before the group membership trigger is
    	// attached to it.
    	reCreateContactDataTable(db);
    	
    	db.execSQL("CREATE TABLE " + Tables.ACCOUNTS + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT UNIQUE," +
                "type TEXT" +
                ");");
    	
    	db.execSQL("CREATE TABLE " + Tables.GROUPS + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "account_name TEXT NOT NULL DEFAULT 'default'," +
                "account_type TEXT," +
                "wsgid TEXT UNIQUE," +
                "group_type TEXT," +
                "version INTEGER NOT NULL DEFAULT 1," +
                "dirty INTEGER NOT NULL DEFAULT 0," +
                "title TEXT," +
                "deleted INTEGER NOT NULL DEFAULT 0," +
                "favorites INTEGER NOT NULL DEFAULT 0," +
                "guid TEXT UNIQUE, " +
                "share_uid TEXT" +
                " );");
        
        // Created before createTriggerDeleteContactGroupMembership, whose body deletes from this
        // table.
        db.execSQL("CREATE TABLE " + Tables.GROUP_MEMBERSHIP + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "person TEXT REFERENCES " + Tables.CLOUDCONTACTS + "(guid)," +
                "group_id TEXT REFERENCES " + Tables.GROUPS + "(guid)," +
                "deleted INTEGER NOT NULL DEFAULT 0," +
                "offline_status INTEGER NOT NULL DEFAULT 1," +
                "contact_guid TEXT," +
                "group_guid TEXT" +
                " );");
        
        createTriggerDeleteContactGroupMembership(db);
    }
    
    /**
     * Throws away all contacts and rebuilds their table, trigger and view under the current column
     * set; no contact rows are copied over.
     */
    private void reCreateContactDataTable(SQLiteDatabase db)
    {
    	// The row-by-row delete fires the contacts delete triggers that exist at this point, so
    	// data rows of the old contacts are removed before the table itself is dropped.
    	db.execSQL("DELETE FROM "+Tables.CLOUDCONTACTS);
   	 
        // In SQLite, dropping a table also drops the triggers defined on it, which is why the
        // contact delete trigger is created again just below.
        db.execSQL("DROP TABLE "+Tables.CLOUDCONTACTS);
         
         createContactTable(db);
         // Same trigger body as in onCreate, restored on the new table.
         db.execSQL("CREATE TRIGGER IF NOT EXISTS DELETE_CONTACT_DATA AFTER DELETE ON "
                 + Tables.CLOUDCONTACTS
                 + " FOR EACH ROW"
                 + " BEGIN "
                 + "DELETE FROM " + Tables.DATA
                 + " WHERE contact_id = old._id; "
                 + " END;");
         // commit() writes the cleared preferences synchronously, so no stored last-sync date
         // survives the wiped contacts table.
         preferences.edit().clear().commit();
         // Has no IF EXISTS, so a missing view makes the upgrade throw; the view is then defined
         // again over the rebuilt table.
         db.execSQL("DROP VIEW "+Views.DATA);
         createContactAndDataViews(db);
    }
 
    private void bindString(SQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    private void bindLong(SQLiteStatement stmt, int index, Number value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindLong(index, value.longValue());
        }
    }

    /**
     * Forgets the cached mimetype ids; the next lookups read them from the table again.
     */
    public void clearMimeTypeCache() {
        mMimetypeCache.clear();
    }

    /**
     * Answers from the cache when it can; otherwise it opens the writable database, which may
     * itself trigger onCreate or onUpgrade, and queries or inserts the mimetype row.
     */
    public long getMimeTypeId(String mimetype) {
        if (mMimetypeCache.containsKey(mimetype)) {
            return mMimetypeCache.get(mimetype);
        } else {
            return lookupMimeTypeId(mimetype, getWritableDatabase());
        }
    }

    /**
     * Perform an internal string-to-integer lookup using the compiled {@link SQLiteStatement}
     * provided. If a mapping isn't found in database, it will be created. All new, uncached
     * answers are added to the cache automatically.
     * <p>
     * This assumes the given {@link SQLiteStatement} will return one integer when executed.
     */
    private long lookupAndCacheId(SQLiteStatement lookupStatement, SQLiteStatement insertStatement,
            String value, HashMap<String, Long> cache) {
        // -1 is both the starting value and what executeInsert returns when the insert fails, so
        // reaching the check below with -1 means neither path produced an id.
        long id = -1;
        try {
            DatabaseUtils.bindObjectToProgram(lookupStatement, 1, value);
            // simpleQueryForLong throws SQLiteDoneException when no row matches, which routes an
            // unknown value to the insert branch.
            id = lookupStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            // The new row's id becomes the answer. Example: a mimetype not yet stored is inserted,
            // gets row id 4, and 4 is cached and returned; the next getMimeTypeId for it returns 4
            // from the cache without touching the database.
            DatabaseUtils.bindObjectToProgram(insertStatement, 1, value);
            id = insertStatement.executeInsert();
        }

        // Only successful answers enter the cache, so a failed lookup is retried against the
        // database next time rather than remembered.
        if (id != -1) {
            cache.put(value, id);
        } else {
            throw new IllegalStateException("Couldn't find or create internal "
                    + "lookup table entry for value " + value);
        }
        return id;
    }

    /**
     * Returns the mimetype ID for the given mimetype, creating an ID if necessary.
     */
       private long lookupMimeTypeId(String mimetype, SQLiteDatabase db) {
        // Both statements are compiled on each cache miss and closed in the finally block, so none
        // is kept open between calls.
        SQLiteStatement mimeTypeLookup = db.compileStatement(
                "SELECT _id FROM mimetypes WHERE mimetype=?");
        SQLiteStatement mimeTypeInsert = db.compileStatement(
                "INSERT INTO mimetypes(mimetype) VALUES (?)");
        // The finally block closes the statements on every exit path, including the
        // IllegalStateException from lookupAndCacheId.
        try {
            return lookupAndCacheId(mimeTypeLookup, mimeTypeInsert, mimetype, mMimetypeCache);
        } finally {
            if (mimeTypeLookup != null) {
                mimeTypeLookup.close();
            }
            if (mimeTypeInsert != null) {
                mimeTypeInsert.close();
            }
        }
    }
}

package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class HashtableHandler$OpenHelper extends SQLiteOpenHelper {

	/** Database version */
	private static final int DATABASE_VERSION = 3;
	
	final HashtableHandler owner;

	/**
	 * Constructor.
	 * @param _owner the handler whose database is opened
	 * @param _context application context
	 */
	HashtableHandler$OpenHelper(HashtableHandler _owner, Context _context) {
		super(_context, _owner.dbName, null, DATABASE_VERSION);
		owner = _owner;
		owner.log.debug("HashDbOpenHelper", "OpenHelper constructor for %s", owner.dbName);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		owner.log.debug("HashDbOpenHelper", "OpenHelper.onCreate for %s", owner.dbName);
		String sql = buildCreateTableSql("Uploaded", false, true);
		owner.log.debug("HashDbOpenHelper", "Executing: %s", sql);
		db.execSQL(sql);
	}

	/** Helper to build a CREATE TABLE SQL query
	 * @param tableName - the name of the table to be created
	 * @param isTemp     - set it true to create a temp table
	 * @param ifNotExists - set it true to add 'IF NOT EXISTS'
	 * @return the created SQL query string
	 */
	private static String buildCreateTableSql(String tableName, boolean isTemp, boolean ifNotExists) {
		StringBuilder sb = new StringBuilder("CREATE ");

		sb.append(isTemp ? "TEMPORARY " : "")
		  .append("TABLE ")
		  .append(ifNotExists ? "IF NOT EXISTS " : "")
		  .append(tableName)
		  .append("(").append("id INTEGER PRIMARY KEY, hash TEXT UNIQUE").append(")");

		return sb.toString();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		owner.log.warning("HashDbOpenHelper", "Upgrading %s from ver %d to ver %d", owner.dbName, oldVersion, newVersion);
		// Version 2 tables are rebuilt through a temporary copy to get the current id/hash schema
		// with the UNIQUE constraint. A duplicate hash in the old data makes the copy back fail.
		if (2 == oldVersion)
		{
			owner.log.warning("HashDbOpenHelper", "Updating '%s' table structure...", "Uploaded");
			String[] migrationSql = {
					buildCreateTableSql("uploaded_backup", true, false) + ";",
	    			"INSERT INTO uploaded_backup SELECT id,hash FROM Uploaded;",
	    			"DROP TABLE Uploaded;",
	    			buildCreateTableSql("Uploaded", false, false) + ";",
	    			"INSERT INTO Uploaded SELECT id,hash FROM uploaded_backup;",
	    			"DROP TABLE uploaded_backup;"
	    		};
			for (String sql : migrationSql)
	    	{
				owner.log.debug("HashDbOpenHelper", "Executing: %s", sql);		    			
				db.execSQL(sql);
	    	}
			owner.log.debug("HashDbOpenHelper", "'%s' table structure has been updated.", "Uploaded");
		}
	}
}

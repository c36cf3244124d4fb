/*
 * Owns settings.db at schema version 5, holding a settings table of named values and a mappings
 * table, and writes a fixed set of default settings rows from both onCreate and onUpgrade. Because
 * name is UNIQUE ON CONFLICT REPLACE, every default insert overwrites any existing row of the same
 * name, which is how insertDefaultSettings resets values. CHSettingsProvider also calls it after
 * deletes that have no selection arguments. The helper is a singleton that keeps the first Context
 * it is given.
 */
package com.torsavio.android.sync.provider.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;

class SettingsDatabaseHelper extends SQLiteOpenHelper
{
   static final String logTag = SettingsDatabaseHelper.class.getSimpleName();
   private static SettingsDatabaseHelper instance = null;
	protected Log log;

   private SQLiteDatabase  database;
   private Context         context;

   private SettingsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
   {
      // The factory and version parameters are ignored; this version 5 must be raised together
      // with a new case in onUpgrade.
      super(context, name, null, 5 /*version*/);
      this.context = context;

      if (log == null) {
			log = LogImpl.getInstance();
		}

		log.debug(logTag, "SettingsDatabaseHelper constructor called");
   }

   public static synchronized SettingsDatabaseHelper getInstance(Context context)
   {
      if (instance == null)
         instance = new SettingsDatabaseHelper(context, "settings.db", null, 5 /*version*/);
      return instance;
   }

   @Override
   public synchronized void close()
   {
      if (database != null)
         database.close();

      super.close();
   }

   @Override
   public void onCreate(SQLiteDatabase db)
   {
      db.execSQL("CREATE TABLE settings("
            + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + "'name' TEXT NOT NULL UNIQUE ON CONFLICT REPLACE," 
            + "'value' TEXT NOT NULL," 
            + "type INTEGER NOT NULL DEFAULT 0,"
            + "dirty INTEGER NOT NULL DEFAULT 1);");
      
      db.execSQL("CREATE TABLE mappings("
              + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"             	  
      		  + "'mdn_number' TEXT not null, "
              + "'f1_user_name' TEXT not null,"
              + "'device_user_name' TEXT not null, "
              + "'is_native' BOOL not null );");
      
      insertDefaultSettings(db);

   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
   {
	    // Cases fall through, so an upgrade runs every step from its start point on. From version
	    // 3 the start is 4: add instant.photo.upload, then run step 5. From 4, only step 5 runs.
	    // Anything older than 3 also starts at 4.
	    switch (Math.max(oldVersion + 1, 4)) {
		case 4:
	    	db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('instant.photo.upload','0',0,0)");
		case 5:
				// get settings
				boolean activeStateValue = false;
				// Looks for app.state and reads its text value as an int, so only 1 counts as
				// active; a missing row leaves activeStateValue false.
				Cursor cursor = db.query("settings", new String[] { "name",
						"value" }, null, null, null, null, null);
				while (cursor.moveToNext()) {
					String settingName = cursor.getString(cursor.getColumnIndex("name"));
					if (settingName.equals("app.state")) {
						activeStateValue = cursor.getInt(cursor.getColumnIndex("value")) == 1 ? true
								: false;
						break; // found our value, exit from while loop
					}
				}
				cursor.close();
	
				// Re-insert the default settings unless the app state is 1
				if (!activeStateValue) {
					// Resets all defaults, app.state included, unless the app state is 1.
					insertDefaultSettings(db);
				}
			
		break;
		}
    }

   public final void insertDefaultSettings(SQLiteDatabase db) {
	   	String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// With versionName 2.1 and versionCode 37 the stored value is 2.1.37; if the package
			// lookup fails it stays empty.
			if (info != null)
				version = info.versionName + "." + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Every default is written with dirty 0, so a reset does not mark settings as changed.
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('app.version','" + version + "',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('api.level','4',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('api.min.level','2',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('app.state','0',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('google.contacts.sync','1',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('google.state','0',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('contacts.sync','0',0,0)");
		// This is the second insert of google.contacts.sync; the REPLACE conflict rule leaves this
		// '0' row rather than the '1' above.
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('google.contacts.sync','0',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('videos.sync','0',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('photos.sync','0',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('music.sync','0',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('messages.sync','0',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('calllogs.sync','0',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('document.sync','0',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('is.wifi.on','1',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('email.address','',0,0)");
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('sync.interval.seconds','0',0,0)");

		// Default value for instant photo upload is OFF.
		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('instant.photo.upload','0',0,0)");

		db.execSQL("INSERT INTO settings (name,value,type,dirty) VALUES ('google_contacts_setting',0,0,0)");
   }
}

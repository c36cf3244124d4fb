/*
 * Exposes the settings and mappings tables of the settings database through four URI forms: each
 * table as a collection, and a single row by numeric _id. All access goes through the shared
 * SettingsDatabaseHelper. Insert and delete act only when Permissions.checkSignedAndSelfCall
 * accepts the caller for the cloud permission string. Update accepts every caller, but for
 * rejected ones it drops the name column and forces dirty to 1. Changes notify observers of the
 * URI, and query cursors are registered for those notifications.
 */
package com.torsavio.android.sync.provider.settings;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.torsavio.android.LangUtils.LangUtils;
import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.sync.provider.Settings$MappingsTable;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.torsavio.android.sync.security.Permissions;
import com.torsavio.android.sync.utils.ContentProviderUtils;

public class CHSettingsProvider extends ContentProvider {

   public final static String FULL_PERMISSION = "com.minonia.android.sync.provider.FULL_PERMISSION";
   
   private static final String LOG_TAG = CHSettingsProvider.class.getSimpleName();
   private static final String PROVIDER_NAME_SUFFIX = ".sync.provider.chsettings";
   private static final int SETTINGS = 1;
   private static final int SETTINGS_ID = 2;
   private static final int MAPPINGS = 3;
   private static final int MAPPINGS_ID = 4;   

   /**
    * Static, so all provider instances share it, and each onCreate adds its authority's patterns
    * to the same matcher.
    */
   private static final UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
   private SettingsDatabaseHelper fDbHelper;
   protected Log log;

   /**
    * The # pattern matches a numeric segment, so in the _ID cases path segment 1 is the row id.
    */
   private void initUriMatcher(String authority) {
        URIMATCHER.addURI(authority, "settings", SETTINGS);
        URIMATCHER.addURI(authority, "settings/#", SETTINGS_ID);
        URIMATCHER.addURI(authority, "mappings", MAPPINGS);
        URIMATCHER.addURI(authority, "mappings/#", MAPPINGS_ID);
    }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs)
   {
      int count = 0;
	  // Callers rejected by this check delete nothing and get 0.
	  if(Permissions.checkSignedAndSelfCall(
			  getContext(), "com.vcast.mediamanager.CLOUD_PERMISSION")){
	       SQLiteDatabase db = getDatabaseHelper(getContext()).getWritableDatabase();
	
	       switch (URIMATCHER.match(uri))
	       {
	          case SETTINGS_ID:
	          {
					// For settings/5 with selection "type=0" this becomes _id=5 AND(type=0); an
					// empty or null selection leaves just _id=5.
					String id = uri.getPathSegments().get(1);
					count = db.delete("settings", "_id=" + id
							+ (!LangUtils.isNullOrEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
					break;
				}
				case SETTINGS:
					count = db.delete("settings", selection, selectionArgs);
					break;
	          case MAPPINGS_ID:
	          {
					String id = uri.getPathSegments().get(1);
					count = db.delete("mappings", "_id=" + id
							+ (!LangUtils.isNullOrEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
					break;
				}
				case MAPPINGS:
					count = db.delete("mappings", selection, selectionArgs);
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
				}
				// Re-insert the defaults when no selection arguments were given
				if (selectionArgs == null || selectionArgs.length == 0) {
					// Runs after any delete without selection arguments, mappings included; since
					// settings names are UNIQUE ON CONFLICT REPLACE, this restores every default
					// row and resets its value. It relies on fDbHelper having been set in
					// onCreate.
					fDbHelper.insertDefaultSettings(db);
				}
				getContext().getContentResolver().notifyChange(uri, null);
			}
				// Reached whether or not the permission check passed, so observers are notified
				// even when nothing was deleted.
				getContext().getContentResolver().notifyChange(uri, null);
				return count;
			}
   @Override
   public String getType(Uri uri)
   {
      String type = null;

      // Collection URIs map to a dir type and single-row URIs to an item type; anything else
      // throws instead of returning null.
      switch (URIMATCHER.match(uri))
      {
         case SETTINGS:
            type = "vnd.torsavio.cursor.dir/settings";
           break;
         case SETTINGS_ID:
            type = "vnd.torsavio.cursor.item/settings";
           break;
         case MAPPINGS:
            type = "vnd.torsavio.cursor.dir/mappings";
           break;
         case MAPPINGS_ID:
            type = "vnd.torsavio.cursor.item/mappings";
           break;   
         default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
      }

      return type;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values)
   {
	  // A rejected caller falls through to return null without inserting.
	  if(Permissions.checkSignedAndSelfCall(
			  getContext(), "com.vcast.mediamanager.CLOUD_PERMISSION")){
	       SQLiteDatabase db = getDatabaseHelper(getContext()).getWritableDatabase();
	
	       Uri result = null;
	       long rowId = -1;
	       switch (URIMATCHER.match(uri))
	       {
	          case SETTINGS:
	        	  // insert returns -1 on failure, which getContentUri turns into null, so the case
	        	  // breaks and null is returned.
	        	  rowId = db.insert("settings", "", values);
	        	  result = getContentUri(rowId);
	        	  if(result != null)
	        		  return result;
	        	  break;
	          case MAPPINGS:
	        	  // Only a positive row id yields a URI under the mappings content URI and a
	        	  // change notification; otherwise null is returned.
	        	  rowId = db.insert("mappings", "", values);
	        	  if(rowId > 0) {
	        		  result = ContentUris.withAppendedId(
	        				  Settings$MappingsTable.CONTENT_URI, rowId);
	        		  getContext().getContentResolver().notifyChange(result, null);
	            	  return result;
	        	  }
	        	  break;
	       	default:
		       throw new IllegalArgumentException("Unsupported URI: " + uri);
	       }
	}  return null;
   }

	/**
	 * Builds the row URI under the settings content URI and notifies observers only when id is
	 * positive; 0 or -1 give null and no notification.
	 */
	private Uri getContentUri(long id) {
		Uri contentUri = null;
		if (id > 0) {
			contentUri = ContentUris.withAppendedId(
					Settings$SettingsTable.CONTENT_URI, id);
			getContext().getContentResolver().notifyChange(contentUri, null);
		}
		return contentUri;
	}

   @Override
   public boolean onCreate()
   {
      // Returns false only when helper setup throws a RuntimeException; the URI matcher is filled
      // only when a Context is available.
      boolean created = false;
      String authority,customer;
      Context context = getContext();
      if (context != null)
      {
    	  // Initialize the URI matcher
		authority = context.getPackageName();
		customer = Utils.getCustomer(context);
      	// For one customer value the authority is a fixed string; otherwise it is the package name
      	// plus the suffix, so the URIs follow the build's package.
      	if( customer != null && customer.equals("verizon") ){
      		initUriMatcher("com.torsavio.android.sync.provider.chsettings");
      	}else{	
      		initUriMatcher(authority + PROVIDER_NAME_SUFFIX);
      	}
      }

      // Create database helper
      try {
     	 created = initializeSettingsDatabaseHelper();
      } catch (RuntimeException t) {
     	 log.debug(LOG_TAG, "Cannot initializeSettingsDatabaseHelper");
      }

      return created;
   }

private boolean initializeSettingsDatabaseHelper() {
	// log is first set here, so the catch in onCreate can log only if this line has already run.
	if (log == null) {
		log = LogImpl.getInstance();
	}
	 log.debug(LOG_TAG, "initializeSettingsDatabaseHelper");
   fDbHelper = getDatabaseHelper(getContext());
   return true;
}

@SuppressWarnings("unused")
protected SettingsDatabaseHelper getDatabaseHelper(Context context)
   {
      // Returns the process-wide singleton, so the provider shares one helper with every other
      // caller of getInstance; being protected, a subclass can supply another helper.
      return SettingsDatabaseHelper.getInstance(context);
   }

   @Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A null projection falls back to the settings table's column list for every URI.
		String[] projectionTable;
		projectionTable = projection;
		String sortOrderTable = null;
		if (projection == null) {
			projectionTable = Settings$SettingsTable.PROJECTION;
		}
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		SQLiteDatabase db = getDatabaseHelper(getContext())
				.getReadableDatabase();

		switch (URIMATCHER.match(uri)) {
		case SETTINGS_ID:
			queryBuilder.setTables("settings");
			// The builder ANDs this id restriction with any selection the caller passes.
			queryBuilder.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			// When no sort order is given, settings sort by name and mappings by mdn_number.
			if (sortOrder == null || sortOrder.equals("")) {
				sortOrderTable = "name";
			} else {
				sortOrderTable = sortOrder;
			}
			break;

		case SETTINGS:
			queryBuilder.setTables("settings");
			if (sortOrder == null || sortOrder.equals("")) {
				sortOrderTable = "name";
			} else {
				sortOrderTable = sortOrder;
			}
			break;
		case MAPPINGS_ID:
			queryBuilder.setTables("mappings");
			queryBuilder.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			if (sortOrder == null || sortOrder.equals("")) {
				sortOrderTable = "mdn_number";
			} else {
				sortOrderTable = sortOrder;
			}
			break;

		case MAPPINGS:
			queryBuilder.setTables("mappings");
			if (sortOrder == null || sortOrder.equals("")) {
				sortOrderTable = "mdn_number";
			} else {
				sortOrderTable = sortOrder;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor cursor = queryBuilder.query(db, projectionTable, selection,
				selectionArgs, null, null, sortOrderTable);
		if (cursor != null) {
			// Registers the cursor for the same URI that insert, update and delete notify, so its
			// observers learn of later changes.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
	}


   @Override
   public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
   {
	   ContentValues updateValues;
	   int updateCount = 0;

	      // A null uri or null values returns 0 without opening the database.
	      if ((uri != null) && (values != null)) {
	         SQLiteDatabase db = getDatabaseHelper(getContext()).getWritableDatabase();
	         // Callers failing the check cannot change name and always mark the row dirty; for
	         // example, {name:"x", value:"1"} becomes {value:"1", dirty:"1"}.
	         if(!Permissions.checkSignedAndSelfCall(
	        		 getContext(), "com.vcast.mediamanager.CLOUD_PERMISSION")){
	        	 updateValues = ContentProviderUtils.excludeCertainContentValue(values, "name");
	        	 updateValues.put("dirty", "1");
	         }
	         else
	         {
	        	 // Permitted callers may set dirty themselves; it is added only when absent, and
	        	 // never for the mappings collection URI. This writes into the caller's own
	        	 // ContentValues.
	        	 if (!values.containsKey("dirty") && URIMATCHER.match(uri) != MAPPINGS)
	        		 values.put("dirty", "1");
	        	 updateValues = values;
	         }
	         // Because dirty is added on nearly every path, this is zero only when a permitted
	         // caller sends empty values to the mappings collection URI.
	         if (updateValues.size() == 0) {
	        	 updateCount = 0;
	         } else {
	         switch (URIMATCHER.match(uri)) {
	           case SETTINGS_ID:
	           {  
	        	   // Repeats the permission rule from above for single-row updates, so
	        	   // updateValues ends up the same as computed there.
	        	   if(!Permissions.checkSignedAndSelfCall(
	        			   getContext(), "com.vcast.mediamanager.CLOUD_PERMISSION")){ 
	        		      updateValues = ContentProviderUtils.excludeCertainContentValue(values, "name");
	        		    	updateValues.put("dirty", "1");
	  	             }
	        	   else
	        	   {
	                   if (!updateValues.containsKey("dirty"))
	                      updateValues.put("dirty", "1");
	        	   }
	   
     			  	   if (updateValues.size() == 0) {
			                 return 0;
			              }
	                  String id = uri.getPathSegments().get(1);
	                  updateCount = db.update("settings", updateValues, "_id=" + id
	                        + (!LangUtils.isNullOrEmpty(where) ? " AND(" + where + ")" : ""), whereArgs);
	                   break;
	           }
	           case SETTINGS:
	           {  
	        	   if(!Permissions.checkSignedAndSelfCall(
	        			   getContext(), "com.vcast.mediamanager.CLOUD_PERMISSION")){ 
	        		      updateValues = ContentProviderUtils.excludeCertainContentValue(values, "name");
	        		    	updateValues.put("dirty", "1");
	        	   }
	        	   else{
	                   if (!updateValues.containsKey("dirty"))
	                       updateValues.put("dirty", "1");
	        	   }
	        	    
			              if (updateValues.size() == 0)
			              {
			                 return 0;
			              }
			              updateCount = db.update("settings", updateValues, where, whereArgs);
			              break;
		             }
	           case MAPPINGS:
	           {  
	               updateCount = db.update("mappings", updateValues, where, whereArgs);
	               break;
	           }
	           case MAPPINGS_ID:
	           {  
	               String id = uri.getPathSegments().get(1);
	               updateCount = db.update("mappings", updateValues, "_id=" + id
	                                 + (!LangUtils.isNullOrEmpty(where) ? " AND(" + where + ")" : ""), whereArgs);
	                   break;
	           }   
	           default:
	              throw new IllegalArgumentException("Unknown URI " + uri);
	         }
	         // Notifies only when an update ran, even if no row matched.
	         getContext().getContentResolver().notifyChange(uri, null);
	         }
	    }
		return updateCount;
	}

}

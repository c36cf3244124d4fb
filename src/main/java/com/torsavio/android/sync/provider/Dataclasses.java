/*
 * Shared helpers for the dataclass provider classes. setContentURI assigns the dataclass,
 * statistics and settings URIs from a package name, the package-private getters hand those URIs to
 * each table class, and the safe getters read cursor columns that may be absent.
 */
package com.torsavio.android.sync.provider;

import android.database.Cursor;
import android.net.Uri;

public final class Dataclasses {
	public final static int SYNC_STATUS_SUCCEEDED = 0;
   	public final static int SYNC_STATUS_FAILED = 1;
   	public final static int SYNC_STATUS_CANCELLED = 2;
		
	/**
	 * This class cannot be instantiated
	 */
	private Dataclasses() {
	}

	/**
	 * getColumnIndex returns -1 for a missing column, so these getters return -1, or null for
	 * strings, instead of throwing.
	 */
	static long safeGetLong(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
	
		return columnIndex == -1 ? -1 : cursor.getLong(columnIndex);
	}
	
	static int safeGetInt(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		
		return columnIndex != -1 ? cursor.getInt(columnIndex) : -1;
	}
	
	static String safeGetString(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		
		return columnIndex == -1 ? null : cursor.getString(columnIndex);
	}
	
	public static void setContentURI(String packageName)
	{	
		if(packageName.contains("vcast")||packageName.contains("androidhub")){
			Dataclasses$Dataclass.CONTENT_URI = Uri.parse("content://"+"com.torsavio.android.sync.provider"+".chdataclasses"+"/dataclasses");
	        Dataclasses$DataclassStatistics.CONTENT_URI = Uri.parse("content://"+"com.torsavio.android.sync.provider"+".chdataclasses"+"/stats");
	        Dataclasses$DataclassSettings.CONTENT_URI = Uri.parse("content://"+"com.torsavio.android.sync.provider"+".chdataclasses"+"/settings");
		}
		else{
			Dataclasses$Dataclass.CONTENT_URI = Uri.parse("content://"+packageName+".sync.provider"+".chdataclasses"+"/dataclasses");
	        Dataclasses$DataclassStatistics.CONTENT_URI = Uri.parse("content://"+packageName+".sync.provider"+".chdataclasses"+"/stats");
	        Dataclasses$DataclassSettings.CONTENT_URI = Uri.parse("content://"+packageName+".sync.provider"+".chdataclasses"+"/settings");
		}
       
	} //setContentURI()
	
	static Uri getDataclassUri() 
	{
		return Dataclasses$Dataclass.CONTENT_URI;
	}
	
	static Uri getDataclassStatisticsUri() 
	{
		return Dataclasses$DataclassStatistics.CONTENT_URI;
	}
	
	static Uri getDataclassSettingsUri() 
	{
		return Dataclasses$DataclassSettings.CONTENT_URI;
	}
}

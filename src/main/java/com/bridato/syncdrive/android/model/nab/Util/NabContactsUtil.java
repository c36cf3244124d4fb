/*
 * Declares contact counting and SIM import, which NabContactsUtilImpl implements.
 */
package com.bridato.syncdrive.android.model.nab.Util;

public interface NabContactsUtil {
	
	public int getContactCount();
	
	public int createContactsFromSimImport();

}

/*
 * Holds one account's name and type, which stay changeable through setters, plus two flags,
 * preverified and clearDeletedContacts, that only the constructor sets. Because those two flags
 * have no setters, they stay fixed for the object's lifetime.
 */
package com.torsavio.android.sync.glue.dao;

public class AccountToSync {
	private String fName;
	private String fType;
	private boolean fPreverified;
	private boolean fClearDeletedContacts;

	public AccountToSync(String name, String type, boolean preverified, boolean clearDeletedContacts) {
		fName = name;
		fType = type;
		fPreverified = preverified;
		fClearDeletedContacts = clearDeletedContacts;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getType() {
		return fType;
	}

	public void setType(String type) {
		fType = type;
	}

	public boolean isPreverified() {
		return fPreverified;
	}

	public boolean isClearDeletedContacts() {
		return fClearDeletedContacts;
	}
}

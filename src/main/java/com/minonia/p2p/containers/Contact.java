/*
 * Holds one contact: its account, group, display name, and phone and email maps. Each longer
 * constructor calls the shorter one, then replaces one of the empty maps with its argument.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.HashMap;

public class Contact implements Serializable {
	String id;
	private String accountName;
	private String accountType;
	private String group;
	private String displayName;
	private HashMap<String, String> phone;
	private HashMap<String, String> email;

	public Contact(final String id, final String accountName, final String accountType, final String group, final String displayName) {
		this.phone = new HashMap<String, String>();
		this.email = new HashMap<String, String>();
		this.id = id;
		this.accountName = accountName;
		this.accountType = accountType;
		this.group = group;
		this.displayName = displayName;
	}
	
	/**
	 * The caller's map is stored as given, so a null argument leaves phone null, and later edits
	 * by the caller show through here.
	 */
	public Contact(final String id, final String accountName, final String accountType, final String group, final String displayName, final HashMap<String, String> phone) {
		this(id,accountName,accountType,group,displayName);
		this.phone = phone;
	}

    /**
     * As with phone, the given email map is stored directly and may be null.
     */
    public Contact(final String id, final String accountName, final String accountType, final String group, final String displayName, final HashMap<String, String> phone, final HashMap<String, String> email) {
        this(id,accountName,accountType,group,displayName,phone);
        this.email = email;
    }

    public String getId() {
		return id;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public String getGroup() {
		return group;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the stored map itself, so changes made through it alter this contact; the same holds
	 * for getEmail.
	 */
	public HashMap<String, String> getPhone() {
		return phone;
	}

	public HashMap<String, String> getEmail() {
		return email;
	}

}

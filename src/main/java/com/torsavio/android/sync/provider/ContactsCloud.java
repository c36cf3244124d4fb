/*
 * Defines the cloud contacts provider's authority and the table URIs clients address it with. Each
 * URI is built by appending one path segment to the authority URI. The nested classes only group
 * constants and cannot be instantiated.
 */
package com.torsavio.android.sync.provider;

import android.net.Uri;

/**
 * Contract of the cloud contacts provider (ContactsProvider): its authority and the URIs of its
 * tables.
 */
public final class ContactsCloud {

	public static final String AUTHORITY = "com.minonia.contactsprovider";

	/**
	 * Every URI below derives from this one, so changing AUTHORITY changes them all.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * An insert here, queued ahead of a large first download, marks the batch as a bulk load; the
	 * provider makes no row for it.
	 */
	public static final Uri PRAGMA_URI = Uri.withAppendedPath(AUTHORITY_URI, "pragma");

	/**
	 * A delete here restarts the id sequences of the accounts, contacts and data tables.
	 */
	public static final Uri RESET_SEQUENCES_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "reset_sequences");

	/**
	 * Private, because the class holds constants only.
	 */
	private ContactsCloud() {
	}

	public static final class Contacts {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "contacts");

		/**
		 * Append the search text as a path segment.
		 */
		public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(CONTENT_URI, "filter");

		private Contacts() {
		}
	}

	public static final class Data {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "data");

		private Data() {
		}
	}

	public static final class Groups {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "groups");

		private Groups() {
		}
	}

	public static final class GroupsMembership {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "group_membership");

		/**
		 * Groups of one account joined with their members; the account name is the one selection
		 * argument.
		 */
		public static final Uri CONTENT_LOOKUP_URI = Uri.withAppendedPath(CONTENT_URI, "lookup");

		private GroupsMembership() {
		}
	}

	public static final class Accounts {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "accounts");

		private Accounts() {
		}
	}
}

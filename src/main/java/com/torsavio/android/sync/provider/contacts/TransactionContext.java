/*
 * Collects the ids of contacts whose search index is marked stale, in a set created on first use
 * so a repeated id is stored once.
 */
package com.torsavio.android.sync.provider.contacts;

import java.util.HashSet;

public class TransactionContext {
	private HashSet<Long> mStaleSearchIndexContacts;
    
	public void invalidateSearchIndexForContact(long contactId) {
        if (mStaleSearchIndexContacts == null) {
            mStaleSearchIndexContacts = new HashSet<Long>();
        }
        mStaleSearchIndexContacts.add(contactId);
    }
}

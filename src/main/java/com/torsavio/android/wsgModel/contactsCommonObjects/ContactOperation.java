/*
 * Gathers the per-contact results of one contact operation in a list that starts empty. addResult
 * appends to the same list that getResults returns, so callers see every result added.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

import java.util.ArrayList;
import java.util.List;

public class ContactOperation {

    private List<ContactOperationResult> results = new ArrayList<ContactOperationResult>();

    public final List<ContactOperationResult> getResults() {
        return results;
    }

	public final void addResult(final ContactOperationResult aResult) {
        this.results.add(aResult);
    }

}

/*
 * Records one batch of address-book changes: a date, a version, a total and an ordered list of
 * Operations built up by addOperation.
 */
package com.torsavio.android.wsgModel.addressBook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class Change {

    private Date changeDate;
    private List<Operation> operations;
    private int version;
    private int total;

    /**
     * Creating the list here means getOperations and addOperation never see null on a new
     * instance.
     */
    public Change() {
        operations = new ArrayList<Operation>();
    }

    public final void setChangeDate(final Date changeDate) {
        this.changeDate = changeDate;
    }

    /**
     * Returns the live list, so edits through it change this Change directly.
     */
    public final List<Operation> getOperations() {
        return operations;
    }

    public final void addOperation(final Operation operation) {
        operations.add(operation);
    }

    /**
     * The number of changed items on the server, over all pages.
     */
    public final int getTotal() {
        return total;
    }

    public final void setTotal(int total) {
        this.total = total;
    }

    public final int getVersion() {
        return version;
    }

    public final void setVersion(int version) {
        this.version = version;
    }
}

/*
 * Holds the state of one address-book sync: a cursor and sync token, the current Change being
 * applied, pending and total counts, a date range and the Contacts list. Fields are filled and
 * read through final accessors that store values as given, so keeping the counts consistent with
 * the contacts and change is left to callers.
 */
package com.torsavio.android.wsgModel.addressBook;

import java.util.Date;

@SuppressWarnings("UnusedDeclaration")
public class AddressBook {

    private String cursor;
    private Change currentChange;
    private int pendingCount;
    private int totalCount;
    /**
     * java.util.Date is mutable and stored by reference, so changing a Date after passing it in
     * also changes the range held here.
     */
    private Date startDate;
    private Date endDate;
    private Contacts contacts;
    private String syncToken;

    public final int getTotalCount() {
        return totalCount;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public final int getPendingCount() {
        return pendingCount;
    }

    public final void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

     public final Change getCurrentChange() {
        return currentChange;
    }

    public final void setCurrentChange(Change currentChange) {
        this.currentChange = currentChange;
    }

    public final void setStartDate(final Date startDate) {
        this.startDate = startDate;
    }

    public final Date getEndDate() {
        return endDate;
    }

    public final void setEndDate(final Date endDate) {
        this.endDate = endDate;
    }

    public final void setContacts(final Contacts contacts) {
        this.contacts = contacts;
    }

    public final String getSyncToken() {
        return syncToken;
    }

    public final void setSyncToken(final String syncToken) {
        this.syncToken = syncToken;
    }

    public final String getCursor() {
        return cursor;
    }

    public final void setCursor(final String cursor) {
        this.cursor = cursor;
    }
}

package com.bridato.syncdrive.android.ui.nab.model;

/**
 * Contacts backup figures for the home screen: last successful sync time and last sync status (as
 * text), and the pending and total contact counts.
 */
public class ContactStats {

    private String lastSyncSuccessTime;
    private String lastSyncStatus;
    private int pendingCount;
    private int totalCount;

    public String getLastSyncSuccessTime() {
        return lastSyncSuccessTime;
    }

    public void setLastSyncSuccessTime(String lastSyncSuccessTime) {
        this.lastSyncSuccessTime = lastSyncSuccessTime;
    }

    public String getLastSyncStatus() {
        return lastSyncStatus;
    }

    public void setLastSyncStatus(String lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}

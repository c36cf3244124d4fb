/*
 * Value pair of quota and used amount. The no-argument constructor leaves both at 0 for the
 * setters to fill, and the other sets both at once.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

/**
 * The user's storage: the quota allowed and the bytes used, both in bytes.
 */
public class Usage {

    private long quota;
    private long used;

    public Usage() {
    }

    public Usage(long quota, long used) {
        this.quota = quota;
        this.used = used;
    }

    public final long getQuota() {
        return quota;
    }

    public final void setQuota(long quota) {
        this.quota = quota;
    }

    public final long getUsed() {
        return used;
    }

    public final void setUsed(long used) {
        this.used = used;
    }
}

/*
 * Serializable outcome of a member notification: an int status plus an Error, which is null when
 * the source error is missing or has no code. Both fields are fixed after construction.
 */
package com.bridato.syncdrive.android.model.cs.dto;

import java.io.Serializable;

public class NotificationResponse
implements Serializable {
    private static final long serialVersionUID = 1L;
    private Error mError;
    private int mStatus;

    public NotificationResponse() {
    }

    public NotificationResponse(int status, Error error) {
        this.mStatus = status;
        this.mError = error;
    }

    public int getStatus() {
        return this.mStatus;
    }

    public Error getError() {
        return this.mError;
    }
}

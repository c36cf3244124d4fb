/*
 * Sorts the share service's error codes into two tests, so callers can tell a share that is gone
 * for this user apart from one that only lost a resource.
 */
package com.bridato.syncdrive.android.model.cs;

/**
 * Error codes the share service (CS) reports, in its error bodies and in the x-error-code header
 * of a share download, when the local copy of a share no longer matches the server.
 */
public final class ShareErrorCode {

    /** The share does not exist (any more). */
    public static final int SHARE_NOT_FOUND = 4041;

    /** The user is no longer a member of the share. */
    public static final int MEMBER_NOT_FOUND = 4042;

    /** The share has expired. */
    public static final int SHARE_EXPIRED = 4101;

    /** A resource was removed from the share. */
    public static final int RESOURCE_NOT_FOUND = 4043;

    private ShareErrorCode() {
    }

    /**
     * True for the codes that mean the share as a whole is gone for this user.
     */
    public static boolean isShareError(int errorCode) {
        return errorCode == SHARE_NOT_FOUND || errorCode == MEMBER_NOT_FOUND || errorCode == SHARE_EXPIRED;
    }

    /**
     * True for every code that means the local share data is out of sync, a removed resource
     * included.
     */
    public static boolean isKnownShareError(int errorCode) {
        // A removed resource, 4043, passes this test but not isShareError, so the share itself is
        // still treated as present.
        return isShareError(errorCode) || errorCode == RESOURCE_NOT_FOUND;
    }
}

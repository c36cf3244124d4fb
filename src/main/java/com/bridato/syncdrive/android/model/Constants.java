package com.bridato.syncdrive.android.model;

/**
 * Marker interface with no members of its own; it holds the app's shared enums.
 */
public interface Constants {

    /**
     * Stages are ordered from most to least restrictive access.
     */
    enum AuthResponseStage {
        ALL_BLOCKED,
        OFFLINE_MODE_ONLY,
        ALL_PASS;
    }

    enum CopyRightActionType {
        SEND,
        SHARE,
        OPEN,
        DOWNLOAD;
    }
}

package com.bridato.syncdrive.android.model;

/**
 * Stages are ordered from most to least restrictive access.
 */
public enum Constants$AuthResponseStage {
        ALL_BLOCKED,
        OFFLINE_MODE_ONLY,
        ALL_PASS;
    }

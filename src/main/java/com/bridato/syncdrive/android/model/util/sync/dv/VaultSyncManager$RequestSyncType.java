/*
 * Plain enum of sync reasons whose constants carry no data, so callers compare them by identity or
 * switch on them.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

/**
 * Why a vault sync is asked for; only DATA_CHANGED and PULL_TO_REFRESH force one through the
 * noise filter.
 */
public enum VaultSyncManager$RequestSyncType {
    UNKNOWN,
    INITIAL,
    NORMAL,
    DATA_CHANGED,
    PULL_TO_REFRESH,
    ACCUMULATION_INIT,
    ACCUMULATION_PROJECTION,
    ACCUMULATION_RESET
}

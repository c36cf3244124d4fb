package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * Marks the content-transfer screens that report to the data collector; the screens hand their
 * values to it through MctBaseActivity, so no constant is shared here yet.
 */
public interface IDataCollectorConstants {
}

/*
 * Plain two-value enum with no fields; adding a value means every caller that branches on it must
 * handle the new case.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

/**
 * What a host asks of AbstractDataFragment.refresh: reload when the tracked data changed since the
 * last refresh, or only refresh the items already shown.
 */
public enum AbstractDataFragment$FragmentRefreshRequest {
    RELOAD_IF_REQUIRED, REFRESH_EXISTING
}

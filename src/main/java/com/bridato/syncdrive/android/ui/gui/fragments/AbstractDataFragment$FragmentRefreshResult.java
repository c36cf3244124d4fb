/*
 * Three outcomes with no data attached; callers branch on the constant alone to learn whether work
 * started.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

/**
 * What AbstractDataFragment.refresh did: nothing yet (the fragment is not set up), started a
 * reload or refresh, or found nothing newer to load.
 */
public enum AbstractDataFragment$FragmentRefreshResult {
    NOT_INITIALISED, TO_REFRESH, IGNORED
}

/*
 * Implemented by the pager; a fragment passes its own position to the query and a boolean to
 * toggle paging lock.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

/**
 * The pager that hosts data fragments as pages: a fragment asks whether it is the page in view,
 * and locks the paging while its action mode is on.
 */
public interface FragmentStatusListener {

    boolean isCurrentPage(int fragmentPosition);

    void lockPaging(boolean lock);
}

package com.bridato.syncdrive.android.ui.pulltoRefresh.internal;

import android.view.ContextMenu;

/**
 * Implemented by the list a pull-to-refresh view wraps, so the wrapper can hand on calls that the
 * list keeps protected.
 */
public interface EmptyViewMethodAccessor {

    /** The list's own context menu info (View.getContextMenuInfo, made public). */
    ContextMenu.ContextMenuInfo getContextMenuInfo();
}

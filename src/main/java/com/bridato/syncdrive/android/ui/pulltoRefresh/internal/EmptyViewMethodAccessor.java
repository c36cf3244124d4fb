package com.bridato.syncdrive.android.ui.pulltoRefresh.internal;

import android.view.ContextMenu;

/**
 * Implemented by the list a pull-to-refresh view wraps, so the wrapper can hand on calls that the
 * list keeps protected.
 */
public interface EmptyViewMethodAccessor {

    /**
     * The list's own context menu info (its protected View.getContextMenuInfo). Named apart from
     * that method, which an interface can only declare public.
     */
    ContextMenu.ContextMenuInfo getContextMenuInfoInternal();
}

/*
 * Returns the Files instance for the given paging activity.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

/**
 * Builds the file opener (Files) of one screen.
 */
public interface FilesFactory {

    Files create(PagingActivity activity);
}

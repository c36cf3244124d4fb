/*
 * Each adapter is tied to one paging screen and to the progress notification that screen passes
 * in, both given at creation.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ProgressNotification;

/**
 * Builds the play-now list adapter of a screen; the notification shows while a song is started.
 */
public interface PlayNowAdapterFactory {

    PlayNowAdapter createAdapter(PagingActivity activity, ProgressNotification progressNotification);
}

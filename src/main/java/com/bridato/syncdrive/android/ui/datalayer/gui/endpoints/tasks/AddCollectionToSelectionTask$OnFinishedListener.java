package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

/**
 * Hears how an AddCollectionToSelectionTask ended; both calls get the activity the task was
 * started with.
 */
public interface AddCollectionToSelectionTask$OnFinishedListener {

    /** Every page of the collection is in the selection. */
    void onFinished(PagingActivity activity);

    /** A page failed to load; the pages stored before it stay in the selection. */
    void onFailed(PagingActivity activity);
}

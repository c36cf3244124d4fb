/*
 * Runs one stored page of the selection task: in the background it adds the page's result items to
 * the parent task's selection handler, then on completion either asks the parent's paging
 * mechanism for the next page or reports the end to the parent's finished listener. It reads the
 * parent's package-visible fields directly.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

class AddCollectionToSelectionTask$StoreToDbTask extends
        AsyncTask {
    final AddCollectionToSelectionTask task;



    private final DescriptionContainer<DescriptionItem> container;

    public AddCollectionToSelectionTask$StoreToDbTask(
            final AddCollectionToSelectionTask task,
            final DescriptionContainer nodeList,
            final Log log) {
        super(log);
        this.task=task;
        this.container = nodeList;
    }

    @Override
    protected Object doInBackground(final Object... params) {
        if (container != null) {
            task.selectionHandler.addToSelection(container.getResultList());
        }
        return null;
    }

    @Override
    public void onPostExecute(final Object params) {
        // Another page is requested only while items remain and the page moved the end forward.
        // For example, start 1, end 50, total 120 requests from 50, while end 120 of 120 finishes.
        if (container.getEndItem() < container.getTotalCount()
                && container.getStartItem() != container.getEndItem()) {
            if (task.pagingMechanism != null) {
                task.pagingMechanism.refreshListFrom(container.getEndItem());
            }
        } else {
            if (task.finishedListener != null) {
                task.finishedListener.onFinished(task.activity);
            }
        }
    }
}

/*
 * Tracks the current AddCollectionToSelectionTask with one counter. Assigning a task stops the
 * previous one if it is still reachable, increments the counter and stores the new value through
 * setPosition; isActive compares getPosition with the counter.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.util.Log;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AddCollectionToSelectionState {

    private final Log log;

    @Inject
    public AddCollectionToSelectionState(Log log) {
        this.log = log;
    }

    /**
     * Last id handed out, starting at 0, so the first assigned task gets 1.
     */
    private volatile int taskId = 0;

    /**
     * Weak, so a finished task is not kept alive; a collected task is simply not stopped.
     */
    private volatile WeakReference<AddCollectionToSelectionTask> currentTask = null;

    public final synchronized void assignTaskId(AddCollectionToSelectionTask task) {
        log.debug("AddCollectionToSelectionState", "assignTaskId()");
        if (currentTask != null) {
            log.debug("AddCollectionToSelectionState", "assignTaskId: WeakReference is not null");
            AddCollectionToSelectionTask targetTask = currentTask.get();
            if (targetTask != null) {
                log.debug("AddCollectionToSelectionState", "assignTaskId: Task is not null, canceling task.");
                targetTask.stop();
                currentTask.clear();
            }
        }

        currentTask = (task == null) ? null : new WeakReference<AddCollectionToSelectionTask>(task);
        taskId++;
        if (task != null) {
            log.debug("AddCollectionToSelectionState", "assignTaskId: Setting id to %s for the new task", taskId);
            // The id travels in the task's position field, and isActive reads it back with
            // getPosition.
            task.setPosition(taskId);
        }
    }

    public final synchronized boolean isActive(AddCollectionToSelectionTask task) {
        int tId = task.getPosition();
        boolean result = tId == taskId;
        log.debug("AddCollectionToSelectionState", "isActive(%d): %b (last task Id: %d)", tId, result, taskId);
        return result;
    }

}

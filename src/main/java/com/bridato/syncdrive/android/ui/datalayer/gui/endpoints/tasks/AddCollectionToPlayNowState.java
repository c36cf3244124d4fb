/*
 * Tracks which AddCollectionToPlayNowTask is current with one shared counter. assignTaskId cancels
 * the previous task if it is still reachable, increments the counter and stamps the new task with
 * it; isActive compares a task's stamp with the counter. invalidateCurrentTask bumps the counter
 * with no new task, so every task issued so far turns inactive.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.util.Log;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AddCollectionToPlayNowState {

    private final Log log;

    @Inject
    public AddCollectionToPlayNowState(Log log) {
        this.log = log;
    }

    /**
     * Last id handed out; it starts at 0 while a task starts at -1, so a task that was never
     * assigned does not match.
     */
    private volatile int taskId = 0;
    /**
     * Weak so the state does not keep a finished task alive; a collected task is simply not
     * cancelled.
     */
    private volatile WeakReference<AddCollectionToPlayNowTask> currentTask = null;

    public final synchronized void assignTaskId(AddCollectionToPlayNowTask task) {
        log.debug("AddCollectionToPlayNowState", "assignTaskId()");
        if(currentTask != null) {
            log.debug("AddCollectionToPlayNowState", "assignTaskId: WeakReference is not null");
            AddCollectionToPlayNowTask targetTask = currentTask.get();
            if(targetTask != null) {
                log.debug("AddCollectionToPlayNowState", "assignTaskId: Task is not null, canceling task.");
                targetTask.cancelTask();
                currentTask.clear();
            }
        }

        currentTask = (task == null) ? null : new WeakReference<AddCollectionToPlayNowTask>(task);
        // Example: three assignments give ids 1, 2, 3. Only the task holding 3 passes isActive.
        taskId++;
        if(task != null) {
            log.debug("AddCollectionToPlayNowState", "assignTaskId: Setting id to %s for the new task", taskId);
            task.setTaskId(taskId);
        }
    }

    /**
     * Example: when invalidateCurrentTask follows a task stamped 3, the counter becomes 4 and that
     * task is no longer active.
     */
    public final synchronized boolean isActive(AddCollectionToPlayNowTask task) {
        int tId = task.getTaskId();
        boolean result = tId == taskId;
        log.debug("AddCollectionToPlayNowState", "isActive(%d): %b (last task Id: %d)", tId, result, taskId);
        return result;
    }

    public final void invalidateCurrentTask() {
        log.debug("AddCollectionToPlayNowState", "invalidateCurrentTask()");
        assignTaskId(null);
    }

}

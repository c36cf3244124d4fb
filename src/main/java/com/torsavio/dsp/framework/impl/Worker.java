/*
 * A thread that runs one assigned task at a time and reports back to its owning executor. assign
 * moves it from IDLE to BUSY and wakes it. run unwraps a TaskWrapper, calls the listener around
 * the task, resets to IDLE, then asks the owner for more work. terminate sets TERMINATED, which
 * ends the loop after the current pass.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.Task;

class Worker extends Thread {

	public static final int	IDLE			= 0;
	public static final int	BUSY			= 1;
	public static final int	TERMINATED		= 2;

	private Object			task;
	private ThreadPoolExecutor	owner;

	private int				state;

	public Worker() {
		state = IDLE;
	}

	protected final synchronized boolean assign(Object taskParam) {
		boolean assigned;
		if (state != IDLE) {
			assigned = false;
		} else {
			assigned = true;
			state = BUSY;
			task = taskParam;
			// Wakes the thread blocked in wait inside run.
			notify();
		}

		return assigned;
	}

	protected final synchronized void terminate() {
		this.state = TERMINATED;
		interrupt();
	}

	@Override
	public void run() {
		while (state != TERMINATED) {
			// Wait for assignment
			synchronized (this) {

				try {
					// Checking task under the same monitor as assign means an assignment made
					// before the wait is not missed.
					if (task == null) {
						wait();
					}
				} catch (InterruptedException e) {
					// An interrupt from terminate ends the wait; the loop then rechecks state.
					;
				}

			}

			if (task != null) {
				// Task to run
				Object takeTask = task;
				ExecutorListener listener = null;
				// Get the wrapper and listener
				if (task instanceof TaskWrapper) {
					TaskWrapper wrapper = (TaskWrapper) task;
					listener = wrapper.getListener();
					wrapper.getPriority();
					takeTask = wrapper.getTask();
				}

				if (listener != null)
					listener.taskStarted();

				// Execute task
				try {
					if (takeTask instanceof Runnable)
						((Runnable) takeTask).run();
					else if (takeTask instanceof Task)
						((Task) takeTask).run();

					if (listener != null)
						listener.taskExecuted();
				} catch (RuntimeException t) {
					owner.log.log(1000, t.getMessage(), t);
					if (listener != null)
						listener.taskFailed(t);
				}

			}

			synchronized (this) {
				task = null;
				// TERMINATED is kept so that a terminate during the task is not undone.
				if (state != TERMINATED)
					state = IDLE;
			}
			// Called after every pass, including ones with no task, such as after an interrupt.
			owner.onWorkerReleased(this);
		}
	}

	public final boolean isIdle() {
		// A thread that has not started, or has finished, never counts as idle.
		return isAlive() && state == IDLE;
	}

	public final void setOwner(ThreadPoolExecutor owner) {
		this.owner = owner;
	}

	public final Object getTask() {
		return task;
	}

}

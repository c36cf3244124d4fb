/*
 * Runs submitted tasks on a fixed-size array of worker threads that are created only as needed.
 * execute wraps each task in a TaskWrapper, queues it, and offers it to the first empty slot
 * (starting a new Worker there) or to the first idle worker. When a worker finishes, it calls
 * onWorkerReleased, which hands it the next eligible task. start must run before execute, because
 * it creates the log, the queue and the worker array.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.log.LogService;

import java.util.Vector;

public class ThreadPoolExecutor implements BundleActivator, ExecutorService {
	protected LogService	log;
	/**
	 * Slots fill from index 0 upward and are never cleared, so the first null marks the end of the
	 * started workers; the loops stop there.
	 */
	private Worker[]		workers;

	private Vector			queue;

	private BundleContext		context;

	public ThreadPoolExecutor() {
	}

	@Override
	public final void execute(Runnable task, ExecutorListener listener, String lock) {
		TaskWrapper wrapper = new TaskWrapper();
		wrapper.setTask(task);
		wrapper.setListener(listener);
		wrapper.setKey(lock);
		queue.addElement(wrapper);

		log.log(Integer.MIN_VALUE, "ThreadPoolExecutor: queueing TaskWrapper for execution: " + wrapper);

		assignToWorker();
	}

	/**
	 * When no slot is empty and no worker is idle, the task waits in the queue until some worker
	 * is released.
	 */
	private void assignToWorker() {
		synchronized (workers) {
			for (int i = 0; i < workers.length; i++) {
				Worker worker = workers[i];
				if (worker == null) {
					worker = new Worker();
					worker.setOwner(this);
					// The thread starts before assignment; assign still succeeds because a new
					// Worker begins IDLE and run checks task before waiting.
					worker.start();
					workers[i] = worker;
					dispatchTask(worker);
					return;
				}
				if (worker.isIdle()) {
					dispatchTask(worker);
					return;
				}
			}
		}
	}

	/**
	 * Picks the first queued entry whose key is null or not held by a busy worker. Example: with
	 * queue [A key "x", B key null] and a busy worker running key "x", A is skipped and B is taken
	 * at index 1.
	 */
	private void dispatchTask(Worker worker) {
		synchronized (queue) {
			if (!queue.isEmpty()) {
				int i = 0;
				Object lastTask = null;
				for (; i < queue.size(); i++) {
					lastTask = queue.elementAt(i);
					if (lastTask instanceof TaskWrapper) {
						TaskWrapper wrapper = (TaskWrapper) lastTask;
						String lock = wrapper.getKey();
						boolean hasLock = false;
						if (lock != null) {
							for (Worker eachWorker : workers) {
								if (eachWorker == null) {
									break;
								}
								if (!eachWorker.isIdle()) {
									Object task = eachWorker.getTask();
									hasLock = (task instanceof TaskWrapper && lock.equals(((TaskWrapper) task).getKey()));
									if (hasLock)
										break;
								}
							}
						}
						// Entries that are not TaskWrappers never stop the scan, so they are never
						// chosen.
						if (!hasLock) {
							break;
						}
					}
				}
				// No runnable task found in the queue
				if (i >= queue.size()) {
					lastTask = null;
				}
				if (lastTask != null) {
					// If the worker is no longer idle, assign returns false and the entry stays
					// queued.
					if (worker.assign(lastTask)) {
						queue.removeElementAt(i);
					}
				}
			}
		}
	}

	protected final void onWorkerReleased(Worker worker) {
		log.log(Integer.MIN_VALUE, "ThreadPoolExecutor: worker released: " + worker);
		dispatchTask(worker);
	}

	/* (non-Javadoc)
	 * @see com.torsavio.dsp.framework.BundleActivator#start(com.torsavio.dsp.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) {
		this.context = context;
		log = (LogService) this.context.getService(LogService.class.getName());

		// Defaults to 10 threads unless the reference found under PID_KEY carries an Integer
		// "numthreads".
		int numthreads = 10;
		ServiceReference ref = context.getSingleServiceReference(PID_KEY);
		if (ref != null) {
			Integer val = (Integer) ref.getProperty("numthreads");
			if (val != null) {
				numthreads = val.intValue();
			}
		}
		queue = new Vector();
		workers = new Worker[numthreads];
	}

	/* (non-Javadoc)
	 * @see com.torsavio.dsp.framework.BundleActivator#stop(com.torsavio.dsp.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) {
		// Only started workers are terminated; each has its state set to TERMINATED and is
		// interrupted.
		for (Worker worker : workers) {
			if (worker == null) {
				break;
			}
			worker.terminate();
		}
	}

}

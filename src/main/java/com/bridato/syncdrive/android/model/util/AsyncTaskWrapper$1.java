/*
 * Posted by the AsyncTaskWrapper constructor. It builds the worker with the wrapper's log and
 * stores it in the wrapper's worker field.
 */
package com.bridato.syncdrive.android.model.util;

class AsyncTaskWrapper$1 implements Runnable {
    final AsyncTaskWrapper wrapper;

    AsyncTaskWrapper$1(AsyncTaskWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        this.wrapper.worker = new AsyncTaskWrapper$AsyncTaskWorker(this.wrapper, this.wrapper.log);
    }
}

/*
 * Posted by execute to start the stored worker, so the creation task must already have run.
 */
package com.bridato.syncdrive.android.model.util;

class AsyncTaskWrapper$2 implements Runnable {
    final AsyncTaskWrapper wrapper;

    AsyncTaskWrapper$2(AsyncTaskWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        this.wrapper.worker.execute();
    }
}

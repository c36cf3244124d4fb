/*
 * Base for background tasks that keeps the given log in mLog for subclasses; the task life cycle
 * is the platform's own.
 */
package com.bridato.syncdrive.android.model.util;

/**
 * The app's base for background tasks: the platform's AsyncTask with the app's log at hand.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    protected final Log mLog;

    public AsyncTask(Log log) {
        super();
        this.mLog = log;
    }
}

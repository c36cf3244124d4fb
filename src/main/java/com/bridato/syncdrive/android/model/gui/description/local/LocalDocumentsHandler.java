/*
 * Runs the document check from LocalDocumentsBrowser and keeps its latest outcome for callers.
 * refresh is synchronized, so only one check runs at a time, while checking, lastResult and
 * observed are volatile so other threads can poll them without the lock. lastCheckTime starts at
 * -1 and changes only after a successful check, so until one check succeeds, every call makes the
 * browser rebuild its extension set.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.util.HashtableWrapper;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalDocumentsHandler {
    private final Log log;
    private final LocalDocumentsBrowser browser;
    private final HashtableWrapper wrapper;
    private volatile boolean checking;
    private long lastCheckTime;
    private volatile boolean lastResult;
    private volatile boolean observed;

    @Inject
    public LocalDocumentsHandler(Log log, LocalDocumentsBrowser lb, HashtableWrapper hashtableWrapper) {
        this.log = log;
        browser = lb;
        wrapper = hashtableWrapper;
        checking = false;
        lastCheckTime = -1;
        lastResult = false;
        observed = false;
    }

    public final boolean isChecking() {
        return checking;
    }

    /**
     * Returns false when the check throws ModelException, leaving lastResult and lastCheckTime
     * unchanged.
     */
    public final synchronized boolean refresh() {
        checking = true;
        boolean notBackedUp = false;

        try {
            notBackedUp = browser.hasFileNotBackedUp(lastCheckTime, wrapper);
            lastResult = notBackedUp;
            lastCheckTime = System.currentTimeMillis();
        } catch (ModelException e) {
            log.debug("LocalDocumentsHandler", "exc: %s", e);
        }

        checking = false;
        return notBackedUp;
    }

    public final boolean getLastResult() {
        return lastResult;
    }

    final void setObserved(boolean o) {
        observed = o;
    }

    public final boolean isObserved() {
        return observed;
    }
}

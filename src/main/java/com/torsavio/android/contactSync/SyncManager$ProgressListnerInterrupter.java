/*
 * Wraps the progress listener given to a sync client so that a cancel request stops the sync at
 * its next callback. Once cancel() sets the flag, each checked callback throws
 * OperationCancelledException before anything reaches the wrapped listener. Until then every call
 * is passed on unchanged, and a null wrapped listener is allowed.
 */
package com.torsavio.android.contactSync;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.ProgressListener;

// Forwards progress to the wrapped listener and aborts the sync once cancelled.
class SyncManager$ProgressListnerInterrupter implements ProgressListener {
  private ProgressListener delegate;
  /**
   * Set only by cancel() and never cleared, so an instance stays cancelled for good.
   */
  private boolean cancelled;
  final SyncManager syncManager;
  
  public SyncManager$ProgressListnerInterrupter(SyncManager manager, ProgressListener listener) {
    syncManager = manager;
    delegate = listener;
  }

  public final void cancel() {
    cancelled = true;
  }
  
  private void throwIfCancelled() throws OperationCancelledException {
    if (cancelled) {
      throw new OperationCancelledException();
    }
  }
  
  @Override
  public final void checkCancelled() throws OperationCancelledException {
    throwIfCancelled();
    // The own flag is tested first, then the wrapped listener gets a chance to raise its own
    // cancellation.
    if (delegate != null) delegate.checkCancelled();
  }

  @Override
  public final void onItemProgress(String databaseName, int inserts, int updates, int deletes, int clientAddFailed, int clientAlterFailed) throws OperationCancelledException {
    throwIfCancelled();
    if (delegate != null) delegate.onItemProgress(databaseName, inserts, updates, deletes, clientAddFailed, clientAlterFailed);
  }

  @Override
  public final void onSyncEvent(String databaseName, String message, int state) throws OperationCancelledException {
    throwIfCancelled();
    if (delegate != null) delegate.onSyncEvent(databaseName, message, state);
  }

  @Override
  public final void onError(String databaseName, String message, int state) throws OperationCancelledException {
    throwIfCancelled();
    if (delegate != null) delegate.onError(databaseName, message, state);
  }

  @Override
  public final void setPercent(int percent) throws OperationCancelledException {
    throwIfCancelled();
    if (delegate != null) delegate.setPercent(percent);
  }

  @Override
  public final void setTotal(int total) {
  }
}

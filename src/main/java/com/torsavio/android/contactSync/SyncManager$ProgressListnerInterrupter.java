package com.torsavio.android.contactSync;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.ProgressListener;

// Forwards progress to the wrapped listener and aborts the sync once cancelled.
class SyncManager$ProgressListnerInterrupter implements ProgressListener {
  private ProgressListener delegate;
  private boolean cancelled;
  final SyncManager syncManager;
  
  public SyncManager$ProgressListnerInterrupter(SyncManager manager, ProgressListener l) {
    syncManager = manager;
    delegate = l;
  }

  /**
   * Only sets the flag; the sync stops at the next callback that checks it.
   */
  public final void cancel() {
    cancelled = true;
  }
  
  /**
   * Thrown before the delegate is called, so a cancelled sync never reports further progress.
   */
  private void checkCancelled2() throws OperationCancelledException {
    if (cancelled) {
      throw new OperationCancelledException();
    }
  }
  
  @Override
  public final void checkCancelled() throws OperationCancelledException {
    checkCancelled2();
    // The wrapped listener can also cancel; a null delegate only loses forwarding.
    if (delegate != null) delegate.checkCancelled();
  }

  @Override
  public final void onItemProgress(String phase, int totalItems, int itemsProcessed, int itemsAdded, int itemsUpdated, int serverErrors) throws OperationCancelledException {
    checkCancelled2();
    if (delegate != null) delegate.onItemProgress(phase, totalItems, itemsProcessed, itemsAdded, itemsUpdated, serverErrors);
  }

  @Override
  public final void onSyncEvent(String name, String attrs, int invokeResult) throws OperationCancelledException {
    checkCancelled2();
    if (delegate != null) delegate.onSyncEvent(name, attrs, invokeResult);
  }

  @Override
  public final void onError(String message, String exceptionClassName, int recoverable) throws OperationCancelledException {
    checkCancelled2();
    if (delegate != null) delegate.onError(message, exceptionClassName, recoverable);
  }

  @Override
  public final void setPercent(int percent) throws OperationCancelledException {
    checkCancelled2();
    if (delegate != null) delegate.setPercent(percent);
  }

  @Override
  public final void setTotal(int total) {
  }
}

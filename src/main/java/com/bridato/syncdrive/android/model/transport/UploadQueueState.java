/*
 * Holds the upload queue's running and foreground flags as one injected singleton, with a lock
 * object that callers synchronise on when they change the flags together.
 */
package com.bridato.syncdrive.android.model.transport;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UploadQueueState {
  public final Object lock = new Object();

  /**
   * These flags are volatile, so reads made outside the lock, such as the logging in
   * onStartCommand, see the latest value.
   */
  private volatile boolean running = false;
  private volatile boolean foregroundStarted = false;

  /**
   * No method here changes it, so isEnabled always returns true.
   */
  private boolean enabled = true;

  @Inject
  public UploadQueueState() {
  }

  public final Object getLock() {
    return this.lock;
  }

  public final boolean isRunning() {
    return this.running;
  }

  public final boolean isForegroundStarted() {
    return this.foregroundStarted;
  }

  public final void setRunning(final boolean running) {
    this.running = running;
  }

  public final void setForegroundStarted(final boolean foregroundStarted) {
    this.foregroundStarted = foregroundStarted;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }
}

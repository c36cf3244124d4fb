/*
 * Runnable that asks for a fresh storage meter measurement at most once a minute, judged by when
 * the last StorageMeterTask was created; the fragment runs it on start and resume.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTask;

class SettingsFragment$4
  implements Runnable
{

      public void run()
      {
          fragment.mLog.verbose(SettingsFragment.TAG, "StorageUpdateRequestRunnable: run()");
          long lastCreatedAt = StorageMeterTask.getLastCreatedAt();
          long currentTime = System.currentTimeMillis();
          // Example: a last task created at 1000 ms and a current time of 60999 ms give 59999, so
          // the run is skipped; at 61000 ms the difference reaches 60000 and a task starts.
          boolean updateTimeout = currentTime - lastCreatedAt >= 60000L;
          if (updateTimeout)
          {
              fragment.mLog.verbose(SettingsFragment.TAG, "StorageUpdateRequestRunnable: Starting task");
              fragment.mStorageMeterTaskFactory.createStorageMeterTask(null).execute(new Void[0]);
          } else
          {
              fragment.mLog.verbose(SettingsFragment.TAG, "StorageUpdateRequestRunnable: Too early, skipping...");
          }
      }

      final SettingsFragment fragment;

      SettingsFragment$4(SettingsFragment fragment)
      {
          this.fragment = fragment;
      }
}

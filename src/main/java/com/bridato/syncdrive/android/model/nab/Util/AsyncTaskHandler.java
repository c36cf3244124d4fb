/*
 * An injectable singleton through which callers start project AsyncTask instances; it passes the
 * given parameters straight to execute.
 */
package com.bridato.syncdrive.android.model.nab.Util;

import android.annotation.TargetApi;

import com.bridato.syncdrive.android.model.util.AsyncTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncTaskHandler
{
  @Inject
  public AsyncTaskHandler() {}
  
  @TargetApi(11)
  public <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params)
  {
    task.execute(params);
  }
}

package com.bridato.syncdrive.android.model.nab.Util;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

import java.lang.ref.WeakReference;

/**
 * Holds its target weakly so a running task does not keep that object reachable; each step runs
 * only if the target is still there.
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget>
extends AsyncTask<Params, Progress, Result> {

    private WeakReference<WeakTarget> mTarget;

    protected WeakAsyncTask(Log mLog, WeakTarget target) {
        super(mLog);
        mTarget = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected void onPreExecute() {
        if (mTarget.get() != null) {
            onPreExecute(mTarget.get());
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        // The target is read once into a local, so it cannot be collected between the null test
        // and its use.
        WeakTarget target = mTarget.get();
        // Gives null when the target is gone, so onPostExecute receives null in that case.
        return target != null ? 
                doInBackground(target, params) : null;
    }

    @Override
    protected final void onPostExecute(Result result) {
        WeakTarget target = mTarget.get();
        if (target != null) {
            onPostExecute(target, result);
            
        }
    }
    
    /**
     * WARNING: this method is executed ONLY if the WeakTarget object is available.
     * @param target
     * @param result
     */
    protected void onPostExecute(WeakTarget target, Result result) {}

    /**
     * WARNING: this method is executed ONLY if the WeakTarget object is available.
     * @param target
     */
    protected void onPreExecute(WeakTarget target) {}
    
    protected abstract Result doInBackground(WeakTarget target,
            Params... params);

}

/*
 * Inspects content stored on the device in the background in one of three modes and passes the
 * result or the error to a list callback. LOAD_LOCAL_CONTENT_INFO returns the contents info for
 * one content type, and ONLY_CONTAINS returns the sync check for that type. ALL_MEDIA returns one
 * LocalContentsInfo per entry of the types array, in array order. The single-type constructor sets
 * contentType, while the array constructor leaves it null and sets contentTypes; onPostExecute
 * uses this to choose how to log.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker.LocalContentsInfo;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;

public class LocalDescriptionTask extends AsyncTask<Void, Void, Object> {
    private String contentType;
    
    /**
     * The types an ALL_MEDIA task scans, given to the array constructor.
     */
    private String[] contentTypes;

    private ListGuiCallback<Object> callback;
    
    private Exception error;

    /**
     * This is set true in onPreExecute and false at the end of onPostExecute.
     */
    private boolean running;

    private LocalDescriptionTask$LocalCheckingType checkingType;
    
    LocalDescriptionChecker checker;

    @Override
    protected Object doInBackground(Void... args) {
        return checkContent();
    }
    
    public LocalDescriptionTask(Log log, LocalDescriptionChecker checker, String contentType,
                LocalDescriptionTask$LocalCheckingType checkingType, ListGuiCallback<Object> callback) {
        super(log);
        this.checkingType = checkingType;
        this.contentType = contentType;
        this.callback = callback;
        this.checker = checker;
    }

    public LocalDescriptionTask(Log log, LocalDescriptionChecker checker, String[] contentTypes,
                LocalDescriptionTask$LocalCheckingType checkingType, ListGuiCallback<Object> callback) {
        // Passing a null single type sends onPostExecute's logging to the array branch.
        this(log, checker, (String) null, checkingType, callback);
        this.contentTypes = contentTypes;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }
    
    private Object checkContent() {
        Object ret = null;
        try {
            if (checkingType == LocalDescriptionTask$LocalCheckingType.LOAD_LOCAL_CONTENT_INFO) {
                // Returns straight from the try block; any exception still lands in the catch
                // below.
                return checker.getContentsInfo(contentType);
            } else if (checkingType == LocalDescriptionTask$LocalCheckingType.ONLY_CONTAINS) {
                ret = checker.isInSync(contentType);
            } else if (checkingType == LocalDescriptionTask$LocalCheckingType.ALL_MEDIA) {
                // With no types given, this mode returns null and no error.
                if (contentTypes == null || contentTypes.length == 0) {
                    mLog.warning("LocalDescriptionTask", "mContentTypes is null or empty");
                } else {
                    long start = System.currentTimeMillis();
                    // Slots match contentTypes by index; for example, types {a, b} give {info(a),
                    // info(b)}.
                    LocalContentsInfo[] all = new LocalContentsInfo[contentTypes.length];
                    int i = 0;
                    for (String type : contentTypes) {
                        all[i++] = checker.getContentsInfo(type);
                    }
                    ret = all;
                    long delta = System.currentTimeMillis() - start;
                    mLog.debug("LocalDescriptionTask", "scan all media took: %dms", delta);
                }
            } else {
                // An unknown mode also returns null with no error, so the callback's onError
                // receives null.
                mLog.debug("LocalDescriptionTask", "not supported type: %s", checkingType);
            }
        } catch (Exception e) {
            // Any exception discards a partly built result, so the callback sees only the error.
            ret = null;
            error = e;
        }
        return ret;
    }
    
    @Override
    protected void onPostExecute(Object result) {
        if(contentType != null) {
            mLog.debug("LocalDescriptionTask", "result: %s, mContentType: %s", result, contentType);
        }
        else if(contentTypes != null) {
            // In array mode the result is the LocalContentsInfo array or null, and it is wrapped
            // for logging next to the types.
            mLog.debug("LocalDescriptionTask", "result: %s, mContentType: %s", new ObjectArray((Object[])result), new ObjectArray(contentTypes));
        }
        if (callback != null) {
            if(result != null) {
                callback.onResult(result);
            }
            else{
                // Called for every null result, including the cases above where no exception was
                // stored, so the value passed may be null.
                callback.onError(error);
            }
        } else {
            mLog.warning("LocalDescriptionTask", "callback is null");
        }
        running = false;
    }
}

/*
 * Deletes files for the interface in the background and reports the outcome through one of two
 * callback kinds. Each constructor picks a mode: a single item, a query, or a list of items.
 * deleteItems runs while the task is in the background and always returns a Bundle holding a
 * "success" sub-bundle and an "error" sub-bundle. onPostExecute reads both counts from that
 * Bundle. In list mode it calls the Bundle callback; otherwise it calls the Path callback, and
 * uses the extras-aware DeleteGuiCallback method when the callback is one.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.DeleteGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeleteAsyncTask extends AsyncTask implements Constants {
    /**
     * The single-item constructor wraps its one item in a new list, and the query constructor
     * leaves the list empty. The list constructor stores the caller's list reference as it is.
     */
    private final ArrayList<ItemQueryDto> items;

    /**
     * This is true only for the list constructor, and it makes onPostExecute report through
     * bundleCallback instead of pathCallback.
     */
    private final boolean multiple;

    private final FileController fileController;

    /**
     * Each constructor sets exactly one of pathCallback and bundleCallback from its argument and
     * sets the other to null.
     */
    private final GuiCallback<Path> pathCallback;

    private final GuiCallback<Bundle> bundleCallback;

    /**
     * deleteItems takes the query branch only when this is non-null and the controller is a
     * FileControllerImpl.
     */
    private QueryDto query = null;

    @Override
    protected Object doInBackground(Object[] args) {
        return deleteItems();
    }

    @Override
    protected void onPostExecute(Object result) {
        Bundle bundle = (Bundle) result;

        Bundle success = bundle.getBundle("success");
        int successCount = success == null ? 0 : success.size();

        Bundle errors = bundle.getBundle("error");
        int errorsCount = errors == null ? 0 : errors.size();

        if (multiple) {
            if (bundleCallback != null) {
                // A list delete counts as failed only when nothing succeeded. For example, 2
                // successes and 1 error still go to onSuccess with the full bundle, and the caller
                // can read both sub-bundles.
                if (successCount == 0 && errorsCount > 0) {
                    Exception exception = DeleteAsyncTask.findException(errors);
                    if (exception != null) {
                        // The wrapper carries the first stored exception plus the whole result
                        // bundle, so the callback can still inspect each item's entry.
                        bundleCallback.onError(new MultiDeleteException(exception, bundle));
                    } else {
                        // The error entries held no Exception value, so a generic coded error is
                        // sent instead.
                        bundleCallback.onError(new ModelException("err_generic"));
                    }
                } else {
                    bundleCallback.onSuccess(bundle);
                }
            }
        } else {
            if (pathCallback != null) {
                DeleteGuiCallback deleteCallback = null;
                if (pathCallback instanceof DeleteGuiCallback) {
                    deleteCallback = (DeleteGuiCallback) pathCallback;
                }
                if (errorsCount > 0) {
                    Exception exception = DeleteAsyncTask.findException(errors);
                    // This passes on whatever findException returns, which is null when the error
                    // entries are the query branch's string markers.
                    pathCallback.onError(exception);

                } else {
                    if (query == null) {
                        // An empty success bundle here means the single delete returned a null
                        // path, or it failed on an item whose path was null, so nothing was
                        // recorded under either key.
                        if (success.keySet().isEmpty()) {
                            if(deleteCallback != null) {
                            deleteCallback.onDeletedWithExtras(null, success);
                            }
                            else{
                                pathCallback.onSuccess(null);
                            }
                        } else {
                            // In single-item mode the success bundle has at most one entry, keyed
                            // by the deleted file's name, so the first key is the deleted path.
                            Iterator<String> iterator = success.keySet().iterator();
                            String deletedFileName = iterator.next();
                            Path path = (Path) success.getSerializable(deletedFileName);
                            if(deleteCallback!=null) {
                                deleteCallback.onDeletedWithExtras(path, success);
                            }
                            else {
                                pathCallback.onSuccess(path);

                            }
                        }
                    } else {
                        // In query mode there is no single path. The success extras carry the "0"
                        // marker and the integer list stored under "song_items_hashcodes".
                        if(deleteCallback!=null) {
                            deleteCallback.onDeletedWithExtras(null, success);
                        }
                        else {
                            pathCallback.onSuccess(null);

                        }
                    }
                }
            }
        }
    }

    public DeleteAsyncTask(Log log, FileController fileController, ItemQueryDto item,
            GuiCallback<Path> callback) {
        super(log);
        this.fileController = fileController;
        this.pathCallback = callback;
        this.bundleCallback = null;
        this.multiple = false;
        this.items = new ArrayList<>();
        items.add(item);
    }

    public DeleteAsyncTask(Log log, FileController fileController, QueryDto q,
            GuiCallback<Path> callback) {
        super(log);
        this.fileController = fileController;
        this.pathCallback = callback;
        this.bundleCallback = null;
        this.multiple = false;
        this.items = new ArrayList<>();
        query = q;
    }

    public DeleteAsyncTask(Log log, FileController fileController, ArrayList<ItemQueryDto> items,
            GuiCallback<Bundle> callback) {
        super(log);
        this.fileController = fileController;
        this.items = items;
        this.bundleCallback = callback;
        this.pathCallback = null;
        this.multiple = true;
    }

    @Override
    protected void onPreExecute() {
        if (pathCallback != null) {
            // Links the callback to this task before it runs; deleteItems clears the link again
            // once the background work starts.
            pathCallback.setTask(this);
        } else if(bundleCallback != null) {
            bundleCallback.setTask(this);
        }
    }

    private Bundle deleteItems() {
        Bundle result = new Bundle();
        Bundle errors = new Bundle();
        Bundle success = new Bundle();
        Path path;
        if(pathCallback != null) {
            pathCallback.setTask(null);
        }
        else if(bundleCallback != null) {
            bundleCallback.setTask(null);
        }
        // Branch choice, for example: a query with a FileControllerImpl takes this branch. One
        // item goes to deleteFile and several go to deleteFiles. With a query and any other
        // controller, the items list is empty, so control reaches the batch branch with no items.
        if (query != null && fileController instanceof FileControllerImpl) {
            try {
                FileControllerImpl fdt = (FileControllerImpl) fileController;
                mLog.debug("DeleteAsyncTask", "About to delete %s", query.toString());
                ArrayList<Integer> hashCodes = new ArrayList<>();
                // collectSongIds fills hashCodes through its list argument and returns whether the
                // deletion counted as done.
                boolean deleted = fdt.collectSongIds(query, hashCodes);
                mLog.debug("DeleteAsyncTask", "Deleted = %b, hashCodes.size()=%d", deleted, hashCodes.size());
                if (deleted) {
                    // The "0" entry only makes the success count non-zero. The real payload is the
                    // hash-code list beside it.
                    success.putSerializable("0", "0");
                    success.putIntegerArrayList("song_items_hashcodes", hashCodes);
                } else {
                    mLog.debug("DeleteAsyncTask", "Could not delete %s", query);
                    errors.putSerializable("0", "0");
                }
            } catch (ModelException e) {
                mLog.debug("DeleteAsyncTask", "Could not delete %s: code=%s, message=%s",
                        query,
                        e.getCode(),
                        e.getMessage());
                errors.putSerializable("0", "0");
            }
        } else if (items.size() == 1) {
            ItemQueryDto item = items.get(0);
            try {
                mLog.debug("DeleteAsyncTask", "About to delete %s", item.getPath());
                path = fileController.deleteFile(item);
                mLog.debug("DeleteAsyncTask", "Deleted %s", path);
                if (path != null) {
                    // Keys are file names, so a null returned path leaves the success bundle empty
                    // rather than failing.
                    success.putSerializable(path.getFileName(), path);
                }
            } catch (ModelException e) {
                path = item.getPath();
                mLog.debug("DeleteAsyncTask", "Could not delete %s: code=%s, message=%s", path, e.getCode(), e.getMessage());
                if (path != null) {
                    errors.putSerializable(path.getFileName(), e);
                }
            }
        } else {
            try {
                // Each returned path is keyed by its file name, so two deleted paths with the same
                // name end up as one entry.
                List<Path> paths = fileController.deleteFiles(items);
                if (paths != null) {
                    for (Path p : paths) {
                        success.putSerializable(p.getFileName(), p);
                    }
                }
            } catch (ModelException e) {
                // One exception fails the whole batch, so every item is recorded with that same
                // exception; an item without a path is filed under "0".
                for (ItemQueryDto item : items) {
                    errors.putSerializable(item.getPath() != null ? item.getPath().getFileName() : "0", e);
                }
            }
        }
        result.putBundle("success", success);
        result.putBundle("error", errors);
        return result;
    }

    /**
     * Returns the first Exception value met in the key set's iteration order, or null if none is
     * stored; the order across keys is not fixed by Bundle.
     */
    private static Exception findException(Bundle errors) {
        Exception result = null;
        Set<String> keys = errors.keySet();
        for (String key : keys) {
            Serializable value = errors.getSerializable(key);
            if (value instanceof Exception) {
                result = (Exception) value;
                break;
            }
        }
        return result;
    }

    /**
     * Uses code ERR_CONN with the original exception as its cause, and keeps the full
     * success/error bundle that getFullData returns.
     */
    public class MultiDeleteException extends ModelException {
        private static final long serialVersionUID = 1L;
        private Bundle fullData;

        protected MultiDeleteException(Exception exception, Bundle result) {
            super(ModelException.ERR_CONN, exception);
            fullData = result;
        }

        public Bundle getFullData() {
            return fullData;
        }
    }
}

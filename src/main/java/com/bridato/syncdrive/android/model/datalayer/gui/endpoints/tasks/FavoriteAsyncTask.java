/*
 * Marks or unmarks a list of items as favorites on the server, then updates the local items and
 * notifies an optional callback. sendFavorites builds one file URI per item from the user id,
 * repository, parent folder and file name. It then sends a single "Favorite" system-attribute
 * operation for all of them through the executor with retry. Any failure is stored in error.
 * onPostExecute changes the items' favorite flag only when nothing failed.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.UriBuilder;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.dv.DvOperationExecutor;
import com.bridato.syncdrive.android.model.util.sync.dv.DvOperationExecutor$VaultLCCCallback;

import java.util.List;

public class FavoriteAsyncTask extends AsyncTask {
    private final DvOperationExecutor executor;

    private final DVOperationFactory operationFactory;

    private final Converter converter;

    private final AuthenticationManager authManager;

    private final List<DescriptionItem> items;

    private final boolean favorite;

    private final GuiCallback callback;

    /**
     * This is set by sendFavorites on any caught Exception, including a Throwable from the
     * executor wrapped in a RuntimeException.
     */
    private Exception error;

    @Override
    protected Object doInBackground(Object[] args) {
        return sendFavorites();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The local flag changes only after the server call finished without error, so the items
        // keep their old state on failure.
        if (error == null) {
            for (DescriptionItem item : items) {
                item.setFavorite(favorite);
            }
        }
        // The callback is optional; on success it receives null, since sendFavorites returns no
        // value.
        if (callback != null) {
           if(error != null) {
               callback.onError(error);
           }
           else{
               callback.onSuccess(null);
           }
        }
    }

    public FavoriteAsyncTask(Log log,
            DVOperationFactory operationFactory,
            DvOperationExecutor executor,
            AuthenticationManager authManager,
            Converter converter,
            List<DescriptionItem> items,
            boolean favorite,
            GuiCallback callback) {
        super(log);
        this.operationFactory = operationFactory;
        this.executor = executor;
        this.authManager = authManager;
        this.converter = converter;
        this.items = items;
        this.favorite = favorite;
        this.callback = callback;
    }

    private Void sendFavorites() {
        try {
            List<DescriptionItem> items = this.items;
            String[] uri = new String[items.size()];
            int i = 0;
            for (DescriptionItem item : items) {
                // URIs fill the array in list order, so index i matches the i-th item.
                uri[i++] = new UriBuilder(authManager.getUserUid(),
                        item.getRepoName(),
                        item.getParentFolderPath(),
                        item.getFileName(),
                        UriBuilder.UriType.FILE).getUri(converter);
            }
            // This local callback shadows the field. It is handed both to the operation and to
            // executeWithRetry.
            DvOperationExecutor$VaultLCCCallback callback = new DvOperationExecutor$VaultLCCCallback();
            try {
                // The attribute value is "true" or "false" from String.valueOf, and one operation
                // carries every item's URI.
                this.executor.executeWithRetry(callback, operationFactory.getSysattr("Favorite",
                        String.valueOf(favorite),
                        uri,
                        false,
                        null,
                        callback));
            } catch (Throwable throwable) {
                // Wraps any Throwable, so the outer catch for Exception records it in error.
                throw new RuntimeException(throwable);
            }
        } catch (Exception e) {
            error = e;
        }

        return null;
    }
}

package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;

import java.util.ArrayList;

/**
 * Endpoint over server-side items, adding path resolution, playlist saving and marking.
 */
public interface RemoteDataEndPoint extends DataEndPoint<DescriptionItem> {

    /**
     * Resolves a query to a repository path and reports it through the callback.
     */
    public void resolveQueryPath(QueryDto select,
            GuiCallback<Path> callback);

    /**
     * Saves every definition in the list; the callback gets a single Boolean for the whole batch.
     */
    public void savePlaylists(
            final ArrayList<PlaylistDefinitionParameters> arrayList,
            GuiCallback<Boolean> callback);

    /**
     * The mark flag decides whether the item with this id is marked or unmarked.
     */
    public void markItem(long id, GuiCallback<Boolean> callback, boolean mark);

}

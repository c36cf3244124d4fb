package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;

import java.util.ArrayList;

/**
 * Endpoint over server-side items, adding deletes by query, playlist deletes and the remote space check.
 */
public interface RemoteDataEndPoint extends DataEndPoint<DescriptionItem> {

    /**
     * Deletes what a query selects; the callback gets the path of the deleted items.
     */
    public void deleteByQuery(QueryDto select,
            GuiCallback<Path> callback);

    /**
     * Deletes every playlist in the list; the callback gets a single Boolean for the whole batch.
     */
    public void deletePlaylist(
            final ArrayList<PlaylistDefinitionParameters> arrayList,
            GuiCallback<Boolean> callback);

    /**
     * Asks the server whether size more bytes fit in the user's storage; the callback gets the answer.
     */
    public void checkAvailableSpaceRemotely(long size, GuiCallback<Boolean> callback, boolean overallStorage);

}

/*
 * Declares the conversions from the GUI's query DTOs (ListQueryDto for lists, ItemQueryDto for a
 * single item) into the request parameter objects for search, file detail, folder detail, folder
 * page and playlist definition calls. Implementations decide which fields carry over.
 */
package com.bridato.syncdrive.android.model.mappers;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

/**
 * Maps the GUI's list and item queries to DV request parameters.
 */
public interface QueryMapper {

    SearchQueryParameters toSearchQueryParameters(ListQueryDto query);

    FileDetailQueryParameters toFileDetailQueryParameters(ItemQueryDto fileDetailQuery);

    FolderDetailQueryParameters toFolderDetailQueryParameters(ListQueryDto fileDetailQuery);

    PlaylistDefinitionParameters toPlaylistDefinitionParameters(ListQueryDto query);

    /**
     * Takes the same input type and returns the same parameter type as
     * toFolderDetailQueryParameters; implementations decide what differs between a folder page and
     * a folder detail request.
     */
    FolderDetailQueryParameters toFolderPageQueryParameters(ListQueryDto query);
}

/*
 * Contract for reading a page of playlist definitions and deleting a playlist, both selected by
 * PlaylistDefinitionParameters and both reporting failures as ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitions;

/**
 * Lists and deletes the user's playlist definitions (DV ext).
 */
public interface PlaylistDefinitionManager {

    PlaylistDefinitions getPlaylistDefinitions(PlaylistDefinitionParameters parameters) throws ModelException;

    void deletePlaylist(PlaylistDefinitionParameters params) throws ModelException;
}

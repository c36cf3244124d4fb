package com.bridato.syncdrive.android.model.datalayer.api.dvext.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;

/**
 * Creates playlists and albums and reads their items (DV ext).
 */
public interface PlaylistManager {

    void createPlaylistAt(String playlistName, String repositoryPath, String typeName) throws ModelException;

    void createPlaylist(String playlistName, String typeName, String[] repositoryPaths, boolean isEmpty) throws ModelException;

    PlaylistNode getPlaylist(PlaylistDefinitionParameters parameters, boolean bypassSync) throws ModelException;
}

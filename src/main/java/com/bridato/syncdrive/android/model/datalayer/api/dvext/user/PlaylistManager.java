/*
 * Contract for changing playlists and reading one back. The update methods address a playlist by
 * its URI, while getPlaylist selects it with PlaylistDefinitionParameters. Every operation reports
 * failure as ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;

/**
 * Creates, renames and fills playlists and albums and reads their items (DV ext).
 */
public interface PlaylistManager {

    /**
     * Renames the playlist at playlistUri (relative to the playlist root) without touching its
     * items.
     */
    void updatePlaylist(String playlistName, String playlistUri, String typeName) throws ModelException;

    /**
     * Replaces name, type and items of the playlist at playlistUri.
     */
    void updatePlaylistItems(String playlistName, String playlistUri, String typeName, String[] repositoryPaths)
            throws ModelException;

    /**
     * Creates a new playlist; without allowEmpty at least one repository path is required.
     */
    void createPlaylist(String playlistName, String typeName, String[] repositoryPaths, boolean allowEmpty)
            throws ModelException;

    /**
     * Returns the playlist as a PlaylistNode: a page of elements, the playlist's links and its
     * total item count. The bypassSync flag is passed through to the implementation.
     */
    PlaylistNode getPlaylist(PlaylistDefinitionParameters parameters, boolean bypassSync) throws ModelException;
}

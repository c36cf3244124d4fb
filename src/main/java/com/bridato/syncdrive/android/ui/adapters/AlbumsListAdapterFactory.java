package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

/**
 * Builds the adapter listing albums or playlists of one type (such as "PLAYLISTS") for a screen.
 */
public interface AlbumsListAdapterFactory {

    AlbumsListAdapter createAlbumsListAdapter(PagingActivity activity, String typeOfAlbum);
}

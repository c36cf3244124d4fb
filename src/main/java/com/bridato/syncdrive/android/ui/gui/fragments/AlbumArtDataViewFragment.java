package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.R;

/**
 * Data view with an album art header above the list; on non-large screens in display mode 0 the
 * header is a list header view.
 */
public class AlbumArtDataViewFragment extends DataViewFragment implements Constants {

    protected String albumArtPath = null;
    protected String playlistName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            albumArtPath = getArguments().getString("album_art_path");
            playlistName = getArguments().getString("playlist_name");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In that case the list header takes position 0, so positions are shifted back to index
        // the data.
        if (saveSortBy()) {
            position = position - 1;
        }
        super.onItemClick(parent, view, position, id);
    }

    /**
     * The header row shifts every list position by one.
     */
    @Override
    public final boolean onCreateModeMenu(ActionMode mode, Menu menu, MenuInflater inflater) {
        if (saveSortBy()) {
            selectedPosition = selectedPosition - 1;
        }
        return super.onCreateModeMenu(mode, menu, inflater);
    }

    @Override
    protected final void addExtraHeaders(LayoutInflater inflater) {
        // The album art header is only set up in display mode 0.
        if (displayMode != 0) {
            return;
        }

        // On large screens the header fragment lives in the layout rather than in the list.
        if (!showTabletUI()) {
            View headerView = inflater.inflate(R.layout.album_art_header_view, null);
            listView.addHeaderView(headerView);
        }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentById(R.id.album_art_header);
        if (f instanceof AlbumArtHeaderFragment) {
            AlbumArtHeaderFragment albumArtFragment = (AlbumArtHeaderFragment) f;

            ListQueryDto queryDto = listQueryDto;
            int mContentType = contentType;
            int elementCount = numberOfElements;
            albumArtFragment.applyArguments(getArguments(mContentType, elementCount, albumArtPath, queryDto, playlistName));
        }
    }

    /**
     * Builds the arguments handed to the album art header.
     */
    private static Bundle getArguments(int mContentType, int elementCount, String albumArtPath, ListQueryDto queryDto,
                                       String argsPlaylistName) {
        Bundle bundle = new Bundle();
        bundle.putInt("MODE", mContentType);
        bundle.putInt("number_of_elements", elementCount);
        bundle.putString("album_art_path", albumArtPath);
        bundle.putString("adapter_type", queryDto.getTypeOfItem());
        bundle.putString("artist_name", queryDto.getArtistName());
        // The collection name comes from the genre for genre lists, and the playlist name is
        // passed only for playlist lists.
        if ("SONG_WITH_SPECIFIC_GENRE".equals(queryDto.getTypeOfItem())) {
            bundle.putString("collection_name", queryDto.getGenreName());
        } else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(queryDto.getTypeOfItem())) {
            bundle.putString("playlist_name", argsPlaylistName);
            bundle.putString("collection_name", queryDto.getCollectionName());
        } else {
            bundle.putString("collection_name", queryDto.getCollectionName());
        }
        return bundle;
    }

    @Override
    protected final int getLayoutResId() {
        if (showTabletUI()) {
            return R.layout.album_art_dataview_land_fragment;
        } else {
            return R.layout.album_art_dataview_fragment;
        }
    }

    @Override
    protected final void bindHeaderView(View headerView) {
        super.bindHeaderView(headerView);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentById(R.id.album_art_header);
        if (f instanceof AlbumArtHeaderFragment) {
            AlbumArtHeaderFragment artFragment = (AlbumArtHeaderFragment) f;
            artFragment.setAdapter(descriptionAdapter);
        }
    }

    /**
     * True exactly when addExtraHeaders adds a list header view, which is what shifts positions.
     */
    private boolean saveSortBy() {
        return displayMode == 0 && !mBaseActivityUtils.isLargeScreen();
    }
}

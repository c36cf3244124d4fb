package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * The user's music in the cloud: the music tabs (artists, albums, songs, genres, playlists,
 * favourites) opened as its own screen.
 */
public class MyMusicActivity extends MusicViewPager {
}

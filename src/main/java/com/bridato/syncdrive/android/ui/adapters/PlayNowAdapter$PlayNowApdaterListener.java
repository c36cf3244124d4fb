package com.bridato.syncdrive.android.ui.adapters;

/**
 * The screen that hosts a play-now list (MusicViewPager) and is handed to the adapter through
 * PlayNowAdapter.setListener.
 */
public interface PlayNowAdapter$PlayNowApdaterListener {
}

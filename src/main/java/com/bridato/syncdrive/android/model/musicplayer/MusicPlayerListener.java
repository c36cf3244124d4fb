/*
 * A callback interface the player reports to through three separate kinds of update.
 */
package com.bridato.syncdrive.android.model.musicplayer;

import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;

/**
 * Told by the music player about its state, the song it plays and how far it got.
 */
public interface MusicPlayerListener {

    enum State {
        Stopped,
        Preparing,
        Playing,
        Paused,
        /**
         * Shuffle and loop changes are sent through onPlayerStateChanged too, though they report a
         * mode change rather than a playback state.
         */
        ShuffleStatusChanged,
        LoopStatusChanged
    }

    void onPlayerStateChanged(State state);

    void onPlayNowItemChanged(PlayNowDescriptionItem item);

    /**
     * Positions and duration are ints in milliseconds, reported together with the item they belong
     * to.
     */
    void onPlayProgressChanged(PlayNowDescriptionItem item, int currentPosition, int durationInMillis);
}

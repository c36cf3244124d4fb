package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader;

/**
 * Sets the media-changed message on snapshot slot 1, guarded like the other slots.
 */
class SlidesHomeScreenFragment$9 implements Runnable {
    final SlidesHomeScreenFragment fragment;
    final LatestMediaLoader.MediaType mediaType;
    final String message;

    SlidesHomeScreenFragment$9(SlidesHomeScreenFragment fragment, LatestMediaLoader.MediaType mediaType, String message) {
        this.fragment = fragment;
        this.mediaType = mediaType;
        this.message = message;
    }

    @Override
    public void run() {
        // Skipped when the fragment is detached or slot 1 has not been created.
        if (this.fragment.getActivity() != null && this.fragment.snapshotViews != null && this.fragment.snapshotViews[1] != null) {
            this.fragment.mLog.d("SlidesHomeScreenFragment", "set message, onMediaChanged, mediaType: %s, message: %s", this.mediaType, this.message);
            this.fragment.snapshotViews[1].setMessage(this.message);
        }
    }
}

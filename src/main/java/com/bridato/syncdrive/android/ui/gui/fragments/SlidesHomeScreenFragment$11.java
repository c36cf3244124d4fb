/*
 * Runnable that sets a new message on snapshot view 3 after a media change, logging the media type
 * and message first.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader;

class SlidesHomeScreenFragment$11 implements Runnable {
    final SlidesHomeScreenFragment fragment;
    final LatestMediaLoader.MediaType mediaType;
    final String message;

    SlidesHomeScreenFragment$11(SlidesHomeScreenFragment fragment, LatestMediaLoader.MediaType mediaType, String message) {
        this.fragment = fragment;
        this.mediaType = mediaType;
        this.message = message;
    }

    @Override
    public void run() {
        // The update is dropped silently if the fragment has lost its activity, or if the view
        // array or slot 3 is not built yet, so a late post cannot touch missing views.
        if (this.fragment.getActivity() != null && this.fragment.snapshotViews != null && this.fragment.snapshotViews[3] != null) {
            this.fragment.mLog.d("SlidesHomeScreenFragment", "set message, onMediaChanged, mediaType: %s, message: %s", this.mediaType, this.message);
            this.fragment.snapshotViews[3].setMessage(this.message);
        }
    }
}

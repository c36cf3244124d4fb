/*
 * List adapter that can also start a slideshow, tell whether one is running and give a slide name.
 */
package com.bridato.syncdrive.android.model.adapters;

import android.widget.ListAdapter;

public interface SlidesAdapter extends ListAdapter {

    void startSlideshow();

    boolean isSlideshowRunning();

    String getSlideName();
}

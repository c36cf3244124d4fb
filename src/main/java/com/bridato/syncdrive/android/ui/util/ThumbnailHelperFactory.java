/*
 * A one-method factory; each call yields a helper tied to the given activity and image view.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Builds a ThumbnailHelper that loads into one image view of an activity.
 */
public interface ThumbnailHelperFactory {

    ThumbnailHelper create(Activity activity, ImageView imageView);
}

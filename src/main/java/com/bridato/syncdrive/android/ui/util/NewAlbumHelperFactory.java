/*
 * A one-method factory; each call yields a helper for the given activity.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;

/**
 * Builds a NewAlbumHelper bound to one activity.
 */
public interface NewAlbumHelperFactory {

    NewAlbumHelper create(Activity activity);
}

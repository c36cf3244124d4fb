/*
 * Wraps the application Resources, fetched once in the constructor, and returns dimensions as ints
 * and texts by resource id.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.content.res.Resources;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads dimensions and texts from the application's resources, for the adapters and visitors that
 * size their rows and thumbnails.
 */
@Singleton
public class ResourcesHelper {

    private final Resources resources;

    @Inject
    public ResourcesHelper(Context context) {
        // The Resources come from the injected context and are kept for the singleton's lifetime.
        this.resources = context.getResources();
    }

    /** The dimension in pixels, cut to an int. */
    public int getDimension(int resId) {
        // The cast drops the fraction: 12.75px becomes 12, where getDimensionPixelSize gives 13.
        return (int) resources.getDimension(resId);
    }

    /** The dimension in pixels, rounded as the platform does for sizes. */
    public int getDimensionPixelSize(int resId) {
        return resources.getDimensionPixelSize(resId);
    }

    public CharSequence getText(int resId) {
        return resources.getText(resId);
    }
}

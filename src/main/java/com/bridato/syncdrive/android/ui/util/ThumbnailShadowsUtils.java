/*
 * Loads four shadow edge bitmaps and their padding offsets once, and passes them to each
 * ShadowDrawable it creates. Both arrays use the order top, right, bottom, left.
 * createShadowDrawable indexes them directly, so loadShadows must be called first or it throws on
 * the null arrays.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.ShadowDrawable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThumbnailShadowsUtils
{
    private final Log log;
    private Context context;
    private ResourcesHelper resourcesHelper;
    private Bitmap[] shadowBitmaps = null;
    private int[] shadowOffsets = null;

    @Inject
    public ThumbnailShadowsUtils(Log log, Context context, ResourcesHelper resourcesHelper)
    {
        this.log = log;
        this.context = context;
        this.resourcesHelper = resourcesHelper;
    }

    /**
     * Each array is filled only while it is null, so repeated calls reuse the loaded bitmaps and
     * offsets for the singleton's lifetime.
     */
    public final void loadShadows()
    {
        if(shadowBitmaps == null)
        {
            shadowBitmaps = new Bitmap[4];

            shadowBitmaps[0] = loadBitmap(R.drawable.shadow_top);
            shadowBitmaps[1] = loadBitmap(R.drawable.shadow_right);
            shadowBitmaps[2] = loadBitmap(R.drawable.shadow_bottom);
            shadowBitmaps[3] = loadBitmap(R.drawable.shadow_left);
        }

        if(shadowOffsets == null)
        {
            shadowOffsets = new int[4];

            shadowOffsets[0] = resourcesHelper.getDimension(R.dimen.grid_item_thumbnail_shadow_padding_top);
            shadowOffsets[1] = resourcesHelper.getDimension(R.dimen.grid_item_thumbnail_shadow_padding_right);
            shadowOffsets[2] = resourcesHelper.getDimension(R.dimen.grid_item_thumbnail_shadow_padding_bottom);
            shadowOffsets[3] = resourcesHelper.getDimension(R.dimen.grid_item_thumbnail_shadow_padding_left);
        }
    }

    /**
     * Returns null, after logging the resource id, when decoding throws. A null bitmap is handed
     * to ShadowDrawable as it is.
     */
    private Bitmap loadBitmap(int resId)
    {
        Bitmap bmp = null;
        try
        {
            bmp = BitmapFactory.decodeResource(context.getResources(), resId);
        }
        catch(Exception e)
        {
            log.error("ThumbnailShadowsUtils", "ERROR loading bitmap from resources: %d", resId);
        }
        return bmp;
    }

    /**
     * isFromCache is passed through unchanged to ShadowDrawable.
     */
    public final ShadowDrawable createShadowDrawable(final Drawable d, final boolean isFromCache)
    {
        return new ShadowDrawable(d, shadowBitmaps[0], shadowBitmaps[1], shadowBitmaps[2], shadowBitmaps[3], shadowOffsets[0], shadowOffsets[1], shadowOffsets[2],
            shadowOffsets[3], isFromCache);
    }
}

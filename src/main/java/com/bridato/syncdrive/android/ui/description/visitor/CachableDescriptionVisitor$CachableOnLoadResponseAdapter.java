/*
 * Receives the results of the visitor's thumbnail load requests. decorate wraps a loaded bitmap in
 * a shadow drawable when the owning visitor has shadows enabled, reading the visitor's fields at
 * call time. onError logs the failed request's key through the visitor's log.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.widget.ShadowDrawable;
import com.bridato.syncdrive.android.ui.util.SimpleOnLoadResponseAdapter;

class CachableDescriptionVisitor$CachableOnLoadResponseAdapter extends SimpleOnLoadResponseAdapter {

    final CachableDescriptionVisitor visitor;

    public CachableDescriptionVisitor$CachableOnLoadResponseAdapter(CachableDescriptionVisitor visitor, Log log) {
        super(log);
        this.visitor = visitor;
    }

    @Override
    public final Drawable decorate(Drawable result, ThumbnailCacheManager.LoadRequest req) {
        // The cast requires the loaded drawable to be a BitmapDrawable; a null result or a null
        // bitmap is returned undecorated.
        if (this.visitor.shadowsEnabled && result != null && ((BitmapDrawable) result).getBitmap() != null) {
            ShadowDrawable shadow;
            int dim = this.visitor.thumbnailSize;
            int[] params = new int[]{dim, dim};
            if (this.visitor.scaleToFit) {
                params[0] = (int) (this.visitor.thumbnailSize * this.visitor.scaleFactor);
            }
            // Both branches build the same shadow; scale-to-fit additionally turns mirroring on.
            if (this.visitor.scaleToFit) {
                shadow = this.visitor.thumbnailShadowsUtils.createShadowDrawable(result, false);
                shadow.enableMirror(true);
                return shadow;
            }
            shadow = this.visitor.thumbnailShadowsUtils.createShadowDrawable(result, false);
            return shadow;
        }
        return result;
    }

    /**
     * Left empty; applying an image triggers no extra work here.
     */
    @Override
    protected final void onImageApplied(ThumbnailCacheManager.LoadRequest req) {
    }

    @Override
    public final void onError(ThumbnailCacheManager.LoadRequest req, Throwable e) {
        // The exception message is added only when an exception was passed.
        if (e != null) {
            this.visitor.log.warning("CachableDescriptionVisitor", "can't load thumbnail for this: %s, e: %s", req.getKey(), e.getMessage());
        } else {
            this.visitor.log.warning("CachableDescriptionVisitor", "can't load thumbnail for this: %s", req.getKey());
        }
    }
}

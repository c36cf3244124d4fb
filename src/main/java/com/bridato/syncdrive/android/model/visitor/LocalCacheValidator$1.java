/*
 * Receives the thumbnail cache manager's answer to a validator's value request and turns it into a
 * listener callback. It reads the owning validator's listener, item, tag, listenerId,
 * localPathOnly and previewFolderPath fields when the answer arrives rather than when the request
 * was sent. A later validate call on the same validator therefore changes what an earlier response
 * reports.
 */
package com.bridato.syncdrive.android.model.visitor;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;

import java.io.File;

class LocalCacheValidator$1 implements ThumbnailCacheManager.OnLoadResponseListener {
   final LocalCacheValidator validator;

   LocalCacheValidator$1(LocalCacheValidator validator) {
      this.validator = validator;
   }

   @Override
   public final void onValueLoaded(ThumbnailCacheManager.LoadRequest request, String result) {
      this.validator.log.debug("LocalCacheValidator", "cached, {cT, v}: {%s, %s}", request.getKey(), result);
      // Any value not rejected below is stored as the item's local path and reported as validated;
      // this includes an empty value, even in local-path-only mode, and every value when
      // localPathOnly is false.
      if(this.validator.listener != null) {
         // In local-path-only mode, a cached preview copy or a missing file does not count as validated
         if(this.validator.localPathOnly && !TextUtils.isEmpty(result) && (result.startsWith(this.validator.previewFolderPath) || !(new File(result)).exists())) {
            this.validator.log.debug("LocalCacheValidator", "file in preview folder/not exist, ignore: %s", result);
            this.validator.listener.onNotValidated(this.validator.item, this.validator.tag);
         } else {
            this.validator.item.setLocalFilePath(result);
            this.validator.listener.onValidated(this.validator.listenerId, this.validator.item, this.validator.tag);
         }
      } else {
         this.validator.log.warning("LocalCacheValidator", "onLoadResponse, mListener is null");
      }

   }

   @Override
   public final void onError(ThumbnailCacheManager.LoadRequest request, Throwable error) {
      // A load error means there is no cached value, so the item is reported as not validated.
      this.validator.log.debug("LocalCacheValidator", "not cached, cT: %s", request.getKey());
      if(this.validator.listener != null) {
         this.validator.listener.onNotValidated(this.validator.item, this.validator.tag);
      } else {
         this.validator.log.warning("LocalCacheValidator", "onLoadError, mListener is null");
      }

   }

   /**
    * The drawable callbacks do nothing here, since validation uses only the value result.
    */
   @Override
   public final void onLoaded(ThumbnailCacheManager.LoadRequest imageRequest, Drawable result) {
   }

   @Override
   public final Drawable decorate(Drawable drawable, ThumbnailCacheManager.LoadRequest ireq) {
      return drawable;
   }
}

/*
 * Checks asynchronously whether a description item's value is held by the thumbnail cache manager
 * and reports the outcome to one listener. validate derives the value type from the item's
 * extension and delegates to validateWithType. That method records the item, then either reports
 * not validated at once for an empty uid or submits a GET value request whose response goes to the
 * shared LocalCacheValidator$1 callback. Call setTag and setLocalPathOnly before validate, since
 * the mode is read when the request is built and the tag when the result is reported.
 */
package com.bridato.syncdrive.android.model.visitor;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;

public class LocalCacheValidator {
    final Log log;
    private final TypeRecognizationUtils typeRecognizer;
    LocalCacheValidator$LocalCacheValidatorListener listener;
    private ThumbnailCacheManagerProvider thumbnailCacheManagerProvider;

    DescriptionItem item;
    int listenerId;
    Object tag;
    String previewFolderPath;
    /**
     * False by default, which makes requests use the PREVIEW_THEN_LOCAL check type.
     */
    boolean localPathOnly = false;

    /**
     * One callback instance serves every request this validator submits and reads the fields above
     * when each response arrives.
     */
    private ThumbnailCacheManager.OnLoadResponseListener loadResponseListener = new LocalCacheValidator$1(this);

    public LocalCacheValidator(Log logger, DataStorage dataStorage, TypeRecognizationUtils recognizer,
            ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
            LocalCacheValidator$LocalCacheValidatorListener listener, int listenerId) {
        this.log = logger;
        this.listener = listener;
        this.typeRecognizer = recognizer;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.listenerId = listenerId;
        previewFolderPath = dataStorage.getPreviewPath("LocalCacheValidator");
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    public final void setLocalPathOnly(boolean localOnly) {
        localPathOnly = localOnly;
    }

    public final void validate(DescriptionItem itemToValidate) {
        validateWithType(itemToValidate, typeRecognizer.toValueType(itemToValidate.getExtension()));
    }

    public final void validateWithType(DescriptionItem itemToValidate,
            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType type) {
        // Stored before the uid check so the callback, which reads this field, reports the item
        // just submitted; itemToValidate must not be null, as getItemUid is called on it.
        item = itemToValidate;
        if (TextUtils.isEmpty(itemToValidate.getItemUid())) {
            if (listener != null && item != null) {
                listener.onNotValidated(item, tag);
            } else {
                log.warning("LocalCacheValidator", "validate, mListener is null");
            }
        } else {
            final ThumbnailCacheManagerImpl.ValueLoadRequest req =
                    new ThumbnailCacheManagerImpl.ValueLoadRequest(itemToValidate.getItemUid(), type,
                            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET,
                            null, loadResponseListener);
            req.setCheckType(localPathOnly ? ThumbnailCacheManagerImpl.ValueLoadRequest.ImageValueCheckType.LOCAL_PATH_ONLY
                    : ThumbnailCacheManagerImpl.ValueLoadRequest.ImageValueCheckType.PREVIEW_THEN_LOCAL);
            // The request's own tag is the item itself, separate from the validator-level tag
            // passed to the listener.
            req.setTag(itemToValidate);
            thumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(req);
        }

    }
}

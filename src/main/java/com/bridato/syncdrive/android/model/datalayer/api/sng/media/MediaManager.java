package com.bridato.syncdrive.android.model.datalayer.api.sng.media;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.sng.community.req.FileQueryDetail;

/**
 * Interface that takes care of sending the information about a content
 */
public interface MediaManager {

    /**
     * Sends the item described by the detail; returns true on success and throws ModelException on
     * failure.
     */
    boolean send(FileQueryDetail fileQueryDetail) throws ModelException;

}

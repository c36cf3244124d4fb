package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;

/**
 * Creates ContentManager instances at runtime, one per transfer.
 */
public interface ContentManagerFactory {

    /**
     * @param callback told about the transfer's progress; may be null
     */
    ContentManager createContentManager(TransportCallback callback);
}

package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;

/**
 * <p>Creates RemoteFileManager instances at runtime.</p>
 */
public interface RemoteFileManagerFactory {

    /**
     * Creates a new RemoteFileManager instance.
     * @param callback the TransportCallback to use
     * @param share the sharing flag
     * @return a new RemoteFileManager
     */
    public RemoteFileManager createRemoteFileManager(TransportCallback callback, boolean share);

}

package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;

/**
 * Endpoint for user authentication tokens.
 */
public interface UserEndPoint {

    /**
     * forceAuth requests a new token rather than accepting an existing one.
     */
    void fetchAuthToken(GuiCallback<SnsAuthToken> callback,
            boolean forceAuth);
    
    public void cancel();
}

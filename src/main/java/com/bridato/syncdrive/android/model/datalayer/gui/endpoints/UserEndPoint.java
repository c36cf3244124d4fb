package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import java.util.Observer;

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

    /**
     * Same fetch, with the result handed to an observer: the token on success, the Throwable on
     * failure. The observer stays registered until it is removed through deleteObserver.
     */
    void fetchAuthToken(Observer observer, boolean forceAuth);

    void deleteObserver(Observer observer);

    public void cancel();
}

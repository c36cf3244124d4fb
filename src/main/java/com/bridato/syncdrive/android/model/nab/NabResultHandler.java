/*
 * A callback interface with one method for a successful NAB call and one for a failed one.
 */
package com.bridato.syncdrive.android.model.nab;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

import java.util.Map;

/**
 * Receives the outcome of a NabSyncServiceHandler.makeServiceCall, on the handler's worker thread.
 */
public interface NabResultHandler {

    /**
     * @param nabAction the NabActions code that was requested
     * @param resultData the extras of the operation result; never null
     */
    void onNabCallSuccess(int nabAction, Map<String, Object> resultData);

    /**
     * Receives either the NabException the operation threw or one built for a missing result or a
     * runtime failure.
     */
    void onNabCallFail(NabException exception);
}

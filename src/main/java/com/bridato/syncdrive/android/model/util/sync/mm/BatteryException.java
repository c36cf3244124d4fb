/*
 * MessageException thrown by executeWithRetry when a sync request finds the battery state not OK.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

public class BatteryException extends MessageException {

    public BatteryException(Throwable cause) {
        super(cause);
    }

    public BatteryException(String message) {
        super(message);
    }
}

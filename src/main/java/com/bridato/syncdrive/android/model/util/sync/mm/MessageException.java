/*
 * Checked exception for message-store failures. The no-argument form marks responses whose shape
 * is unexpected.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

public class MessageException extends Exception {

    public MessageException(Throwable cause) {
        super(cause);
    }

    public MessageException(String message) {
        super(message);
    }

    public MessageException() {}

}

/*
 * A plain two-value enum carrying no data.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Whether a message or call was received (IN) or sent (OUT).
 */
public enum MessageDirection {
    IN,
    OUT
}

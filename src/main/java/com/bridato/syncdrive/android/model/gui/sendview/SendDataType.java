/*
 * Tells which field of ContactData, and which meaning of a destination string, is in use.
 */
package com.bridato.syncdrive.android.model.gui.sendview;

/**
 * How a recipient is reached: by phone number or by email address.
 */
public enum SendDataType {
    NUMBER,
    EMAIL
}

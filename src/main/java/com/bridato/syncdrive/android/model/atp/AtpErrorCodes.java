/*
 * Declares an interface that has no constants and no methods.
 */
package com.bridato.syncdrive.android.model.atp;

public interface AtpErrorCodes {
}

/*
 * Filled from a 201 response's accountType and phoneNumber by requestPin.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpRequestPIN$AtpRequestPINReturnData {
    public String accountType;
    public String phoneNumber;
}

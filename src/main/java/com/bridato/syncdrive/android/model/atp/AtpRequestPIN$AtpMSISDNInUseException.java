/*
 * Thrown by requestPin for a 401 response carrying error code 1013.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpRequestPIN$AtpMSISDNInUseException extends Exception {
    private static final long serialVersionUID = -4102707778960675584L;
}

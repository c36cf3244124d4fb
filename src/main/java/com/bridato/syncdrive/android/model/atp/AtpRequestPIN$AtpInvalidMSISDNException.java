/*
 * Thrown by requestPin for a 401 response carrying error code 1002 or 1012.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpRequestPIN$AtpInvalidMSISDNException extends Exception {
    private static final long serialVersionUID = 1783693491897505428L;
}

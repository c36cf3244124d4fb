/*
 * A checked exception that carries only a message; lookupMsisdn and requestPin in AtpHelper
 * declare it in their throws clauses.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpExceptions$AtpExistingAccountException extends Exception {
    private static final long serialVersionUID = -7192003928807966696L;

    public AtpExceptions$AtpExistingAccountException(String message) {
        super(message);
    }
}

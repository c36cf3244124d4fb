/*
 * performLogin throws this when no token results and no more specific failure was recorded.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpExceptions$AtpLoginFailedException extends AtpExceptions$AtpLoginException {
    private static final long serialVersionUID = 3778282591761242078L;
}

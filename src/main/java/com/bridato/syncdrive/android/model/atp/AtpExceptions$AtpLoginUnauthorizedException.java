/*
 * performLogin throws this when the login callback saw a status code from 400 through 499.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpExceptions$AtpLoginUnauthorizedException extends AtpExceptions$AtpLoginException {
    private static final long serialVersionUID = -1141778673867543976L;
}

/*
 * The abstract checked base for the login failures declared by AtpHelper's authenticate methods;
 * only its subclasses are instantiated.
 */
package com.bridato.syncdrive.android.model.atp;

public abstract class AtpExceptions$AtpLoginException extends Exception {
    private static final long serialVersionUID = -2605123170791253190L;

    protected AtpExceptions$AtpLoginException() {
    }
}

/*
 * A login failure that carries a redirect location. LoginResult fills the location from the
 * Location header of a 206 response; without such a header it stays an empty string.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpExceptions$AtpLoginRedirectToTariffsException extends AtpExceptions$AtpLoginException {
    private static final long serialVersionUID = -4818894794754395320L;
    protected String mLocation = "";

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getLocation() {
        return this.mLocation;
    }
}

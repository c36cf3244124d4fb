/*
 * Result of lookupMsisdn; every field stays null unless a 200 response arrived.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpMSISDNLookup$AtpMSISDNLookupReturnData {
    public String accountType;
    public String phoneNumber;
    public String secureRegToken;
}

/*
 * A plain mutable holder for an eligibility result: a yes/no flag plus name, email, phone, token
 * and reason strings, each read and written through its own final accessor pair with no checks or
 * conversion.
 */
package com.torsavio.android.wsgModel;

@SuppressWarnings("UnusedDeclaration")
public class AccountEligibility {

    /**
     * Starts as false, so a new instance reports not eligible until setEligible(true) is called.
     */
    private boolean eligible;
    private String name;
    private String email;
    private String phone;
    private String token;
    private String reason;

    public final boolean isEligible() {
        return eligible;
    }

    public final void setEligible(boolean eligible) {
        this.eligible = eligible;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getPhone() {
        return phone;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getReason() {
        return reason;
    }

    public final void setReason(String reason) {
        this.reason = reason;
    }
}

/*
 * Holds an account's name, email and lcid code plus one nested Alert, which is set and read back
 * as the same reference, so edits to it show through.
 */
package com.torsavio.android.wsgModel.accountProperties;

@SuppressWarnings("UnusedDeclaration")
public class AccountProperties {
    private String accountName;
    private String accountEmail;
    private Alert alert;
    private String lcid;

    public final void setLcid(final String lcid) {
        this.lcid = lcid;
    }

    public final void setAccountName(final String accountName) {
        this.accountName = accountName;
    }

    public final void setAccountEmail(final String accountEmail) {
        this.accountEmail = accountEmail;
    }

    public final Alert getAlert() {
        return alert;
    }

    public final void setAlert(final Alert alert) {
        this.alert = alert;
    }
}

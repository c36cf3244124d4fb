/*
 * Describes an account alert by level, message, code and a pending deactivation date kept as a raw
 * string.
 */
package com.torsavio.android.wsgModel.accountProperties;

@SuppressWarnings({"UnusedDeclaration"})
public class Alert {
    // An int level that stays 0 until setAlertLevel runs, so a fresh alert cannot be told apart
    // from one explicitly set to 0.
    private int alertLevel;
    private String alertMessage;
    private String alertCode;
    private String deactivatePendingDate;

    public final void setDeactivatePendingDate(final String deactivatePendingDate) {
        this.deactivatePendingDate = deactivatePendingDate;
    }

    public final int getAlertLevel() {
        return alertLevel;
    }

    public final void setAlertLevel(final int alertLevel) {
        this.alertLevel = alertLevel;
    }

    public final void setAlertMessage(final String alertMessage) {
        this.alertMessage = alertMessage;
    }

    public final void setAlertCode(final String alertCode) {
        this.alertCode = alertCode;
    }
}

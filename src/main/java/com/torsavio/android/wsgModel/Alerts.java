/*
 * Holds one alert's date, type, status, title and text; each field is filled by its own setter,
 * which stores the argument as given, and the date stays a raw string.
 */
package com.torsavio.android.wsgModel;

@SuppressWarnings("UnusedDeclaration")
public class Alerts {

    private String alertDate;
    private String alertType;
    private Status alertStatus;
    private String alertTitle;
    private String alertText;

    public final void setAlertText(String alertText) {
        this.alertText = alertText;
    }

    public final void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public final void setAlertStatus(Status alertStatus) {
        this.alertStatus = alertStatus;
    }

    public final void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public final void setAlertDate(String alertDate) {
        this.alertDate = alertDate;
    }
}

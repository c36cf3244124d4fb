/*
 * Plain holder for one row in a settings list, made of an id, a title, an optional secondary title
 * and a selection flag. The index constants give row ids, with the about sub-items numbered in the
 * 101–103 range.
 */
package com.bridato.syncdrive.android.ui.nab.model;

public class SettingsRow {
    public static final int DATACLASSES_IDX = 0;
    public static final int NETWORK_IDX = 1;
    public static final int INTERVAL_IDX = 2;
    public static final int EMAIL_IDX = 3;
    public static final int VZT_LOGIN_IDX = 5;
    public static final int MERGE_ACCOUNT_IDX = 4;
    public static final int APP_CONFIGURATION_SETTING = 6;
    public static final int ABOUT_IDX = 7;

    public static final int APP_VERSION_IDX = 103;
    public static final int PRIVACY_POLICY_IDX = 102;
    public static final int TERMS_OF_SERVICE_IDX = 101;

    public String secondaryTitle;
    public int _id;
    public String title;
    public boolean selected;

    /**
     * secondaryTitle stays null and selected stays false until a caller sets them.
     */
    public SettingsRow(int _id, String title) {
        super();
        this._id = _id;
        this.title = title;
    }
}

/*
 * Integer codes naming the nab model's actions, held as public static final int constants so
 * callers pass and compare an action as a plain int; the class has no state or methods.
 */
package com.bridato.syncdrive.android.model.nab.Util;

/**
 * Every value differs and rises with declaration order, but the values are not contiguous (7 is
 * followed by 9, and 26 by 29), so code must not treat them as array indexes or a dense range.
 */
public class NabActions {
    public static final int INITIAL_SETUP = 1;

    public static final int CHECK_UPDATE = 2;

    public static final int GET_ACCOUNT_SUMMARY = 3;

    public static final int CREATE_ACCOUNT = 4;

    public static final int UPDATEACCOUNT = 5;

    public static final int WIFI_LOGIN = 6;

    public static final int GET_APP_TOKENS = 7;

    public static final int SYNCHRONIZE = 9;

    public static final int GET_LAST_SYNC_TIME = 14;

    public static final int RESET_APP = 15;

    public static final int NOTIFY_DEVICE_GCM = 16;

    public static final int IMPORT_SIM_CONTACTS = 19;

    public static final int GET_CONTACT_COUNT = 20;

    public static final int GET_CLOUD_CONTACTS = 21;

    public static final int BUDDY_SET_PREFERENCE = 22;

    public static final int BUDDY_GET_PREFERENCE = 23;

    public static final int SET_PROFILE_CONTACT = 24;

    public static final int GET_PROFILE_CONTACT = 25;

    public static final int MODIFY_BUDDY_STATUS = 26;

    public static final int UPGRADE_SYNCHRONIZE = 29;

    public static final int ADD_GROUPS = 30;

    public static final int ADD_GROUP_CONTACT = 31;

    public static final int DELETE_GROUP_CONTACT = 32;

    public static final int DELETE_GROUPS = 33;

    public static final int MODIFY_CLOUD_CONTACT = 34;

    public static final int GET_GROUPS = 35;

    public static final int DOWNLOAD_SHARED_CONTACTS = 36;

    public static final int GET_SHARED_CONTACT_OR_GROUP = 37;

    public static final int USER_EVENT_TOS_UPDATE = 38;

    public static final int DEVICE_ELIGIBILITY_CHECK = 39;

    public static final int GET_USER_EVENTS = 40;

    public static final int GET_ACCOUNT_INFO = 41;

    public static final int LINK_ACCOUNTS = 42;

    /**
     * A new action needs a value not already used here, or two actions could not be told apart.
     */
    public static final int GET_ACCOUNT_PROPERTIES = 43;

}

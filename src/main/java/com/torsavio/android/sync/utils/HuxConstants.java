/*
 * Shared string constants for the setup flow: intent action and extra names, JSON file names, a
 * preference file name, a feature-code key and an error key. Implementing or referencing the
 * interface gives senders and receivers the same literal values, so a change here must match every
 * party that uses the same action string.
 */
package com.torsavio.android.sync.utils;

public interface HuxConstants
{

    /**
     * Broadcast action names and extras exchanged with the user-interface side; each must match
     * exactly on both ends.
     */
    public static final String ACTION_GET_UI = "com.vcast.mediamanager.ReceiverUIRequest.ACTION_GET_UI";
    public static final String ACTION_SEND_UI = "com.vcast.mediamanager.ReceiverUIRequest.ACTION_SEND_UI";
    public static final String DO_PROVISION = "com.minonia.hh.DO_PROVISION";
    public static final String END_SETUP = "com.vcast.mediamanager.END_SETUP";
    public static final String END_SETUP_DO_PROVISION_ACTION = "com.vcast.mediamanager.END_SETUP_DO_PROVISION_ACTION";
    public static final String END_SETUP_TO_UI = "com.minonia.hh.END_SETUP";
    public static final String EXTRA_UI = "com.vcast.mediamanager.ReceiverUIRequest.EXTRA_UI";
    public static final String FEATURE_CODE = "FEATURE_CODE";
    /**
     * File names for the JSON used in the different flow states: default, error, provisioned, user
     * flow and user flow without contacts.
     */
    public static final String HUX_DEFAULT_FILE = "hux_default.json";
    public static final String HUX_ERROR_FILE = "hux_error.json";
    public static final String HUX_PROVISIONNED_FILE = "hux_provisionned.json";
    public static final String HUX_USERFLOW_FILE = "hux_userflow.json";
    public static final String HUX_USERFLOW_NO_GCONTACT_FILE = "hux_userflow_no_google_contact.json";
    public static final String HYBRIDHUX_PROVISION_ERROR = "hybrid_hux_provisioning_error";
    /**
     * Name of the preference file for this flow, kept separate from ch_prefs.
     */
    public static final String PREF_FILENAME = "hux_prefs";
    public static final String SELECTIONS_OBJECT = "com.vcast.mediamanager.ReceiverSelections.SELECTIONS_OBJECT";
    public static final String SEND_SELECTIONS = "com.vcast.mediamanager.ReceiverSelections.SEND_SELECTIONS";
    public static final String START_SETUP = "com.vcast.mediamanager.START_CLOUD";
}

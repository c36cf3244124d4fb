/*
 * Gathers string keys, action names and small integer codes shared across the nab code as
 * compile-time constants in one interface. Nothing here runs; other code only reads these values.
 * Javac copies each constant's value into every class that uses it, so a changed value takes
 * effect only in classes that are compiled again afterwards.
 */
package com.bridato.syncdrive.android.model.nab.Util;

/**
 * Fields of an interface are implicitly public, static and final. With no methods declared, a
 * class that implements this interface gains only the unqualified use of these names.
 */
public interface NabConstants {
	
	/**
	 * String values are compared as exact, case-sensitive text, so readers must spell "SAVED_TIME"
	 * here, and every other value below, exactly as written.
	 */
	public static final String WIFI_CREDENTIALS_SAVED_TIME = "SAVED_TIME";
	
	public static final String CH_PREF_FILENAME = "ch_prefs";
	
	public static final String NO_OF_CONTACTS = "noOfContacts";

	public static final String LAST_SYNC_TIME_RESULTSET = "results_0";

	public static final String LOGIN_PASSWORD = "loginPassword";
	
	public static final String DAYS_TO_REACTIVATE_DV = "daystoreactivatedv";
	
	/**
	 * These two values differ only in their last letter, so passing one in place of the other
	 * compiles without any error.
	 */
	public static final String VZW_ACCOUNT_AUTH_TYPE = "VZW";
	
	public static final String VZT_ACCOUNT_AUTH_TYPE = "VZT";
	
	public static final String VZT_PORTAL_SSO = "vzt.portal.sso";

	public static final String VZW_PORTAL_SSO = "vzw.portal.sso";
	
	public static final String VZT_WIFI_LOGIN = "vzt_wifi_login";
	
	public static final String X_APPLICATION_HEADER = "X-SNCR-APP-ID";
	
	public static final String PARAM_PROFILE_CONTACT = "profilecontact";
	
	public static final String PARAM_TOS = "termsandconditions";	
	
	public static final String PARAM_TOS_ACCEPTED = "termsandconditionsaccepted";
	
	public static final String PARAM_TOS_VERSION = "termsandconditionsversion";
	
	public static final String PARAM_TOS_ACCEPTED_DATE = "termsandconditionsdate";
	
	public static final String PARAM_NEW_MDN = "newMdn";
	
	public static final String LINK_ACCOUNT_USERID = "vztUserId";
	
	public static final String PARAM_BUDDY_SYNC_STATUS = "buddystatus";
	
	public static final String PARAM_BUDDIES_GUID = "buddiesguid";
	
	public static final String PARAM_BUDDIES_STATUS_TYPE = "buddiesstatustype";
	
	public static final String PARAM_ALL_OPERATION_RESULT = "alloperationresult"; 
	// Hybrid Hux
   public static final String PROVISION_FROM_HYBRID_HUX = "provision_from_hybrid_hux";

    public static final String HYBRIDHUX_PROVISION_ERROR = "hybrid_hux_provisioning_error";
	
	public static final String CLIENT_STATUS_CODE = "client_status_code";

	public static final String ACTION_WSG_UPDATE_ENDPOINTS = "ACTION_WSG_UPDATE_ENDPOINTS";
	
	public static final String LAST_SCHEDULE_SYNC_FAILURE_TIME = "last_schedule_sync_failure_time";
	
	public static final String PARAM_CONTACTS_LIST = "param_contacts_list";
	
	public static final String PARAM_GROUP_CONTACTS_ASSOCIATION = "param_group_contact_association";

	public static final String DATA_TRANSFER_STATUS_EXTRA = "Transfer_Status_Extra";	
	
	public static final String VZT_BUSINESS_INDICATOR = "business";
		
	public static final String VZT_RESIDENTIAL_INDICATOR = "consumer";

	public static final String AVAILABLE_FEATURE_CODE = "available_feature_codes";
	
	public static final String NO_OF_SIM_CONTACTS = "noOfSimContacts";
	
	public static final String DEVICE_PHONE_NUMBER = "phoneNumber";
	public static final String TABLET_DEVICE_PHONE_NUMBER = "tabletNumber";

	public static final String DEVICE_ACCOUNT_NAME = "currentName";

	public static final String NEED_PROVISION = "needProvision";

	/**
	 * USER_ID, LOB_INDICATOR and AUTH_TYPE hold the int values 5, 6 and 3, unlike the String
	 * constants with similar names such as LOGIN_USERNAME, so they cannot stand in where a String
	 * key is expected.
	 */
	public static final int USER_ID = 5;

	public static final int LOB_INDICATOR = 6;

	public static final String VZT_LOGIN_PASSWORD = "vztLoginPassword";

	public static final String VZT_LOGIN_USERNAME = "vztLoginUsername";

	public static final String VZT_LOGIN_OVER = "VZT_LOGIN_OVER";

	public static final String GOOGLE_ACCOUNT_NAME = "googleAccountName";

	public static final String CHANGE_ACCOUNT_VALUE_FOR_CLOUD_CONTACT = "change_account_value";

	public static final String SORT_VALUE_FOR_CLOUD_CONTACT = "sort_value";

	public static final String LOGIN_USERNAME = "loginUsername";

	public static final String PROVISIONED_ACC_ID = "provisioned_acc_id";

	public static final String MERGE_LOGIN_ACC_ID = "merge_login_acc_id";

	public static final String CONTACTS_SYNC_SUCCESS_INTENT = "com.sync.contacts.success";

	public static final String CONTACTS_SYNC_FAILURE_INTENT = "com.sync.contacts.failure";

	public static final String ERROR_CODE = "errorCode";

	public static final String TYPE = "type";

	public static final String BACK_KEY_ACTION = "back_key_action";

	/**
	 * Kept as an int, so it can be compared with == against a numeric code; it is not equal to the
	 * string "10006".
	 */
	public static final int NAB_TOKEN_EXPIRY_CODE_SERVER = 10006;

	public static final String EMAIL_ADDRESS = "email";

	public static final String DV_ACCOUNT_STATUS_CODE = "dvAccountStatusCode";

	public static final String PARAM_SHARE_CONTENT_TYPE = "content-type";

	public static final String PARAM_CONTACTS_GET_AND_DOWNLOAD = "CONTACTS_GET_AND_DOWNLOAD";

	public static final String PARAM_CONTACTS_DIRECT_DOWNLOAD = "CONTACTS_DIRECT_DOWNLOAD";

	public static final String PARAM_GROUPS_GET_AND_DOWNLOAD = "GROUPS_GET_AND_DOWNLOAD";

	public static final String PARAM_GROUPS_DIRECT_DOWNLOAD = "GROUPS_DIRECT_DOWNLOAD";

	public static final String P2P_SEND_PIN_ACTION = "com.minonia.p2p.PinAction";

	public static final String CONTENT_SHARER = "SHARER";

	public static final String P2P_SEND_SERVER_TRANSFER_INPROGRESS = "com.minonia.p2p.ServerTransferInProgress";

	public static final String PARAM_SHARER_CONTACT = "SHARER_CONTACT";

	public static final String PARAM_SAM_DOMAIN_HEADER = "SAM_DOMAIN_HEADER";

	public static final String UPDATE_URL = "failure.updUrl";

	public static final String INTENT_ACTION_ERROR_DIALOG_ACTIVITY = "com.bridato.syncdrive.intent.action.ERROR_DIALOG_ACTIVITY";

	public static final String IS_TRANSFER_CANCELLED = "transfer_cancelled";

	public static final String RESULT_HANDLER = "Handler";

	public static final String USE_DEFAULT_RESULT_HANDLER = "use_def_res_handler";

	public static final String MONITOR_GROUP_SCREEN = "monitor_group_screen";

	public static final String HUX_CHECK_UPDATE = "huxCheckUpdate";

	public static final String FROM_SHARE = "FROM_SHARE";

	public static final String VOBS_FEATURE_SUPPORT = "vobs_feature_support";

	public static final String SKIP_UPDATE_CHECK = "skipUpdateCheck";

	public static final String DO_NOT_SHOW_CONTACTS_POPUP = "DO_NOT_SHOW_CONTACTS_POPUP";

	public static final String GROUP_GUID = "group_guid";

	public static final String GROUP_NAME = "group_name";


	// Data Selection constants

	public static final String SELECTED_DATACLASSES = "selected_dataclasses";
	public static final String CONTACTS = "contacts";
	public static final String GROUPS = "groups";

	public static final String IS_CONTACTS_DATACLASS_SELECTED = "IS_CONTACTS_DATACLASS_SELECTED";

	public static final String GROUPS_TITLE = "title";

	/**
	 * The value "_id" is the same text as Android's BaseColumns._ID, the usual row id column name
	 * in content providers.
	 */
	public static final String CONTACT_ID = "_id";

	public static final String GROUPS_ID = "groupsid";

	// Account info related constants

	public static final String ACCOUNT_INFO = "account_info"; 

	public static final String LINK_ACCOUNT_INFO = "link_account_info";

	public static final String LINK_ACCOUNT_MDN = "mdn";

	public static final String FIRST_ACCOUNT_DETAIL = "firstAccountDetail";

	public static final String SECOND_ACCOUNT_DETAIL = "secondAccountDetail";

	public static final int FIRST_CLIENT_MERGE_STATUS_CODE = 0;

	public static final int MERGE_CONFIRMATION_DIALOG = 1;
	
	public static final int MERGE_RESIDENTIAL_CONFIRMATION_DIALOG = 2;

	public static final int MERGE_BUSINESS_CONFIRMATION_DIALOG = 3;

	/**
	 * Has the same value, 3, as MERGE_BUSINESS_CONFIRMATION_DIALOG, so one switch statement cannot
	 * use both as case labels, because Java rejects duplicate case constants.
	 */
	public static final int ON_CONTACTLIST_REFRESH = 3;

	public static final int MERGE_PENDING_STATUS_CODE = 102;

	public static final int MERGE_COMPLETED_STATUS_CODE = 103;

	public static final String EXISTING_FEATURE_CODE = "existing_feature_code";

	public static final String ALLOW_FEATURE_CHANGE = "allow_feature_change";

	public static final String GROUP_FEATURE_CHECK = "group_feature_check";

	public static final String VZ_SELECT = "vzwselects";

	/**
	 * Unlike the other values, this one is a phrase with spaces and mixed case, so any comparison
	 * must match it word for word.
	 */
	public static final String GENERIC_DATA_TRANSFER_ERROR = "Generic data Transfer Error";

	public static final String BG_CHECK_UPDATE = "backgroundcheckupdate";

	/**
	 * VZT_AUTH_TYPE is "CID" while VZT_ACCOUNT_AUTH_TYPE is "VZT", so these two similarly named
	 * constants carry different text and are not interchangeable.
	 */
	public static final String VZT_AUTH_TYPE = "CID";

	public static final String LOGOUT = "logout";

	/**
	 * VZT_LOGIN_FROM_ALERT is 0 and VZT_LOGIN_FROM_TOOLS is 1. Other groups, such as
	 * BACK_KEY_ACTION_EXIT_APP, reuse the same small values, so a reader must know which group a
	 * value belongs to before interpreting it.
	 */
	public static final int VZT_LOGIN_FROM_ALERT = 0;

	public static final int VZT_LOGIN_FROM_TOOLS = 1;

	public static final String CONTACT_GROUP_ADD_CONTACTS = "contactGroupAddContacts";

	/**
	 * The DV_ values are 0, 1, 2 and 4. No constant here has the value 3, so these four do not
	 * form a contiguous run.
	 */
	public static final int DV_USAGE = 0;
	public static final int DV_CREATION_TIME = 1;
	public static final int DV_LAST_ACCESS_TIME = 2;
	public static final int DV_TOTAL_SIZE = 4;

	public static final String DEACTIVATE_AUTH_TYPE = "deactivateacctype";

	public static final String DV_ACCOUNT_DISABLE_DIALOG_SHOWN = "isDvDisableDiaglogShown";

	public static final String RECEIVER_ACTION = "com.minonia.android.sync.contentHub.service.ReceiverAction";

	public static final String RESET_PENDING_WITH_STATUS_CODE = "resetPendingWithStatusCode";

	/**
	 * BACK_KEY_ACTION_EXIT_APP is 0 and BACK_KEY_ACTION_TO_START is 1. Both are ints, distinct
	 * from the String BACK_KEY_ACTION, "back_key_action", declared earlier.
	 */
	public static final int BACK_KEY_ACTION_EXIT_APP = 0;

	public static final int BACK_KEY_ACTION_TO_START = 1;
	
	/**
	 * 60 * 1000L evaluates to the long 60000, because the L suffix makes the product a long; read
	 * as milliseconds, this is one minute.
	 */
	public static final long MAX_WAIT_FOR_SERVICE = 60 * 1000L;
	
	/**
	 * The sum is a constant expression folded at compile time, so the stored value is 17903. It
	 * differs from the other ids in this interface: 17325, 17900 and 32235.
	 */
	public static final int HACK_CREATE_ACCOUNT_AFTER_PROVISION = 10900 + 7003;
	
	public static final String BA_INTENT_EXTRAS_SYNC_ACCOUNT_NAME = "com.minonia.android.sync.extra.ACCOUNT_NAME";

	public static final String ADD_ACCOUNT_ACTION = "com.minonia.intent.action.ADD_ACCOUNT";

    public static final String ACCOUNT_NAME = "accountName";

    public static final String COMMA_SEPERATOR = ",";
	
	/**
	 * 10857 + 6468 folds at compile time to 17325.
	 */
	public static final int PROVISION_ERROR_NOTIFICATION_ID = 10857+6468;
	
	public static final int CONTACT_SNAPSHOT_NOTIFICATION_ID = 17900;

	public static final String GET_TOKENS_FOR_NEW_ACC = "getokens";
	
	public static final String FREQUENCY_ANNUAL = "ANNUAL";

    public static final String INTENT_SEND_FINISH_ACTION = "com.vcast.mediamanager.SendFinishAction";

    public static final String FULL_SYNC = "FULL_SYNC";
    
    /**
     * 28026 + 4209 folds at compile time to 32235.
     */
    public static final int HH_CONTACTS_NOTIFICATION_ID = 28026+4209;

    public static final String SERVER_PROCESSED_MDNCHANGE = "serverProcessMDNChange";

    /**
     * A full English sentence ending in a period, so any exact comparison must include that
     * period.
     */
    public static final String REMOTE_CONNECTION_FAILURE = "Could not connect to NAB Service.";

    public static final String PARAM_GET_TOKEN_FROM_WIFI_SCREEN = "PARAM_GET_TOKEN_FROM_WIFI_SCREEN";

    public static final String SERVICE_CALL = "service_call";

    public static final String DEACTIVATE_CLOUD_TYPE = "deactivateCloudType";

    /**
     * DEACTIVATE_CLOUD_TYPE_KEY is the int 0, while DEACTIVATE_CLOUD_TYPE just above is the String
     * "deactivateCloudType"; the similar names hold different types.
     */
    public static final int DEACTIVATE_CLOUD_TYPE_KEY = 0;
    
    public static final String SYNC_RECEIVER = "SYNC_RECEIVER";

    public static final String REPROVISION_RETRY_COUNT = "reprovision_retry_count";

    public static final String REPROVISION_LAST_RETRY_TIMESTAMP = "reprovision_last_retry_timestamp";

    public static final String SHOW_MCT_CHOICE_SCREEN = "show_mct_choice_screen";

    public static final int AUTH_TYPE = 3;

    /**
     * DISPLAYED is 1 and NOT_DISPLAYED is 0, so a stored 0 reads as not displayed.
     */
    public static final int DISPLAYED = 1;

    public static final int NOT_DISPLAYED = 0;

    public static final String QUICK_START_VIEW_STATUS = "quick_start_view_status";

}

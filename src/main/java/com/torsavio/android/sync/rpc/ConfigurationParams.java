package com.torsavio.android.sync.rpc;

/**
 * Class to hold constants used as configuration parameter keys.
 *
 */
public interface ConfigurationParams {

    /**
     * Parameter key to indicate operation is triggered by another Operation (Sub operation) 
     */
    public static final String PARAM_OPERATION_TRIGGER = "OP_TRIGGER";

    /**
     * Parameter key to find linking information in the link account operation intent.
     */    
	public static final String PARAM_EXISTING_LINK_ACCOUNT_NAME = "EXISTING_LINK_ACCOUNT_NAME";

    //Parameter key to indicate the intent for linking a new account.
	public static final String PARAM_ALLOW_LINK_ACCOUNT = "ALLOW_LINK_ACCOUNT";
	
	/* Parameter key to indicate whether to continue previous account */
	public static final String PARAM_REUSE_ACCOUNT = "REUSE_ACCOUNT";

	/* Parameter key  to indicate mdn should be validate or not */
	public static final String PARAM_VALIDATE_MDN = "PARAM_VALIDATE_MDN";
	
    /**
     * Parameter key to indicate full sync.
     */
	public static final String PARAM_FULL_SYNC = "FULL_SYNC";

    /**
     * Parameter key to indicate forceful sync.
     */
	public static final String PARAM_FORCED_SYNC = "FORCEFULL_SYNC";

    /**
     * Parameter key to indicate sync request is from the sync adapter.
     */
        public static final String PARAM_SYNC_ADAPTER_EXTRAS = "SYNC_ADAPTER_EXTRAS";

    /**
     * Parameter key to pass in the data classes to sync.
     */    
	public static final String PARAM_SYNC_DATACLASSES = "SYNC_DATACLASSES";

	//Parameter key to pass in the time value from which device version is set for sync rollback
	public static final String ROLLBACK_DAY = "rollbackday";

	//Operation key for Google sync
	public static final String GOOGLE_SYNC = "GOOGLE_SYNC";

    //Parameter for giving the accountName as input for using with addGoogleContacts
    public static final String PARAM_GOOGLE_ACCOUNT_NAME = "googleAccountName";

    //Parameter for giving the accountName as input for using with addConfigDataForOperations
    public static final String PARAM_ACCOUNT_NAME = "accountName";

    //Parameter for C2DM registeration id as a input for addConfigDataForOperations
    public static final String PARAM_C2DM_REG_ID = "C2DM_REG_ID";

    // Parameter for incidating rollback result for prepareRollback operation
    public static final String PREPARE_ROLLBACK_RESULT = "prepareRollbackResponse";

    //Parameter for incidating rollback result for applyRollback operation
    public static final String APPLY_ROLLBACK_RESULT = "applyRollbackResponse";
    
    //Parameter for setting showing notification or not
    public static final String SHOW_NOTIFICATION = "showNotification";

	//Parameter for the mdn number of the old device
	public static final String PARAM_OLD_MOBILE_DEVICE_NUMBER = "OLD_MOBILE_DEVICE_NUMBER";
	
	// Parameter for loading tablet type resources
    public static final String DEVICE_TABLET_TYPE = "device_tablet_type";
    
    //Parameter for the provider Uri
    public static final String PARAM_PROVIDER_URI = "PROVIDER_URI";
    
    //Parameter for Dedupe ServiceResponse
    public static final String PARAM_DEDUPE_RESPONSE  = "dedupeResponse";
    
    // Parameter for resolving MDN change
    public static final String PARAM_RESOLVE_MDN_CHANGE  = "resolveMDNChange";

    // Parameter for retry pending account
    public static final String PARAM_RETRY_PENDING_ACCOUNT_NAME  = "retryPendingAccountName";

    // Parameter for nab token
    public static final String PARAM_ASSOC_TOKEN  = "TOKEN";

    // Parameter for access code
    public static final String PARAM_ACCESS_CODE  = "PARAM_ACCESS_CODE";

}

/*
 * Shared constants for the sync service: connection-type codes, content URIs and package names,
 * intent actions, preference and header keys, query-string pieces and numeric result codes. As
 * interface fields they are implicitly public, static and final, so any class can use them without
 * an instance.
 */
package com.torsavio.android.sync.utils;

public interface SyncServiceConstants {

	/**
	 * Connection types use distinct small codes, with NO_NETWORK as 0, WIFI as 1, LTE as 2 and 3G
	 * as 3.
	 */
	int CONNECTION_3G = 3;
	int CONNECTION_LTE = 2;
	int CONNECTION_WIFI = 1;
	String CONTENT_URI_DELETE_TOKEN = "content://com.verizon.loginclient/token";
	String CONTENT_URI_SILENT = "content://com.verizon.loginclient/token/silent";
	String CUSTOM_INTENT = "sncr.intent.action.DIRECTED_SMS_RECEIVED";
	String DEVICE_SSO_CLIENT = "device_sso_client";
	String ESTABLISH_TOKEN = "com.motricity.verizon.ssoengine.Establish_Token";
	String LOGIN_CLIENT = "com.verizon.loginclient";
	String MSG_STARTS_WITH = "//VZWCH-ADS";
	/**
	 * MSG_TOKENIZER and TOKENIZER separate parts of message text, with = and ; respectively.
	 */
	String MSG_TOKENIZER = "=";
	int NO_NETWORK = 0;
	String SL_TOKEN = "sl_token";

	String ACTION_APPLY_SETTINGS_TABLE_CHANGES = "sp/action/applyTableSettingsChanges";
	String ACTION_APPLY_URL_CHANGES = "sp/action/applyUrlChanges";
	String AMPERSAND = "&";
	String DISABLE_VALIDATE_MDN = "f1.disable.validation";
	String EMULATE_SSO_TOKEN = "f1.emulate.sso_token";
	/**
	 * UTF-8 is the standard charset name and HmacSHA1 the standard Java algorithm name for
	 * Mac.getInstance.
	 */
	String ENCODING_SCHEME = "UTF-8";
	String HHUX = "HHUX";
	String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	String LOCATION_URI = "location.uri";
	String PREV_SNC_LOCATION_URI = "prev_location.uri";
	String REFRESH_TOKEN = "refresh_token";
	String RIL_EMAIL = "ril_email";
	/**
	 * These query-string pieces include their own = or ? so they can be concatenated directly.
	 */
	String SIGNATURE = "signature=";
	String SYNC_ACCOUNT_NAME = "com.minonia.android.sync.extra.ACCOUNT_NAME";
	String TIME_STAMP = "timestamp=";
	String TOKEN = "token";
	String TOKENIZER = ";";

	String ACCESS_CODE_DOMAIN_HEADER = "mb.domain";
	String ALARM_ACTION = "com.minonia.android.sync.service.impl.handler.ALARM_RECEIVED";
	String ALARM_ACTION_DELETE = "com.minonia.android.sync.service.impl.handler.ALARM_RECEIVED_DELETE";
	String APP_PACKAGE_NAME = "com.vcast.mediamanager";
	String AUTH_TYPE = "authtype";
	String DEVICE_USER_NAME = "deviceUserName";
	/**
	 * Result codes 10017 to 10023 form one block with a distinct value per condition, so
	 * comparisons must use these exact numbers.
	 */
	int INVALID_SUBSCRIBER = 10020;
	int INVALID_TOKEN = 10019;
	String LCID = "lcid";
	String LOB_INDICATOR = "lobIndicator";
	int MISSING_CREDENTIALS = 10021;
	String MSG_PARAMETERS = "parameters";
	String MSG_PDUS = "pdus";
	String MSG_TYPE_PIN = "CL=PIN";
	String NAB_TOKEN = "nab_token";
	String NETWORK_CHANGE_INTENT = "android.net.conn.CONNECTIVITY_CHANGE";
	String PKG_SSO_DOWNLOADABLE = "com.motricity.verizon.ssodownloadable";
	String PKG_SSO_ENGINE = "com.motricity.verizon.ssoengine";
	int REQUEST_FROM_HH = 1;
	/**
	 * RETRY_COUNT is 1.
	 */
	int RETRY_COUNT = 1;
	String SPC_DOMAIN_HEADER = "vzw.devices.sso.domain";
	String START_PARAM = "?";
	int SYSTEM_BUSY = 10018;
	int TOKEN_EXPIRED = 10023;
	int UNRECOVERABLE_ERROR = 10017;
	int USER_SUSPENDED = 10022;
}

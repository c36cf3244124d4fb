/*
 * Obtains authentication tokens for the sync service when a getTokens event arrives, and clears
 * the device SSO token on a reset event. handleEventInternal checks a stored Retry-After time and
 * then picks credential login (mode 1) or device SSO (mode 2). doActionBasedOnConnectionType fills
 * the event's properties with user name, PIN and auth domain before getTokens runs the WSG
 * operation and stores the results in shared and per-account preferences. SSO failures pass
 * through doActionBasedOnError and retrySSO, which share the retry counter to allow one SSO retry
 * before falling back to credential mode. getToken reads the SSO token from a content provider and
 * may block on waitObj until an observer or network broadcast signals.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;

import com.torsavio.android.Session;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.handler.AbstractWsgHandler;
import com.torsavio.android.sync.utils.SyncServiceConstants;
import com.torsavio.android.wsgModel.Tokens;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;

import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;

public class TokenHandler extends AbstractWsgHandler implements SyncServiceConstants
                                                                {

    static final String LOG_TAG = TokenHandler.class.getSimpleName();
    Context fAndroidContext;
    Preferences sessionPrefs;
    private String token;
    private ContentObserver observer = null;
    /**
     * Monitor shared between the waiting methods (waitForNetwork, getToken) and
     * NetworkChangeReceiver, which notifies it. getToken waits on it in 5 second slices while
     * polling tokenAvailable.
     */
    final Object waitObj = new Object();
    /**
     * Static flag set by TokenHandlerObserver.onChange and read by getToken's wait loop. The
     * observer constructor clears it, and getToken clears it again after re-querying, so an old
     * signal cannot count for a new wait.
     */
    static boolean tokenAvailable;
    /**
     * Counts provider queries for one getSSOToken call. It is reset to 0 there, incremented on
     * every getToken entry, and capped at 4 for hybrid requests or 2 otherwise.
     */
    private static int tokenQueryCnt = 0;
    /**
     * True only when the HHUX property is the Integer 1. It lengthens the network and observer
     * waits and raises the query cap.
     */
    private boolean requestFromHH;
    boolean vobsFeatureEnabled = false;
    private boolean useSam;
    /**
     * SSO retries made for the current getTokens event. It is reset to 0 per event, so retrySSO
     * allows exactly one extra SSO attempt.
     */
    private int retry;

    public TokenHandler() {
      super(null);
    }

    @Override
    protected void handleEventInternal(final Event event, ServiceReference sr) throws SyncplatformServiceException {
        // Both services are looked up again on every event, so later methods always use the
        // context and session preferences of the current event.
        fAndroidContext = (Context) fContext.getService(Context.class.getName());
        sessionPrefs = ((Session) fContext.getService(Session.class.getName())).getPreferences();
        if ("sp/action/getTokens".equals(event.getName())) {

            SharedPreferences prefs = fAndroidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
            log.debug(LOG_TAG," Retry After in preferences is  : " + prefs.getLong("Retry-After", 0));
            // Retry-After holds an absolute epoch time in ms, written by getTokens. Until that
            // time passes, the request fails with code 29 and no network call is made; once it has
            // passed, the key is removed and the request proceeds.
            if (prefs.contains("Retry-After")) {
                long retryAfterTime = prefs.getLong("Retry-After", 0);
                if (System.currentTimeMillis() > retryAfterTime) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("Retry-After");
                    editor.commit();

                } else {

                    throw new SyncplatformServiceException(29);
                }
            }
            Hashtable<String, Object> props = event.getProperties();
            retry = 0;
            // HHUX must hold an Integer for this cast; an absent key or a null table gives false.
            requestFromHH = ((props != null) && props.containsKey("HHUX")
                    && ((Integer) props.get("HHUX")).intValue() == 1) ? true : false;
            log.debug(LOG_TAG,"props", props != null ? props.keySet() : null);
            log.debug(LOG_TAG, "Request from Hybrid Hux : " + requestFromHH);

            // Must run before the mode is chosen, because useSam decides whether network detection
            // is skipped.
            checkForCredentials(props);
            // 1: credentials supplied, authenticate through SAM
            int connectionType = useSam ? 1 : getConnectionType();
            log.debug(LOG_TAG," In Token Handler, Connection Type is %d ", connectionType);

            doActionBasedOnConnectionType(event, connectionType);
        }
        else if ("sp/action/reset".equals(event.getName()) && !(sessionPrefs.getBoolean("device_tablet_type", false)) &&
        	getConnectionType() == 2){
        	// A reset deletes the cached SSO token only on non-tablet devices that would currently
        	// use SSO mode.
        	deleteToken();
        }
    }

    private void checkForCredentials(Hashtable<String, Object> props) {
        // Values are checked with toString().length(), so an empty user name or password counts as
        // missing and leaves useSam false.
        useSam = (props != null) && props.get("loginUsername") != null && props.get("loginUsername").toString().length() > 0
                && props.get("loginPassword") != null && props.get("loginPassword").toString().length() > 0;
    }

    /**
     * Prepares the auth properties for the given mode, then calls getTokens. It calls itself with
     * mode 1 to fall back to credentials, and retrySSO calls it again with mode 2.
     */
    private void doActionBasedOnConnectionType(final Event event, int connectionType) throws SyncplatformServiceException {
        Hashtable props = event.getProperties();

        if ((props != null) && props.containsKey("X-SNCR-APP-ID" )) {
            // The app id is kept in the session preferences so it outlives this event.
            sessionPrefs.putString("X-SNCR-APP-ID", (String) props.get("X-SNCR-APP-ID"));
        }

        switch (connectionType) {

        case 0: // no network
            throw new SyncplatformServiceException(5);

        case 1: // SAM credentials
            // Mode 1 is also reached as a fallback from SSO; without usable credentials it fails
            // with code 37 at priority 3.
            if (!useSam) {
                event.setPriority(3);
                throw new SyncplatformServiceException(37);
            }
            if (props != null) {
                SharedPreferences prefs = fAndroidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                vobsFeatureEnabled = prefs.getBoolean("vobs_feature_support",false);
                log.debug(LOG_TAG, " In Token Handler, vobsFeatureEnabled = " + vobsFeatureEnabled);
                // When the feature flag is off, the fixed portal domain is used. When it is on,
                // SAM_DOMAIN_HEADER is used if the caller supplied one, otherwise a fixed default
                // domain.
                if(!vobsFeatureEnabled) {
                props.put("AUTH_DOMAIN_HEADER", "vzw.portal.sso");
            } else {
                    if (props.get("SAM_DOMAIN_HEADER") != null) {
                        props.put("AUTH_DOMAIN_HEADER", props.get("SAM_DOMAIN_HEADER"));
                    } else {
                        props.put("AUTH_DOMAIN_HEADER", "vz.domain");
                    }
                }


                // The credential password is sent to the WSG operation under the PIN key.
                props.put("PIN", props.get("loginPassword"));
                log.debug(LOG_TAG," In Token Handler, domain..." + props.get("AUTH_DOMAIN_HEADER"));
            }
            break;

        case 2: // SSO device token
            log.debug(LOG_TAG," In Token Handler, CONNECTION_LTE ");

            try {
                getSSOToken();
                log.debug(LOG_TAG," In Token Handler, SSO Token received");
            } catch (SyncplatformServiceException e) {

                // Codes 34 and 35 (no account, or the token provider is missing or unrecognised)
                // are swallowed so the empty-token branch below falls back to credentials. Other
                // service errors propagate, and any other exception is only printed.
                if (e.getErrorCode() == 34 || e.getErrorCode() == 35) {
                    // No DM Account or SSO SDK not present!
                }
                else {
                    throw e;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (token == null || token.length() <= 0) {

                if (props != null && props.containsKey("PIN")) {
                    // Any PIN left from an earlier SSO attempt is removed before the credential
                    // retry; mode 1 sets it again only when credentials exist.
                    props.remove("PIN");
                }
                doActionBasedOnConnectionType(event, 1);
            } else {

                if (props != null) {
                    // In SSO mode the device MDN is the user name, the SSO token is the PIN, and a
                    // device SSO domain replaces any earlier domain.
                    props.put("userName", fContext.getProperty("device_mdn"));
                    props.put("PIN", token);

                    props.put("AUTH_DOMAIN_HEADER", "vzw.devices.sso.domain");

                }
                break;
            }
        }

        try {
            getTokens(event);
        } catch (SyncplatformServiceException exception){

           // Only SSO-mode failures are remapped by error code; credential-mode failures go
           // straight to the caller.
           if (connectionType== 2) {
               doActionBasedOnError(exception.getErrorCode(), event);
            }
           else {
               log.debug(LOG_TAG,"Exception Code is : %d",exception.getErrorCode());
               throw exception;
           }

        }


    }

    /**
     * Maps SSO error codes to an action. 10018, 10021 and 10023 retry SSO. 10019 deletes the
     * cached token first, then retries. 10020 and 10022 become service errors 40 and 41. Any other
     * code falls back to credential mode.
     */
    private void doActionBasedOnError(int errorCode, Event event) throws SyncplatformServiceException {

            log.debug(LOG_TAG, " In doActionBasedOnError %d", errorCode);

            switch (errorCode) {

                case 10018:
                    // wait one minute before the first retry
                    if(retry<=0) {
                        try {
                            // Blocks the handling thread for 60 seconds.
                            Thread.sleep(60 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    retrySSO(false, event);
                    break;

                case 10019:

                    retrySSO(true, event);
                    break;

                case 10020:
                    throw new SyncplatformServiceException(40);

                case 10021:
                case 10023:
                    retrySSO(false, event);
                    break;

                case 10022:
                    throw new SyncplatformServiceException(41);

                default:
                    //Fall back to SAM mode
                    doActionBasedOnConnectionType(event, 1);
                    break;

            }
        }

    private void retrySSO(boolean deleteToken, Event event) throws SyncplatformServiceException {


            // Example: the first failure finds retry 0, sets it to 1 and runs SSO again. A second
            // failure finds retry 1 and switches to mode 1, so each event makes at most two SSO
            // attempts.
            if (retry <= 0) {

                retry++;
                if (deleteToken) {
                    deleteToken();
                }
                doActionBasedOnConnectionType(event, 2);
            } else {
                doActionBasedOnConnectionType(event, 1);
            }

    }

    private void deleteToken(){
        log.debug(LOG_TAG, "Invalidating SSO Token");
        String configToken = fContext.getProperty("f1.emulate.sso_token");
        // When an emulated token is configured, nothing is deleted from the provider. A
        // SecurityException from the provider is logged and ignored.
        if(configToken == null || configToken.trim().length() == 0) {
            try{
                    fAndroidContext.getContentResolver().delete(Uri.parse("content://com.verizon.loginclient/token"), null, null);
            }catch(SecurityException se){
                log.debug(LOG_TAG, "Exception when deleting token - App not signed or in system space");
            }
        }
    }

    private void getTokens(final Event event) throws SyncplatformServiceException {
        // Runs WSG operation 1. A null result means the operation failed, and the details are then
        // read from the parent event's properties.
        Tokens retObj = (Tokens) runWsgOperationForResult(event, 1);

        if (retObj == null) {
            // On failure with a resultCode, any RETRY_AFTER_TIME is saved as the absolute
            // Retry-After that handleEventInternal checks, and the code is thrown. Without a
            // resultCode the method returns quietly and the session is not changed.
            if ((event.getParent().getProperties() != null) && event.getParent().getProperties().containsKey("resultCode")) {
                if (event.getParent().getProperties().containsKey("RETRY_AFTER_TIME")) {

                    Object obj = event.getParent().getProperties().get("RETRY_AFTER_TIME");
                    SharedPreferences prefs = fAndroidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("Retry-After", getRetryAfterTime(obj));
                    editor.commit();
                }
                log.debug(LOG_TAG," Result Code : " + event.getParent().getProperty("resultCode"));
                // resultCode must be stored as an Integer.
                throw new SyncplatformServiceException(((Integer) event.getParent().getProperty("resultCode")).intValue());

            }

            return;
        }
        log.debug(LOG_TAG," Result Properties are : wsgResult.getLobIndicator() = " + retObj.getLobIndicator());
        // A wifi login that comes back with CID auth but no lcid fails with code 46, carrying the
        // LOB indicator.
        if (event.getProperties().containsKey("vzt_wifi_login") && "CID".equalsIgnoreCase(retObj.getAuthType())
                && retObj.getLcid() == null) {
            throw new SyncplatformServiceException(46, retObj.getLobIndicator());
        }
        if (event.getProperties().containsKey("loginUsername") && event.getProperties().containsKey("loginPassword")) {
            // The submitted credentials are copied into the result so updateSessionWithTokens can
            // save them for the account.
            retObj.setLoginUsername((String) event.getProperty("loginUsername"));
            retObj.setLoginPassword((String) event.getProperty("loginPassword"));
        }
        log.debug(LOG_TAG,"Updating tokens..... token handler ");
        updateSessionWithTokens(retObj, (String) event.getProperty("accountName"), event);
        // From here on, the event's accountName is the user id returned by the server.
        event.setProperty("accountName", retObj.getUserId());

        // If the account is usable, fire the wsg update endpoints action when requested.

        if (retObj.getTokenStatus().getCode() == 4548
                || retObj.getTokenStatus().getCode() == 4546) {
            // Status 4548 or 4546 is saved to preferences and to the parent event. In that case no
            // tokenResultObj is attached and no endpoint update is sent.
            SharedPreferences prefs = fAndroidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("dvAccountStatusCode", retObj.getTokenStatus().getCode());
            editor.commit();
            event.getParent().getProperties().put("dvAccountStatusCode", retObj.getTokenStatus().getCode());

        } else {
            event.getProperties().put("tokenResultObj", retObj);

            if ((event.getProperties() != null) && event.getProperties().containsKey("ACTION_WSG_UPDATE_ENDPOINTS")) {
                // The follow-up event shares this event's property table, so it sees
                // tokenResultObj and the auth properties set above.
                final Event actionEvent = new Event("sp/action/wsg/updateEndpoints", null, event.getProperties(),
                        event.getAttachment());
                fContext.sendEvent(actionEvent);
            }
        }
        // Gives this event the parent's priority; setParent passes the parent it already has.
        event.setPriority(event.getParent().getPriority());
        event.setParent(event.getParent());
    }

    /*
    Get Retry-After  from result code

    If a date value is returned it returns the time value of the date object
    If seconds value is returned it converts them into an absolute time in milli seconds
     */

    private long getRetryAfterTime(Object obj){
        // Returns 0 when the value is null or not a number. Example: the string "120" at now T
        // gives T + 120000 ms, while a Date is returned as its own epoch time.
        long time = 0;
        if(obj instanceof Date){
            time =  ((Date)obj).getTime();
        }else{
            String delta = (String)obj;
            if(delta !=null) {
                try{
                    long currentTime = System.currentTimeMillis();
                    time = currentTime  + (Integer.parseInt(delta)*1000);
                }catch(NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
        return time;
    }


    /**
     * When the server user id is longer than one character, it replaces accountName. Each token is
     * written both to ch_prefs and to the account preferences under that name. authtype and
     * lobIndicator are removed when missing, but other keys keep their old values. All ch_prefs
     * changes are committed together.
     */
    private void updateSessionWithTokens(Tokens tokens, String accountName,Event event) {
        if(tokens !=null) {
        if (tokens.getUserId().length() > 1) {
            accountName = tokens.getUserId();
        }
        if(!event.getProperties().containsKey("newMdn"))
            sessionPrefs.putString("phoneNumber", accountName);

        SharedPreferences prefs = fAndroidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if(tokens.getNabToken() !=null) {

                editor.putString("nab_token", tokens.getNabToken());
                writeIntoAccountsPrefs("nabToken", tokens.getNabToken(), accountName);
            }
            if(tokens.getDvToken() !=null) {

                editor.putString("sl_token", tokens.getDvToken());
                writeIntoAccountsPrefs("dvToken", tokens.getDvToken(), accountName);
            }
            if(tokens.getRefreshToken() !=null) {
                editor.putString("refresh_token", tokens.getRefreshToken());
                writeIntoAccountsPrefs("refreshToken", tokens.getRefreshToken(), accountName);
            }
            if(tokens.getAuthType() !=null) {
            	log.debug(LOG_TAG," In updateSessionWithTokens " + tokens.getAuthType());
                editor.putString("authtype", tokens.getAuthType());
                writeIntoAccountsPrefs("authType", tokens.getAuthType(), accountName);
            }else {
            	log.debug(LOG_TAG," In updateSessionWithTokens going to remove key(tokens.getAuthType() as its not received ");
            	editor.remove("authtype");
            }
            if(tokens.getLcid() !=null) {
                editor.putString("lcid",tokens.getLcid());
            }
            if(tokens.getLocationUri() !=null) {
                // The old location.uri is copied to prev_location.uri before it is overwritten.
                editor.putString("prev_location.uri",prefs.getString("location.uri",null));
                editor.putString("location.uri", tokens.getLocationUri());
            }
            if(tokens.getLobIndicator() !=null) {
            	editor.putString("lobIndicator", tokens.getLobIndicator());
            	log.debug(LOG_TAG,"In updateSessionWithTokens tokens.getLobIndicator()... "+tokens.getLobIndicator());
                writeIntoAccountsPrefs("lobIndicator", tokens.getLobIndicator(), accountName);
            }else {
            	log.debug(LOG_TAG,"In updateSessionWithTokens going to remove key(tokens.getLobIndicator() as its not received ");
            	editor.remove("lobIndicator");
            }
            editor.commit();


        }
        // Credentials are stored only when both the user name and the password are present.
        if((tokens != null) && (tokens.getLoginUsername() != null) && (tokens.getLoginPassword() != null) ){
            writeIntoAccountsPrefs("loginUsername", tokens.getLoginUsername(), accountName);
            writeIntoAccountsPrefs("loginPassword", tokens.getLoginPassword(), accountName);
        }

    }


    final boolean isNetworkAvailable() {
      // True for any active network of any type, not only cellular.
      return ((ConnectivityManager) fAndroidContext.getSystemService("connectivity")).getActiveNetworkInfo() != null;

    }

    /**
     * Returns 0 with no network. With a network it returns 2 when the device_sso_client property
     * is "true", otherwise 1. Hybrid requests that start offline first wait up to 150 seconds for
     * connectivity.
     */
    private int getConnectionType(){
        int connectionType = 0;
        String ssoEnabledNature = fContext.getProperty("device_sso_client");
        boolean ssoEnabled = ssoEnabledNature.equals("true");

        boolean isLTE = isNetworkAvailable();
        if((requestFromHH ) && (!isLTE) ){
            waitForNetwork();
            isLTE = isNetworkAvailable();
        }
        if (isLTE) {
            log.debug(LOG_TAG," In Token Handler, getConnectionType() : LTE");
            connectionType = ssoEnabled ? 2 : 1;
        }else {
        	log.debug(LOG_TAG, " In Token Handler, getConnectionType() : No Network");
        }
        return connectionType;
    }


    /**
     * Wakes the thread blocked on waitObj when a connectivity change finds an active network;
     * changes that leave no network are ignored.
     */
    private static class NetworkChangeReceiver extends BroadcastReceiver{
            final TokenHandler tokenHandler;

            private NetworkChangeReceiver(TokenHandler tokenHandler) {
                this.tokenHandler = tokenHandler;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isLTE = tokenHandler.isNetworkAvailable();
                if(isLTE){
                    synchronized(tokenHandler.waitObj){
                        tokenHandler.waitObj.notify();
                    }
                }
            }
    }


    /**
     * Registers for connectivity broadcasts and blocks for up to 150 seconds or until notified.
     * The receiver is always unregistered in finally, even when the wait is interrupted.
     */
    private void waitForNetwork(){
        log.debug(LOG_TAG,"Start Waiting for Network... ");
        final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        final BroadcastReceiver networkChangeReceiver = new NetworkChangeReceiver(this);
        fAndroidContext.registerReceiver(networkChangeReceiver, intentFilter);
        try{
            synchronized(waitObj){
                waitObj.wait(150000);
            }
        }catch(InterruptedException e){
            e.printStackTrace();
        }finally{
            log.debug(LOG_TAG,"Unregister Receiver for Network Wait... ");
            fAndroidContext.unregisterReceiver(networkChangeReceiver);
        }
    }

    public void getSSOToken() throws SyncplatformServiceException{
        ProviderInfo providerInfo = null;
        String configToken = fContext.getProperty("f1.emulate.sso_token");

        String accountName = fPreferences.getString("phoneNumber", (String)null);
        String authTypeStored = readFromAccountsPrefs("authType", accountName);
        // A stored CID auth type rules out SSO, and error 37 sends the caller to credential mode.
        if(authTypeStored.equalsIgnoreCase("CID")) {
        	throw new SyncplatformServiceException(37);
        }
        // An emulated token is used as given, without the Base64 step that getToken applies.
        if(configToken != null){
            token = configToken;
        }else{
            PackageManager pckManager = fAndroidContext.getPackageManager();
            if(pckManager!= null) {

                providerInfo = pckManager.resolveContentProvider("com.verizon.loginclient", 0);
            }
            String pckName = null;
            // No resolvable provider gives 35; a provider from a package other than the two
            // accepted names gives 34.
            if(providerInfo == null || (pckName = providerInfo.packageName) == null){
                throw new SyncplatformServiceException(35);
            }else if(!(pckName.equals("com.motricity.verizon.ssodownloadable")  || pckName.equals("com.motricity.verizon.ssoengine"))){
                throw new SyncplatformServiceException(34);
            }

            // Resets the query cap for this fetch, since getToken counts calls across its own
            // recursion.
            tokenQueryCnt = 0;
            getToken();
            if(token == null){
                throw new SyncplatformServiceException(34);
            }
        }

    }

    /**
     * Each call uses one query from the cap; past maxCnt it does nothing and leaves token
     * unchanged. A found token is Base64-encoded. A null token starts an observer wait of up to
     * count × 5 s, that is 60 s normally or 150 s for hybrid requests, followed by a recursive
     * re-query.
     */
    public void getToken() throws SyncplatformServiceException{
        tokenQueryCnt++;

        if(observer != null) {
            // Removes the previous observer so repeated calls never leave more than one
            // registered.
            fAndroidContext.getContentResolver().unregisterContentObserver(observer);
        }
        int maxCnt = requestFromHH ? 4 : 2;
        if((tokenQueryCnt) <= maxCnt) {
            Uri uri = Uri.parse("content://com.verizon.loginclient/token/silent");
            Intent intent = new  Intent("com.motricity.verizon.ssoengine.Establish_Token");

            // The broadcast asks the SSO engine to establish a token before the silent query runs.
            fAndroidContext.sendBroadcast(intent);

            try{

                Cursor cursor = fAndroidContext.getContentResolver().query(uri, null,
                        null, null, null);
                if(cursor != null && cursor.moveToFirst()){
                    int tokenIndex = cursor.getColumnIndex("token");
                    token = cursor.getString(tokenIndex);
                    log.debug(LOG_TAG,"got token...");
                    if (token== null) {
                        observer = new TokenHandlerObserver(this, null);
                        log.debug(LOG_TAG,"Registering Content Observer...");
                        fAndroidContext.getContentResolver().registerContentObserver(uri, false, observer);
                        int count = requestFromHH ? 30 : 12; //HH requests wait longer for the ContentObserver callback
                        int retryCount = 1;
                        while ((retryCount <= count)) {
                            try {
                             synchronized(waitObj) {
                                     waitObj.wait(5000);
                                  } } catch (InterruptedException ie) {  ie.printStackTrace();  }
                            // The observer signal is only polled after each 5 second wait, so a
                            // change is noticed up to 5 seconds late.
                            if (tokenAvailable) {
                             getToken(); tokenAvailable = false;
                                break;
                            } else {
                                retryCount++;
                                log.debug(LOG_TAG,"ContentObserver waiting, retry Count change is :: " + retryCount);
                            }
                        }
                        log.debug(LOG_TAG,"ContentObserver waiting, tokenQueryCnt is :: " + tokenQueryCnt);
                        //Observer failed, trigger getToken anyway
                        if(requestFromHH && retryCount > count && tokenQueryCnt <= maxCnt) {
                            getToken();
                        }
                    }else{
                        // Encodes the raw token's bytes in the platform default charset with
                        // Base64.
                        token = new String(Base64.encode(token.getBytes()));
                    }

                    cursor.close();
                }else{
                    // An empty or absent cursor ends up as error 34, because the catch below turns
                    // every exception, including errors from nested calls, into 34.
                    throw new SyncplatformServiceException(35);
                }
            }catch(Exception se){
                se.printStackTrace();
                throw new SyncplatformServiceException(34);
            }

        }
    }

    /**
     * One-shot observer: on the first change it unregisters itself and sets the static
     * tokenAvailable flag that getToken polls.
     */
    private static class TokenHandlerObserver extends ContentObserver {
        final TokenHandler tokenHandler;


        public TokenHandlerObserver(TokenHandler tokenHandler, Handler handler) {
            super(null);
            this.tokenHandler = tokenHandler;
            tokenAvailable = false;
        }

        @Override
        public void onChange(boolean selfChange) {
            tokenHandler.log.debug(LOG_TAG," ContentObserver onChange() called");
            tokenHandler.fAndroidContext.getContentResolver().unregisterContentObserver(this);
            tokenAvailable = true;
        }

    }


}

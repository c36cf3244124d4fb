package com.torsavio.android.handler;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

import lombok.SneakyThrows;

public class VerificationHandler extends AbstractAMHandler {
    private static final String tag = VerificationHandler.class.getSimpleName();
    /**
     * The flag is static, so it applies to all handler instances until a reset event clears it.
     */
    private static boolean pinRequired = false;

    public VerificationHandler() {
        super("sp/action/verify/complete");
    }

    @Override
    @SneakyThrows
    protected void handleEventInternal(Event event, ServiceReference serviceref) {
        if ("sp/action/verify".equals(event.getName())) {
            // Let's get real device MDN
            String devMdn = getDeviceMdn();
            // Get the account name if it was passed with the event
            String accountName = null;
            if (event.getProperties() != null && event.getProperties().containsKey("accountName")){
                accountName = (String)event.getProperties().get("accountName");
            }
            // The account name is stored under its own account's preferences.
            if (accountName != null){
                writeIntoAccountsPrefs("accountName", accountName, accountName);
            }
            // save MDN into prefs
            if (devMdn != null){
                fPreferences.putString("phoneNumber", devMdn);
            }else if (!fPreferences.contains("phoneNumber")){
                // device MDN not defined
                if (event.getParent().getPriority() == 0){
                    throw new SyncplatformServiceException(2, "device MDN is not defined");
                }
            }
        } else if ("sp/action/reset".equals(event.getName())) {
            // Context reset - reset the MDN change flag
            pinRequired = false;
            return;
        }
        // Events carrying "updateURL" skip the MDN change check.
        Object updateUrl = event.getProperty("updateURL");
        if (updateUrl == null) {
            // check for MDN changed
            if (!pinRequired && fPreferences.getBoolean("phProvisionState",false)){
                // Real MDN and stored MDN are not equal. Devices must be PINed.
                String devMdn = getDeviceMdn();
                if (devMdn != null){
                    String prefsMdn = fPreferences.getString(
                            "phoneNumber",(String) null);
                    // A mismatch latches pinRequired, so later events fail with code 15 until
                    // reset.
                    if (prefsMdn != null && !devMdn.equals(prefsMdn)){
                        log.debug(tag, "VerificationHandler: MDN change detected. PIN required, otherwise any operation except RESET going to be failed");
                        pinRequired=true;
                    }
                }
            }
            if (pinRequired){
                // Read the device MDN again; no exception is thrown when it can't be read.
                String devMdn = getDeviceMdn();
                if (devMdn != null){
                    SyncplatformServiceException spServiceException = new SyncplatformServiceException(15, "MDN change detected, PIN required");
                    Hashtable<String, Object> spserviceExceptionProperties = new Hashtable<String, Object>();
                    spserviceExceptionProperties.put("MOBILE_DEVICE_NUMBER", devMdn);
                    spServiceException.setExceptionProperties(spserviceExceptionProperties);
                    throw spServiceException;
                }
            }
        }
    }

    /**
     * Get tablet device MDN and check its value.
     *
     * @return the MDN, or null if it is not available or not valid.
     */
    private String getDeviceMdn(){
        String devMdn = fContext.getProperty("device_mdn");
        // Accepts only values starting with "1" that are at least 10 characters long.
        if (devMdn != null && devMdn.startsWith("1") && devMdn.length() >= 10) {
            return devMdn;
        }
        return null;
    }

}

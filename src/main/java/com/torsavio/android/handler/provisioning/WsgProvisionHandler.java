/*
 * Provisions the device account against the WSG service and keeps per-account state in the account
 * preferences. handleEventInternal dispatches on the event topic. First-time provisioning branches
 * on the stored needProvision flag: it either creates a new account and polls the account summary
 * until the server clears that flag, or it updates the existing account. On success both routes go
 * on to add or modify the device endpoint. Every WSG step reports through event.getParent(), where
 * priority 0 is success; failures set the event's priority to 3 and throw the parent's resultCode
 * when one is present. applyAccountSummary copies summary fields into both the preferences and the
 * parent's properties, which the polling loop and later runs read back.
 */
package com.torsavio.android.handler.provisioning;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.handler.AbstractWsgHandler;
import com.torsavio.android.wsgModel.AccountSummary;
import com.torsavio.android.wsgModel.Endpoints;
import com.torsavio.android.wsgModel.Tokens;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

/**
 * Handler for provisioning.  This class has to process 4 action topics.
 * <p/>
 * 1. sp/action/wsgProvision: Called for first time provisioning.
 * 2. sp/action/accountSummary: Used to get account summary.
 * 3. sp/action/wsg/updateAccount: Used for updating Account.
 * 4. sp/action/wsg/updateEndpoints: Used for adding or modifying the end points.
 */
public class WsgProvisionHandler extends AbstractWsgHandler {

    private static final String logTag = WsgProvisionHandler.class.getSimpleName();

    public WsgProvisionHandler() {
        // Passes this completion topic to the base handler, whereas AccountDetailHandler passes
        // null.
        super("sp/action/wsgProvHandler/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference svRef) throws SyncplatformServiceException {
        log.debug(logTag, "The Event topic is %s", event.getName());
        if ("sp/action/wsgProvision".equals(event.getName())) {
            // Provision only when the app state is not provisioned yet
            if (!isTheAppStateProvisioned()) {
                if (isTheAppStateProvisioned()) {
                    throw new SyncplatformServiceException(1, "Invalid service state: PROVISIONED");
                } else {
                    // The account name is always taken from the stored device phone number,
                    // overriding any accountName the caller supplied. When the resulting property
                    // is null, none of the provisioning below runs.
                    event.setProperty("accountName", fPreferences.getString("phoneNumber",
                            (String) null));
                    if (null != event.getProperties() &&
                            event.getProperty("accountName") != null) {
                        String newProvision = readFromAccountsPrefs("needProvision",
                                (String) event.getProperty("accountName"));
                        // A "needProvision" value never written for this account takes the
                        // restore flow.
                        if ("true".equalsIgnoreCase(newProvision)) {
                            // New User Flow
                            log.debug(logTag, "The flag need_provision is true " +
                                    "so creating New Account--New User Flow");
                            createNewAccount(event);
                        } else {
                            // Restore Flow
                            log.debug(logTag, "The flag nee_provision is false " +
                                    "so Updating the existing account - Restore " +
                                    "Flow ");
                            // This is the restore path: update the account first; the endpoint
                            // step may already run inside updateExistingAccount.
                            updateExistingAccount(event);
                            // Update the End Points if the state is not provisioned.
                            if (!(isTheAppStateProvisioned())) {
                                // This check is repeated so endpoints are still attempted when
                                // updateExistingAccount skipped them, for instance because its
                                // update did not return priority 0.
                                addOrModifyEndpoints(event, getCloudType());
                            }
                        }
                    }
                }
            }
        } else if ("sp/action/accountSummary".equals(event.getName())) {
            //========For Cloud Account Summary Check  =======
            String nabToken = readFromAccountsPrefs("nabToken", (String) event.getProperty("accountName"));
            String dvToken = readFromAccountsPrefs("dvToken", (String) event.getProperty("accountName"));
            String refreshToken = readFromAccountsPrefs("refreshToken", (String) event.getProperty("accountName"));
            log.debug(logTag, "NabToken present: %s, Refresh Token present: %s , DV token present:" +
                    " %s", nabToken != null, refreshToken != null, dvToken != null);

            // The summary runs straight away when no newMdn is given and the three stored tokens
            // pass checkForNullandLength, or whenever dvDeactivated is present. Otherwise tokens
            // are requested first.
            if ((!event.getProperties().containsKey("newMdn")
                    && checkForNullandLength(nabToken, dvToken, refreshToken)) || event.getProperties().containsKey("dvDeactivated")) {
                applyAccountSummary(event);
            } else {
                // Request the Tokens
                Event getTokens = new Event("sp/action/getTokens", null, event.getProperties(), event.getAttachment());
                log.debug(logTag, "Action sp/action/getTokensis triggered");
                fContext.sendEvent(getTokens);
                // On success the summary runs with the account name defaulted to the device phone
                // number.
                if (isTheEventSuccessFull(getTokens)) {
                    // If the property account name is null,
                    // then assign the PhoneNumber (Device MDN).
                    if (null == event.getProperty("accountName")) {
                        event.setProperty("accountName",
                                fPreferences.getString("phoneNumber", (String) null));
                    }
                    applyAccountSummary(event);
                    //Assign  the dvAccountStatusCode to the actual event
                    if (getTokens.getParent().getProperty("dvAccountStatusCode") != null)
                        event.getParent().getProperties().put("dvAccountStatusCode",
                                getTokens.getParent().getProperty("dvAccountStatusCode"));
                } else {
                    // On this failure path resultCode is expected in the token event's parent
                    // properties; every branch below throws once those properties exist.
                    Hashtable eventProps = getTokens.getParent().getProperties();
                    if (null != eventProps) {
                        int resultCode = (Integer) eventProps.get("resultCode");
                        // Code 46 with an exception message is thrown with that message as its
                        // text. Code 46 without a message, and any other code, reach the plain
                        // throw below.
                        if (resultCode == 46) {
                            Exception ex = (Exception) (eventProps.get("exception"));
                            // If the message is not there, just throw a generic one.
                            if (null != ex && null != ex.getMessage()) {
                                String lobIndicator = ex.getMessage();
                                log.debug(logTag, "Get AccountSummary Error and the  Code is " + resultCode + " lobIndicator " + lobIndicator);
                                if (null != lobIndicator) {
                                    throw new SyncplatformServiceException(resultCode, lobIndicator);
                                }
                            }
                        }
                        log.debug(logTag, "Get AccountSummary Error and the  Code is " + resultCode);
                        throw new SyncplatformServiceException(resultCode);
                    }
                }
            }
        } else if ("sp/action/wsg/updateAccount".equals(event.getName())) {
            updateExistingAccount(event);
        } else if ("sp/action/wsg/updateEndpoints".equals(event.getName())) {
            addOrModifyEndpoints(event, getCloudType());
        }
    }

    // AccountSummary Method . -- DOES WORK IN SYNCHRONOUS MANNER.

    private void applyAccountSummary(Event event) throws SyncplatformServiceException {
        // Runs summary operation 2 synchronously and reads its result from the parent's
        // "results_0" property, not from the return value. The account name falls back to the
        // context's phoneNumber property when the event has none.
        String accountName = (null != event.getProperties()
                && event.getProperties().containsKey("accountName")) ?
                (String) event.getProperty("accountName") :
                fContext.getProperty("phoneNumber");
        event.setProperty("accountName", accountName);

        runWsgOperationForResult(event, 2);
        String loginUserName = null;
        // Priority 0 on the parent means operation 2 succeeded; any other value takes the failure
        // branch at the end.
        if (event.getParent().getPriority() == 0) {
            // Got success response
            AccountSummary accountSummary = (AccountSummary) event.getParent().getProperty("results_0");
            if (null != accountSummary) {
                loginUserName = (String) event.getProperty("loginUsername");
                if (loginUserName == null) {
                    loginUserName = (String) event.getProperty("accountName");
                }
                String accountType = readFromAccountsPrefs("authType", accountName);
                String deviceMDN = fPreferences.getString("phoneNumber", (String) null);

                // For non-CID accounts an 11-character device MDN or login name loses its first
                // character, so an 11-character value compares as its last 10 characters.
                if (!accountType.equalsIgnoreCase("CID")
                        && deviceMDN.length() == 11) {
                    deviceMDN = deviceMDN.substring(1);
                }
                if (!accountType.equalsIgnoreCase("CID")
                        && loginUserName.length() == 11) {
                    loginUserName = loginUserName.substring(1);
                }

                log.debug(logTag, "updateSessionWithWsgResult accType " + accountType);
                // When a non-CID login name differs from the device MDN, the creation date stored
                // under "userName" for the device's number is compared with the summary's creation
                // date.
                if (!accountType.equalsIgnoreCase("CID") &&
                        ((loginUserName != null && !loginUserName.equals(deviceMDN)))) {
                    String preferenceDate = readFromAccountsPrefs("userName",
                            fPreferences.getString("phoneNumber", (String) null));
                    String accountSummaryDate = accountSummary.getCreateDate();
                    // A missing summary date or a differing stored date raises code 15. A missing
                    // stored date with a present summary date is treated as an MDN change instead.
                    if (null == accountSummaryDate || (preferenceDate != null && !preferenceDate.equals(accountSummaryDate))) {
                        /**
                         * DEVICE MDN CHANGED
                         */
                        throw new SyncplatformServiceException(15, "Device MDN is Changed");
                    } else {
                        // Matching creation dates mean the same account now uses a different
                        // device MDN, and the change is applied locally.
                        event.getParent().getProperties().put("serverProcessMDNChange",
                                Boolean.valueOf(true));
                        String newMDN = fContext.getProperty("device_mdn");
                        String oldMDN = fPreferences.getString("phoneNumber", (String) null);
                        // Update the settings MDN first.
                        Hashtable settingsMDNprops = new Hashtable();
                        settingsMDNprops.put("accountName", oldMDN);
                        // The phoneNumber preference is switched to the new MDN, and the old MDN
                        // is recorded as a key pointing to the new one. The settings event still
                        // carries the old MDN as its accountName.
                        fPreferences.putString("phoneNumber", newMDN);
                        fPreferences.putString(oldMDN, newMDN);
                        Event sMDNevent = new Event("sp/action/updateSettingsMDN", null, settingsMDNprops, event.getAttachment());
                        fContext.sendEvent(sMDNevent);

                        // Store the session
                        Event storeEvent = new Event("sp/action/sessionManagement/store", null, null, event.getAttachment());
                        fContext.sendEvent(storeEvent);
                        // Save the tokens to the preferences
                        if (event.getProperties().containsKey("tokenResultObj")) {
                            Tokens tokens = (Tokens) event.getProperty("tokenResultObj");
                            String accountNameUsed = (String) event.getProperty("accountName");
                            if (null != tokens) {
                                // The token user id replaces the account name only when it is
                                // longer than one character. The phoneNumber preference is then
                                // overwritten again with the chosen name.
                                if (tokens.getUserId().length() > 1) {
                                    accountNameUsed = tokens.getUserId();
                                }
                                fPreferences.putString("phoneNumber", accountNameUsed);
                                updateSessionPreferencesWithTokens(tokens, accountNameUsed);
                            }
                        }
                    }
                }
                if (accountSummary.getCreateDate() != null) {
                    // The creation date is stored under "userName"; that stored value is what the
                    // MDN-change comparison above reads on later runs.
                    writeIntoAccountsPrefs("userName", accountSummary.getCreateDate(), accountName);
                }
                if (accountSummary.getExpiryDate() != null) {
                    writeIntoAccountsPrefs("lcid", accountSummary.getExpiryDate(), accountName);
                }
                if (accountSummary.getOwnerName() != null) {
                    // The owner name is stored as needProvision in both the preferences and the
                    // parent. This is the flag that wsgProvision reads and that createNewAccount
                    // polls on.
                    writeIntoAccountsPrefs("needProvision", accountSummary.getOwnerName(), accountName);
                    event.getParent().getProperties().put("needProvision",
                            accountSummary.getOwnerName());
                }
                // allow_feature_change is written only when the account is inactive, always as
                // "false". An active account leaves any earlier stored value untouched.
                if (!(accountSummary.isActive())) {
                    writeIntoAccountsPrefs("allow_feature_change",
                            String.valueOf(accountSummary.isActive()), accountName);
                    event.getParent().getProperties().put("allow_feature_change",
                            accountSummary.isActive());
                }
                if (accountSummary.getDescription() != null) {
                    writeIntoAccountsPrefs("deactivateCloudType", accountSummary.getDescription(), accountName);
                    event.getParent().getProperties().put("deactivateCloudType",
                            accountSummary.getDescription());
                }
                // The values from here on go only into the parent's properties and are not
                // persisted.
                if (accountSummary.getPayload() != null) {
                    event.getParent().getProperties().put("available_feature_codes",
                            accountSummary.getPayload());
                }
                if (accountSummary.getLastLogin() != null) {
                    event.getParent().getProperties().put("existing_feature_code",
                            accountSummary.getLastLogin());
                }
                if (accountSummary.getUpdateDate() != null) {
                    event.getParent().getProperties().put("email",
                            accountSummary.getUpdateDate());
                }
                if (null != accountSummary.getSummaryText()) {
                    event.getParent().getProperties().put("daystoreactivatedv",
                            accountSummary.getSummaryText());
                }
                if (null != accountSummary.getEvents()) {
                    event.getParent().getProperties().put("user_events",
                            accountSummary.getEvents());
                }
            }
            // "results_0" is removed after every successful run, including when the summary was
            // null, so the raw result is not left in the parent's properties.
            event.getParent().getProperties().remove("results_0");
        } else {
            // On failure, a resultCode present on the parent is thrown. Without one the method
            // returns after only lowering the event's priority to 3.
            event.setPriority(3);
            if (event.getParent().getProperties() != null && event.getParent().getProperty("resultCode") != null) {
                int resultCode = (Integer) (event.getParent().getProperty("resultCode"));
                throw new SyncplatformServiceException(resultCode);
            }
        }
    }

    private void createNewAccount(Event event) throws SyncplatformServiceException {
        prepareAccountParams(event);
        // Runs create operation 3 with the account parameters built just before.
        runWsgOperationForResult(event, 3);

        boolean isDuplicateAccountError = false;
        // A failed create whose resultCode is 430 is not treated as an error; it continues into
        // the same polling path as a success.
        if (event.getParent().getPriority() == 3 && event.getParent().getProperties() != null &&
                event.getParent().getProperty("resultCode") != null) {
            int resultCode = (Integer) (event.getParent().getProperty("resultCode"));
            if (resultCode == 430) {
                isDuplicateAccountError = true;
            }
        }

        // If the create neither succeeded nor returned 430, the method returns without polling,
        // adding endpoints or throwing.
        if (event.getParent().getPriority() == 0 || isDuplicateAccountError) {
            // Callback properties will be available in event.getParent().getProperties()

            // Poll the account summary while need provision is still 'true'
            int numTries = 3;
            int tries = 1;
            do {
                try {
                    // The waits grow with each try: 30 s, 60 s, then 90 s before the first, second
                    // and third summary, up to 180 s in total. The loop stops early once
                    // needProvision is no longer "true".
                    Thread.sleep(30000 * tries); // sleep increments in proportion to the tries
                } catch (Exception e) {
                    e.printStackTrace();
                }
                applyAccountSummary(event);
                tries++;
            } while (tries <= numTries && (null != event.getParent().getProperties()) &&
                    (event.getParent().getProperties().containsKey("needProvision"))
                    && ((String) event.getParent().getProperties().get("needProvision"))
                    .equalsIgnoreCase("true"));

            // If after account summary we get "need_provision = false", we add the end points
            if ("false".equalsIgnoreCase((String) event.getParent().getProperties().get(
                    "needProvision"))) {
                addOrModifyEndpoints(event, getCloudType());
            } else {
                // This branch covers needProvision still "true" after three summaries, and
                // needProvision absent altogether; both end in code 38.
                event.setPriority(3);
                throw new SyncplatformServiceException(38, "No response, please try later.");
            }
        }
    }

    private void updateExistingAccount(Event event) throws SyncplatformServiceException {
        // Restore flow.
        // call Account update
        prepareAccountParams(event);
        // Runs update operation 4. Endpoints are handled here only when the update succeeded and
        // the app is still not provisioned.
        runWsgOperationForResult(event, 4);

        if (event.getParent().getPriority() == 0 && !(isTheAppStateProvisioned())) {
            // ADD Endpoint Operation
            addOrModifyEndpoints(event, getCloudType());
        }
    }

    private void prepareAccountParams(Event event) {
        // The fallback account name comes from the context's phoneNumber property, not from the
        // preferences.
        String AccountName = (null != event.getProperties() &&
                		event.getProperties().containsKey("accountName")) ?
                				(String) event.getProperty("accountName") :
                					fContext.getProperty("phoneNumber");

        event.setProperty("accountName", AccountName);
        // modify_hashtable carries only email and featureCode when the event has them. It is set
        // on every call, empty when neither is present.
        Hashtable modifyHashTable = new Hashtable();
        if (event.getProperties() != null && event.getProperties().containsKey("email")) {
            modifyHashTable.put("email", event.getProperty("email"));
        }

        // Updates the feature code to wsg.
        if (event.getProperties() != null && event.getProperties().containsKey("featureCode")) {
            modifyHashTable.put("featureCode",
                    event.getProperty("featureCode"));
        }

        event.setProperty("modify_hashtable", modifyHashTable);
    }

    private void addOrModifyEndpoints(Event event, String cloudType) throws SyncplatformServiceException {
        String deviceId = fPreferences.getString("device_id", "");
        log.debug(logTag, "Either Adding or Modifying End Points and for Device ID is %s ", deviceId);
        if (event.getProperties() != null) {
            // Check if endpoint for the device.  If yes then update otherwise add a new endpoint.
            Endpoints endpointResult = (Endpoints) runWsgOperationForResult(event, 5);

            if (isTheSubEventSuccessFull(event)) {
                // A successful lookup with a null result does nothing further.
                if (null != endpointResult) {
                    // The device id gets a "cloud-28-" prefix on tablets and "cloud-24-"
                    // otherwise, once, and is persisted, so a phone id "abc" becomes
                    // "cloud-24-abc" on later calls too. An empty id is left as "" and not saved.
                    if (null != deviceId && deviceId.length() > 0) {
                        if (isDeviceTabletType()) {
                            if (deviceId.startsWith("cloud-28-") == false) {
                                deviceId = "cloud-28-" + deviceId;
                            }

                        } else {
                            if (deviceId.startsWith("cloud-24-") == false) {
                                deviceId = "cloud-24-" + deviceId;
                            }
                        }
                        fPreferences.putString("device_id", deviceId);
                    }

                    // Modify is chosen only when the primary endpoint for this cloud type already
                    // equals the prefixed device id; an empty map, a missing key or a different id
                    // all lead to add.
                    if (endpointResult.getPrimaryEndpoints() != null && !(endpointResult.getPrimaryEndpoints().isEmpty()) &&
                            endpointResult.getPrimaryEndpoints().containsKey(cloudType) &&
                            endpointResult.getPrimaryEndpoints().get(cloudType).equals(deviceId)) {
                        runEndpointAction(event, "sp/action/wsg/modifyEndpoints");
                    } else {
                        runEndpointAction(event, "sp/action/wsg/addEndpoints");
                    }
                }
            } else {
                // A failed lookup with resultCode 404 adds a new endpoint. Any other failure sets
                // priority 3 and throws resultCode if present, otherwise returns quietly.
                boolean endpointNotExists = event.getParent().getProperties() != null && event.getParent().getProperties().containsKey("resultCode") &&
                        (Integer) event.getParent().getProperty("resultCode") == 404;
                if (endpointNotExists) {
                    runEndpointAction(event, "sp/action/wsg/addEndpoints");
                } else {
                    event.setPriority(3);
                    if (event.getParent().getProperties() != null && event.getParent().getProperty("resultCode") != null) {
                        throw new SyncplatformServiceException((Integer) event.getParent().getProperty("resultCode"));
                    }
                }
            }
        }
    }

    /**
     * Sends the add or modify action built from this event's properties and attachment, and copies
     * the action's parent result onto this event in both outcomes.
     */
    private void runEndpointAction(Event event, String endpointTopic) throws SyncplatformServiceException {
        Event actionEvent = new Event(endpointTopic, null, event.getProperties(), event.getAttachment());
        fContext.sendEvent(actionEvent);
        if (actionEvent.getParent().getPriority() == 0) {
            // The action's result replaces a failed lookup before it (no endpoint yet: 404).
            event.setParent(actionEvent.getParent());
            // On success the device software version, a true provision state and data classes
            // value 1 are written before the session store event is sent.
            String currentDeviceversion = fContext.getProperty("device_software_version");
            fPreferences.putString("ProvisionHandler/version", currentDeviceversion);
            fPreferences.putBoolean("phProvisionState", true);
            fPreferences.putInt("smSupportedDataClasses", 1);
            Event storeEvent = new Event("sp/action/sessionManagement/store", null, null, event.getAttachment());
            fContext.sendEvent(storeEvent);
        } else {
            // On failure the method throws the action's resultCode when present, otherwise returns
            // with priority 3.
            event.setPriority(3);
            event.setParent(actionEvent.getParent());
            if (event.getParent().getProperties() != null && event.getParent().getProperty("resultCode") != null) {
                int resultCode = (Integer) (event.getParent().getProperty("resultCode"));
                throw new SyncplatformServiceException(resultCode);
            }
        }
    }

    private String getCloudType() {
        String cloudType;

        // The returned name is the key looked up in the endpoint lookup's primary endpoints map.
        if (isDeviceTabletType()) {
            cloudType = "cloud.tablet";
        } else {
            cloudType = "cloud";
        }

        return cloudType;
    }
}

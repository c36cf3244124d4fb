/*
 * Gathers the contacts sync calls behind one interface. It covers service binding and provisioning
 * checks, status queries on running or past operations, and a long set of remote calls that each
 * take a map of named parameters and return an OperationResult or throw NabException. Some calls
 * also take an IOperationObserver or ISyncProgressListener, so a caller can receive completion or
 * progress reports besides the returned result. How a caller's map keys are read is left to the
 * implementation.
 */
package com.bridato.syncdrive.android.model.nab;

import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

import java.util.Map;

/**
 * The contacts sync operations that SyncManagerService offers to in-process clients. Each remote
 * operation blocks until the sync engine reports its result; failures come back as NabException.
 */
public interface SyncManager {

    String[] getMostRecentSyncOpStatus(boolean opid, String dataclassID);

    /**
     * Pairs with setOperationObserver, which takes the same opID form, so a caller can check an
     * operation and then attach to it.
     */
    boolean isSyncOpInProgress(String opID);

    void setOperationObserver(IOperationObserver observer, String opID);

    /**
     * Takes no operation id, so the implementation has to pick which running operation to cancel.
     */
    void cancelOngoingSyncOp() throws NabException;

    /**
     * The only call that takes both a progress listener and an operation observer, so a sync can
     * be followed while it runs as well as at its end.
     */
    OperationResult initiateSyncNow(Map<String, Object> configurationMap, ISyncProgressListener listener, IOperationObserver mObserver) throws NabException;

    OperationResult initiateApplyRollback(Map<String, Object> configurationMap) throws NabException;

    OperationResult initiatePrepareRollback(Map<String, Object> configurationMap) throws NabException;

    OperationResult doUpdatesCheck(Map<String, Object> configurationMap, IOperationObserver mObserver) throws NabException;

    /**
     * The boolean result lets a caller learn whether binding was started; unbindSyncService
     * returns nothing, so its outcome cannot be checked here.
     */
    boolean bindSyncService();

    void unbindSyncService();

    void applySettings(Map<String, Object> configurationMap, IOperationObserver mObserver) throws NabException;

    void resetApp(Map<String, Object> configurationMap, IOperationObserver mObserver) throws NabException;

    boolean isSyncServiceProvisioned();

    void initNabSyncManager();

    /**
     * Besides the map, this call alone takes an IAuthInterface and a SyncServiceOperationType, so
     * one method can serve more than one token flow.
     */
    OperationResult getAppTokens(Map<String, Object> configurationMap, IAuthInterface iAuth, SyncServiceOperationType operationType) throws NabException;

    OperationResult getCloudContacts(Map<String, Object> configurationMap) throws NabException;

    OperationResult setBuddyPreference(Map<String, Object> configurationMap) throws NabException;

    OperationResult getBuddyPreference(Map<String, Object> configurationMap) throws NabException;

    OperationResult modifyProfileContact(Map<String, Object> configurationMap) throws NabException;

    OperationResult getProfileContact(Map<String, Object> configurationMap) throws NabException;

    OperationResult modifyBuddiesStatus(Map<String, Object> configurationMap) throws NabException;

    OperationResult getBuddies(Map<String, Object> configurationMap) throws NabException;

    /**
     * Unlike the remote calls around it, this takes a single flag instead of a configuration map
     * and answers with a boolean, not an OperationResult.
     */
    boolean checkForUpgrade(boolean sendActionToBrowser) throws NabException;

    OperationResult doGroupsAdd(Map<String, Object> configurationMap) throws NabException;

    OperationResult doGroupsAddContact(Map<String, Object> configurationMap) throws NabException;

    OperationResult doGroupsDeleteContact(Map<String, Object> configurationMap) throws NabException;

    OperationResult doGroupsDelete(Map<String, Object> configurationMap) throws NabException;

    OperationResult doModifyCloudContact(Map<String, Object> configurationMap) throws NabException;

    OperationResult doGetGroups(Map<String, Object> configurationMap) throws NabException;

    OperationResult doDownloadShareContacts(Map<String, Object> configurationMap) throws NabException;

    OperationResult doGetAccountInfo(Map<String, Object> configurationMap) throws NabException;

    OperationResult doLinkAccounts(Map<String, Object> configurationMap) throws NabException;

    OperationResult doGetAccountProperties(Map<String, Object> configurationMap) throws NabException;

    OperationResult createAccount(Map<String, Object> configurationMap, IOperationObserver mObserver) throws NabException;

    OperationResult deDupe(Map<String, Object> configurationMap) throws NabException;

    /**
     * The map parameter here and in the next two calls has a different name from configurationMap,
     * but it plays the same role of carrying the call's named parameters.
     */
    OperationResult getAccountSummary(Map<String, Object> accountSummary, IOperationObserver mObserver) throws NabException;

    OperationResult updateAccount(Map<String, Object> updateAccountCall, IOperationObserver mObserver) throws NabException;

    OperationResult doGetLastSyncStatus(Map<String, Object> getTokens, IOperationObserver iOperationObserver) throws NabException;

    OperationResult sendTOSAcceptanceUserEvent(Map<String, Object> configurationMap) throws NabException;

    OperationResult doGetUserEvent(Map<String, Object> configurationMap) throws NabException;

    OperationResult doGetSharedContact(Map<String, Object> configurationMap) throws NabException;

    OperationResult checkDeviceEligibility(Map<String, Object> map) throws NabException;

    OperationResult registerDeviceForGcm(Map<String, Object> map) throws NabException;

    /**
     * Takes no operation id, unlike isSyncOpInProgress, so it answers for whatever work the
     * implementation tracks as a whole.
     */
    boolean isTaskOngoing();
}

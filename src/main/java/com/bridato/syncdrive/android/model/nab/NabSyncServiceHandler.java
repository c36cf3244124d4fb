/*
 * makeServiceCall queues the call and returns at once; runServiceCall later gets the SyncManager
 * through the client helper and dispatches on the action code in perform. Each outcome is posted
 * to the main looper: extras on success, or a NabException on a null result or a thrown exception.
 * Because the executor is static, calls from every instance share one queue and run in submission
 * order. checkForOnGoingTasks and unBindService work on the same shared SyncManager reference.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsavio.android.sync.rpc.OperationResult;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a NAB operation, named by its NabActions code, on the SyncManager service and hands the
 * outcome to the result handler. Calls run one after the other on a worker thread shared by all
 * handlers, because the service tracks a single current operation; the result handler is called
 * on the main thread, as the screens that handle it touch their views.
 */
public class NabSyncServiceHandler {

    private static final String TAG = "NabSyncServiceHandler";

    /** Reported when an operation ends without a result because the service asked for a login. */
    static final int CREDENTIALS_REQUIRED = 37;

    /** Reported when an operation ends without a result for any other reason. */
    static final int NO_RESULT = 11;

    /**
     * Static, so every instance feeds one thread. This class never shuts it down.
     */
    private static final ExecutorService SERVICE_CALLS = Executors.newSingleThreadExecutor();

    private final Log log;

    /**
     * Each outcome is posted through this handler, whichever thread produced it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final NabResultHandler resultHandler;

    private final SyncManagerClientHelper clientHelper;

    NabSyncServiceHandler(Context context, Log log, NabResultHandler resultHandler) {
        this.log = log;
        this.resultHandler = resultHandler;
        // Keeps the application context rather than the one passed in, so the helper holds no
        // reference to a screen.
        this.clientHelper = new SyncManagerClientHelper(context.getApplicationContext());
    }

    /**
     * Queues the operation; params may be null, which the service reads as "use the stored
     * values" for some operations.
     */
    public void makeServiceCall(final int nabAction, final Map<String, Object> params) {
        log.debug(TAG, "makeServiceCall(%d)", nabAction);
        // Returns before the call runs; the outcome arrives later through resultHandler.
        SERVICE_CALLS.execute(new Runnable() {
            @Override
            public void run() {
                runServiceCall(nabAction, params);
            }
        });
    }

    final void runServiceCall(final int nabAction, Map<String, Object> params) {
        try {
            SyncManager syncManager = clientHelper.getSyncManager();
            OperationResult result = perform(syncManager, nabAction, params);
            if (result == null) {
                // A null result means different things by action: for GET_APP_TOKENS it becomes
                // CREDENTIALS_REQUIRED (37), and for any other action NO_RESULT (11).
                int errorCode = nabAction == NabActions.GET_APP_TOKENS ? CREDENTIALS_REQUIRED : NO_RESULT;
                log.debug(TAG, "action %d ended without a result, reporting %d", nabAction, errorCode);
                fail(new NabException(errorCode));
                return;
            }
            // Missing extras are replaced with an empty map, which keeps the success callback's
            // map non-null.
            final Map<String, Object> data = result.getExtras() != null ? result.getExtras() : new HashMap<String, Object>();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    resultHandler.onNabCallSuccess(nabAction, data);
                }
            });
        } catch (NabException e) {
            log.debug(TAG, "action %d failed with %d", nabAction, e.getErrorCode());
            fail(e);
        } catch (RuntimeException e) {
            log.errorWithThrowable(TAG, "action %d failed", e, nabAction);
            fail(new NabException(e));
        }
    }

    private void fail(final NabException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                resultHandler.onNabCallFail(e);
            }
        });
    }

    /**
     * Operations that give no result of their own (initial setup, reset, settings) report an
     * empty one.
     */
    private static OperationResult perform(SyncManager syncManager, int nabAction, Map<String, Object> params)
            throws NabException {
        // Most actions pass params through with null for the extra arguments; GET_APP_TOKENS also
        // gives the GET_TOKENS operation type.
        switch (nabAction) {
        case NabActions.INITIAL_SETUP:
            syncManager.initNabSyncManager();
            // The empty result lets runServiceCall report success with an empty map.
            return new OperationResult();
        case NabActions.CHECK_UPDATE:
            return syncManager.doUpdatesCheck(params, null);
        case NabActions.GET_ACCOUNT_SUMMARY:
            return syncManager.getAccountSummary(params, null);
        case NabActions.CREATE_ACCOUNT:
            return syncManager.createAccount(params, null);
        case NabActions.UPDATEACCOUNT:
            return syncManager.updateAccount(params, null);
        case NabActions.GET_APP_TOKENS:
            return syncManager.getAppTokens(params, null, SyncServiceOperationType.GET_TOKENS);
        case NabActions.SYNCHRONIZE:
            return syncManager.initiateSyncNow(params, null, null);
        case NabActions.GET_LAST_SYNC_TIME:
            return syncManager.doGetLastSyncStatus(params, null);
        case NabActions.RESET_APP:
            syncManager.resetApp(params, null);
            return new OperationResult();
        case NabActions.NOTIFY_DEVICE_GCM:
            return syncManager.registerDeviceForGcm(params);
        case NabActions.GET_CLOUD_CONTACTS:
            return syncManager.getCloudContacts(params);
        case NabActions.BUDDY_SET_PREFERENCE:
            return syncManager.setBuddyPreference(params);
        case NabActions.BUDDY_GET_PREFERENCE:
            return syncManager.getBuddyPreference(params);
        case NabActions.SET_PROFILE_CONTACT:
            return syncManager.modifyProfileContact(params);
        case NabActions.GET_PROFILE_CONTACT:
            return syncManager.getProfileContact(params);
        case NabActions.MODIFY_BUDDY_STATUS:
            return syncManager.modifyBuddiesStatus(params);
        case NabActions.ADD_GROUPS:
            return syncManager.doGroupsAdd(params);
        case NabActions.ADD_GROUP_CONTACT:
            return syncManager.doGroupsAddContact(params);
        case NabActions.DELETE_GROUP_CONTACT:
            return syncManager.doGroupsDeleteContact(params);
        case NabActions.DELETE_GROUPS:
            return syncManager.doGroupsDelete(params);
        case NabActions.MODIFY_CLOUD_CONTACT:
            return syncManager.doModifyCloudContact(params);
        case NabActions.GET_GROUPS:
            return syncManager.doGetGroups(params);
        case NabActions.DOWNLOAD_SHARED_CONTACTS:
            return syncManager.doDownloadShareContacts(params);
        case NabActions.GET_SHARED_CONTACT_OR_GROUP:
            return syncManager.doGetSharedContact(params);
        case NabActions.USER_EVENT_TOS_UPDATE:
            return syncManager.sendTOSAcceptanceUserEvent(params);
        case NabActions.DEVICE_ELIGIBILITY_CHECK:
            return syncManager.checkDeviceEligibility(params);
        case NabActions.GET_USER_EVENTS:
            return syncManager.doGetUserEvent(params);
        case NabActions.GET_ACCOUNT_INFO:
            return syncManager.doGetAccountInfo(params);
        case NabActions.LINK_ACCOUNTS:
            return syncManager.doLinkAccounts(params);
        case NabActions.GET_ACCOUNT_PROPERTIES:
            return syncManager.doGetAccountProperties(params);
        default:
            // An unknown code gets a NabException with NO_RESULT, which is reported through
            // onNabCallFail like any other failure.
            throw new NabException("Unsupported NAB action " + nabAction, NO_RESULT);
        }
    }

    /**
     * True while the service runs an operation. Does not wait for the service: an unbound service
     * has nothing running.
     */
    public boolean checkForOnGoingTasks() {
        SyncManager syncManager = SyncManagerClientHelper.SyncMgrRef.getReference();
        // Reads the shared static reference instead of going through clientHelper. It is false
        // when the mark is unset, when no SyncManager is held, or when that manager reports no
        // task.
        return SyncManagerClientHelper.SyncMgrRef.isMarked() && syncManager != null && syncManager.isTaskOngoing();
    }

    /**
     * Stops the SyncManager service and the sync engine it is bound to.
     */
    public void unBindService() {
        // Acts through this instance's helper. Because the executor is shared, calls already
        // queued from any instance still run afterwards.
        clientHelper.unbindSyncManager();
    }
}

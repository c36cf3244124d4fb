package com.bridato.syncdrive.android.model.nab;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsavio.android.sync.rpc.OperationResult;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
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

    private static final ExecutorService SERVICE_CALLS = Executors.newSingleThreadExecutor();

    private final Log log;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final NabResultHandler resultHandler;

    private final SyncManagerClientHelper clientHelper;

    NabSyncServiceHandler(Context context, Log log, NabResultHandler resultHandler) {
        this.log = log;
        this.resultHandler = resultHandler;
        this.clientHelper = new SyncManagerClientHelper(context.getApplicationContext());
    }

    /**
     * Queues the operation; params may be null, which the service reads as "use the stored
     * values" for some operations.
     */
    public void makeServiceCall(final int nabAction, final Map<String, Object> params) {
        log.debug(TAG, "makeServiceCall(%d)", nabAction);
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
                int errorCode = nabAction == 7 ? CREDENTIALS_REQUIRED : NO_RESULT;
                log.debug(TAG, "action %d ended without a result, reporting %d", nabAction, errorCode);
                fail(new NabException(errorCode));
                return;
            }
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
        switch (nabAction) {
        case 1:
            syncManager.initNabSyncManager();
            return new OperationResult();
        case 2:
            return syncManager.doUpdatesCheck(params, null);
        case 3:
            return syncManager.getAccountSummary(params, null);
        case 4:
            return syncManager.createAccount(params, null);
        case 5:
            return syncManager.updateAccount(params, null);
        case 7:
            return syncManager.getAppTokens(params, null, SyncServiceOperationType.GET_TOKENS);
        case 9:
            return syncManager.initiateSyncNow(params, null, null);
        case 14:
            return syncManager.doGetLastSyncStatus(params, null);
        case 15:
            syncManager.resetApp(params, null);
            return new OperationResult();
        case 16:
            return syncManager.registerDeviceForGcm(params);
        case 21:
            return syncManager.getCloudContacts(params);
        case 22:
            return syncManager.setBuddyPreference(params);
        case 23:
            return syncManager.getBuddyPreference(params);
        case 24:
            return syncManager.modifyProfileContact(params);
        case 25:
            return syncManager.getProfileContact(params);
        case 26:
            return syncManager.modifyBuddiesStatus(params);
        case 30:
            return syncManager.doGroupsAdd(params);
        case 31:
            return syncManager.doGroupsAddContact(params);
        case 32:
            return syncManager.doGroupsDeleteContact(params);
        case 33:
            return syncManager.doGroupsDelete(params);
        case 34:
            return syncManager.doModifyCloudContact(params);
        case 35:
            return syncManager.doGetGroups(params);
        case 36:
            return syncManager.doDownloadShareContacts(params);
        case 37:
            return syncManager.doGetSharedContact(params);
        case 38:
            return syncManager.sendTOSAcceptanceUserEvent(params);
        case 39:
            return syncManager.checkDeviceEligibility(params);
        case 40:
            return syncManager.doGetUserEvent(params);
        case 41:
            return syncManager.doGetAccountInfo(params);
        case 42:
            return syncManager.doLinkAccounts(params);
        case 43:
            return syncManager.doGetAccountProperties(params);
        default:
            throw new NabException("Unsupported NAB action " + nabAction, NO_RESULT);
        }
    }

    /**
     * True while the service runs an operation. Does not wait for the service: an unbound service
     * has nothing running.
     */
    public boolean checkForOnGoingTasks() {
        SyncManager syncManager = SyncManagerClientHelper.SyncMgrRef.getReference();
        return SyncManagerClientHelper.SyncMgrRef.isMarked() && syncManager != null && syncManager.isTaskOngoing();
    }

    /**
     * Stops the SyncManager service and the sync engine it is bound to.
     */
    public void unBindService() {
        clientHelper.unbindSyncManager();
    }
}

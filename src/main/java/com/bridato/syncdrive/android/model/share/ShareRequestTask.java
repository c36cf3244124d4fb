/*
 * Runs one ShareRequestParams through ShareManager as an asynchronous task and reports to a
 * ShareResultHandler. onPreExecute signals the start, and doInBackground dispatches on the request
 * type and builds a ShareRequestResult. onPostExecute forwards that result to onResult only if it
 * succeeded. A ModelException is reported through onError from inside the background step, and the
 * task then ends with no onResult call.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.share.ShareRequestParams.RequestType;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.SelectionHandler;

public class ShareRequestTask extends AsyncTask<ShareRequestParams, Object, Object> implements Constants {
    private final ShareResultHandler resultHandler;

    private final ShareManager shareManager;

    private final SelectionHandler selectionHandler;

    public ShareRequestTask(Log log, SelectionHandler selectionHandler, ShareManager shareManager,
            ShareResultHandler resultHandler) {
        super(log);
        this.selectionHandler = selectionHandler;
        this.shareManager = shareManager;
        this.resultHandler = resultHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The start callback runs from onPreExecute, before the request is dispatched.
        resultHandler.onRequestStarted();
    }

    @Override
    protected Object doInBackground(ShareRequestParams[] data) {
        return executeRequest(data);
    }

    @Override
    protected void onPostExecute(Object data) {
        // The cast holds because doInBackground always returns the ShareRequestResult built by
        // executeRequest.
        handleResult((ShareRequestResult) data);
    }

    /**
     * Only the first params element is used. With none, or a null first element, the result has
     * null params and success false, and no callback beyond the start fires. Types without a
     * branch here also leave success false.
     */
    private ShareRequestResult executeRequest(ShareRequestParams... params) {
        ShareRequestResult result = new ShareRequestResult();
        ShareRequestParams reqParams = null;
        if (params != null && params.length > 0) {
            reqParams = params[0];
            result.params = reqParams;
        }
        if (reqParams != null) {
            try {
                if (reqParams.requestType == RequestType.CREATE_SHARE) {
                    if (reqParams.useSelection) {
                        // Writes the selection back into the caller's params object, so
                        // result.params later shows the resources actually sent.
                        reqParams.resources = selectionHandler.getSelection();
                    }
                    result.success = shareManager.createShare(reqParams.name,
                            reqParams.members, reqParams.resources);
                } else if (reqParams.requestType == RequestType.DELETE_SHARE) {
                    result.success = shareManager.deleteShare(reqParams.shareId);
                } else if (reqParams.requestType == RequestType.LEAVE_SHARE){
                    result.success = shareManager.leaveShare(reqParams.shareId);
                } else if (reqParams.requestType == RequestType.ADD_RESOURCES) {
                    if (reqParams.useSelection) {
                        reqParams.resources = selectionHandler.getSelection();
                    }
                    result.success = shareManager.addResourcesToShare(reqParams.shareId,
                            reqParams.resources);
                } else if (reqParams.requestType == RequestType.REMOVE_RESOURCES) {
                    result.success = shareManager.removeResourcesFromShare(reqParams.shareId, reqParams.resourceUids);
                } else if (reqParams.requestType == RequestType.GET_SHARE) {
                    // For GET_SHARE and CREATE_PUBLIC_SHARE, success means a non-null share came
                    // back; the other branches take ShareManager's boolean.
                    result.share = shareManager.getShare(reqParams.shareId);
                    if (result.share != null) {
                        result.success = true;
                    }
                } else if (reqParams.requestType == RequestType.ADD_MEMBERS) {
                    result.success = shareManager.addMembersToShare(reqParams.shareId, reqParams.members);
                } else if (reqParams.requestType == RequestType.VIEW_SHARE) {
                    result.success = shareManager.setShareViewed(reqParams.shareId, reqParams.viewFlag);
                } else if (reqParams.requestType == RequestType.REMOVE_MEMBERS) {
                    result.success = shareManager.removeMembersFromShare(reqParams.shareId, reqParams.memberIds);
                } else if (reqParams.requestType == RequestType.RESEND_NOTIFICATION) {
                    result.success = shareManager.sendShareNotification(reqParams.shareId, reqParams.memberIds, reqParams.name);
                } else if (reqParams.requestType == RequestType.CREATE_PUBLIC_SHARE) {
                    if (reqParams.useSelection) {
                        reqParams.resources = selectionHandler.getSelection();
                    }
                    result.share = shareManager.createPublicShare(reqParams.resources);
                    if (result.share != null) {
                        result.success = true;
                    }
                }
            } catch (ModelException e) {
                // The exception is swallowed after onError, so the returned result keeps success
                // false and handleResult sends nothing further.
                resultHandler.onError(e);
            }
        }
        return result;
    }

    /**
     * Calls onResult only on success. A failure that threw was already reported through onError,
     * and one that did not throw produces no callback at all.
     */
    protected void handleResult(ShareRequestResult result) {
        super.onPostExecute(result);
        if (result.success) {
            resultHandler.onResult(result);
        }
    }
}

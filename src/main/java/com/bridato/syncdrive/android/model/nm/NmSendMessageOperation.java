/*
 * Sends a message through an NMOperationFactory in two steps that must run in order. prepare
 * creates the result callback and turns the FileQueryDetail into recipients, subject and body.
 * execute builds the operation from those fields plus the content token and path, calls its run
 * method directly, and reports success from the shared NmOperationResult. Calling execute before
 * prepare leaves result null and makes isSucceeded throw.
 */
package com.bridato.syncdrive.android.model.nm;

import android.text.TextUtils;

import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.nm.NMOperationFactory;
import com.bridato.syncdrive.android.model.datalayer.api.sng.community.req.FileQueryDetail;
import com.bridato.syncdrive.android.model.gui.sendview.DataToSend;
import com.bridato.syncdrive.android.model.gui.sendview.SendDataType;

import java.util.List;

public class NmSendMessageOperation {

    private NMOperationFactory operationFactory;
    private FileQueryDetail queryDetail;
    private Object callbackData;
    private NmOperationResult result;

    String[] recipients;
    String body, subject;

    public NmSendMessageOperation(NMOperationFactory operationFactory, FileQueryDetail queryDetail, Object data) {
        this.operationFactory = operationFactory;
        this.queryDetail = queryDetail;
        this.callbackData = null;
        this.result = null;
    }

    public final void prepare() {
        this.result = new NmOperationResult();
        List<DataToSend> dList = queryDetail.getDataToSendList();
        int i = 0;
        this.recipients = new String[dList.size()];
        for (DataToSend data : dList) {
            String destination = data.getDestination();
            if (data.getType() == SendDataType.NUMBER) {
                // For NUMBER destinations only the digits are kept, so "+1 (555) 010-2030" becomes
                // "15550102030".
                destination = destination.replaceAll("\\D", "");
            }
            recipients[i++] = destination;
        }
        this.subject = queryDetail.getMessage();
        // A null or empty value is replaced by a single space, so the operation never receives an
        // empty subject or body.
        if (TextUtils.isEmpty(subject)) {
            subject = " ";
        }
        this.body = queryDetail.getSubject();
        if (TextUtils.isEmpty(body)) {
            body = " ";
        }
    }

    public final boolean execute() {
        LCCOperation operation = operationFactory.createOperation(recipients, subject, body,
                queryDetail.getContentToken(), queryDetail.getPath().getPath(), callbackData, result);
        // If the factory returns null, nothing runs and result keeps its initial false, so execute
        // returns false.
        if (operation != null) {
            operation.run();
        }
        return result.isSucceeded();
    }

    public final NmOperationResult getResult() {
        return result;
    }
}

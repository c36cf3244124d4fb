/*
 * Attachment callback: streams go to onAttachmentsReceived and the end goes to
 * onAttachmentsComplete.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetMessageAttachmentsCallback extends IClientRequestCallback {
    void onAttachmentsReceived(InputStream in);
    void onAttachmentsComplete();
}

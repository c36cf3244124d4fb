/*
 * Download callback for chunked transfers that adds nothing beyond IDownloadCallback's completion
 * notice.
 */
package com.minonia.p2p.callbacks;

public interface IChunkedDownloadCallback extends IDownloadCallback {
}

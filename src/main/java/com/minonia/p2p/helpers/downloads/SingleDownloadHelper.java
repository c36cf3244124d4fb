/*
 * Download helper for a single item whose outcome lives in package-private fields: success is true
 * when the copied byte count matches the item size, and failed plus error mark a fault.
 */
package com.minonia.p2p.helpers.downloads;

import com.minonia.p2p.callbacks.ISingleDownloadCallback;

import java.io.InputStream;

public class SingleDownloadHelper extends DownloadHelper {
    boolean success;
    ISingleDownloadCallback callback;
    boolean failed;

    // Copies the stream into the output and reports whether the full item size arrived
    final boolean readStream(InputStream stream) {
        try {
            int len = 0;
            long totalLen=0;
            while ((len = stream.read(buffer)) != -1) {
                output.write(buffer, 0, len);
                totalLen += len;
            }
            // Example: item size 1000 read as 512 then 488 gives true; a stream ending at 900
            // bytes gives false without setting failed.
            return item.getSize() == totalLen;
        } catch (Exception e) {
            // Read or write faults are stored rather than thrown, so the caller sees false plus
            // failed.
            error = e;
            failed = true;
        }
        return false;
    }
}

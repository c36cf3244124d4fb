/*
 * Downloads the content for one token into a local file. run first refuses to overwrite an
 * existing file, then builds a Content request from the factory's server, client id and auth token
 * and runs it. On success saveContent copies the response body to the file chunk by chunk while
 * checking the cancelled flag, and save errors are held in a one-slot array and reported only
 * after the request's run returns. REST failures are routed through the factory's handleError, and
 * anything else thrown is mapped by ThrowableMapper before reaching the callback.
 */
package com.bridato.lcc.osg;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.osg.user.useruid.objects.ct.contenttoken.Content;
import com.bridato.lcc.platform.FileOutputStream;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

public class DownloadOperation implements LCCOperation {
    private static int maxRetries = 110;
    private String contentToken;
    /**
     * Volatile because saveContent polls it inside the read loop; run clears it at start, and once
     * it is set it suppresses both the success response and any save error.
     */
    volatile boolean cancelled = false;
    String filePath;
    int bufferSize;
    /**
     * Minus one means unknown; saveContent fills it from Content-Length only while it is still
     * minus one.
     */
    long expectedLength = -1;
    /**
     * Accumulates bytes written across saveContent calls; neither run nor saveContent resets it.
     */
    long bytesDownloaded;
    private Object requestObject;
    LCCCallback callback;
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    FileStreamFactory fileStreamFactory;
    OSGOperationFactory factory;
    private RESTOperation operation;
    Log log;
    private boolean skipExistsCheck;

    // The file counts as existing when it can be opened for reading.
    private boolean fileExists(String filePath) {
        boolean exists = false;

        try {
            this.fileStreamFactory.openInputStream(filePath).close();
            exists = true;
        } catch (IOException e) {
        }

        return exists;
    }

    DownloadOperation(OSGOperationFactory factory, String contentToken, String filePath, int bufferSize, Object requestObject, LCCCallback callback, RESTDispatcher dispatcher, HttpUtils httpUtils, Platform platform) {
        this.factory = factory;
        this.contentToken = contentToken;
        this.filePath = filePath;
        this.bufferSize = bufferSize;
        this.requestObject = requestObject;
        this.callback = callback;
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.fileStreamFactory = platform.getFileStreamFactory();
        this.log = platform.getLog();
        this.skipExistsCheck = false;
    }

    @Override
    public void run() {
        this.cancelled = false;

        try {
            if (!this.skipExistsCheck && this.fileExists(this.filePath)) {
                this.callback.onFailure(new IllegalStateException(this.filePath + " already exists"));
            } else if (!this.cancelled) {
                // A one-element array lets the anonymous callback hand a save error back to run,
                // since locals it captures must be final.
                final Throwable[] errors = new Throwable[]{null};
                this.operation = new Content(this.dispatcher, this.httpUtils, this.factory.getDefaultServer(), (String) null, (String) null, this.contentToken, this.factory.getClientId()).getContent(false, this.requestObject, new RESTCallback() {
                    @Override
                    public final void onSuccess(RESTResponse result) {
                        try {
                            DownloadOperation.saveContent(DownloadOperation.this, result);
                            if (!DownloadOperation.this.cancelled) {
                                // The response carries no object and no stream because the body
                                // has already been consumed into the file.
                                DownloadOperation.this.callback.onResponse(new LCCResponse(result.getStatusCode(), result.getHeaders(), (LCCObject) null, (InputStream) null));
                            }
                        } catch (Throwable error) {
                            errors[0] = error;
                        }
                    }

                    @Override
                    public final void onFailure(Throwable error) {
                        DownloadOperation.this.factory.handleError(error, DownloadOperation.this.callback);
                    }
                }, this.factory.getAuthToken(), (String) null, "*/*");
                this.operation.run();
                // Only an error set by onSuccess before operation.run() returns is seen here.
                if (!this.cancelled && errors[0] != null) {
                    this.callback.onFailure(errors[0]);
                }
            }
        } catch (Throwable error) {
            this.callback.onFailure(ThrowableMapper.map(error));
        }

    }

    static void saveContent(DownloadOperation op, RESTResponse result) throws IOException {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            if (op.expectedLength == -1L) {
                String expectedLengthStr = OSGOperationFactory.findHeader(result.getHeaders(), "Content-Length");

                try {
                    // A missing header makes findHeader return null, and Integer.parseInt rejects
                    // that as well as any value above Integer.MAX_VALUE; either way the error is
                    // logged and expectedLength stays minus one.
                    op.expectedLength = (long) Integer.parseInt(expectedLengthStr);
                } catch (NumberFormatException e) {
                    op.log.error("DownloadOperation", e.getMessage(), e);
                }
            }

            outputStream = op.fileStreamFactory.openOutputStream(op.filePath, true);
            inputStream = result.getInputStream();

            byte[] buffer = new byte[op.bufferSize];

            int bytesRead;
            // Each read returns at most bufferSize bytes, so with bufferSize 4096 a 10000-byte
            // body needs at least three passes. Every chunk is flushed, counted and followed by
            // onDone, and cancellation is checked both before and after the write.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (op.cancelled) {
                    break;
                }

                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
                op.bytesDownloaded += (long) bytesRead;
                if (op.cancelled) {
                    break;
                }

                op.callback.onDone();
            }
        } finally {
            // Close failures are only logged, so an exception from the copy loop is what
            // propagates.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    op.log.error("DownloadOperation", e.getMessage(), e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    op.log.error("DownloadOperation", e.getMessage(), e);
                }
            }

        }

    }

}

/*
 * Brings remote content into a local file, continuing from where an earlier run stopped. run first
 * checks the local file against downloadedBytes and totalLength, then either finishes at once or
 * sends a ranged GET through one of two Content request classes. The callback from createCallback
 * appends the response body to the file. It also fills in totalLength when that is unknown and
 * reports failures through a shared one-element array. run reads that array and verifies the
 * checksum right after restOperation.run() returns. The cancelled flag is polled both in run and
 * inside the read loop.
 */
package com.bridato.lcc.dv;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.snapshotuid.Content;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.FileOutputStream;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads snapshot or file content to a local file, optionally resuming a previous download.
 */
public class DownloadOperation implements LCCOperation {
    private DVOperationFactory operationFactory;
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    FileStreamFactory fileStreamFactory;
    private String userId;
    private String parentId;
    private String snapshotId;
    private String contentId;
    private String localFileName;
    private String name;
    LCCCallback callback;
    Log logger;
    private Object context;
    /**
     * A value of -1 means the full size is unknown; the response callback may fill it in from a
     * Content-Range header.
     */
    long totalLength;
    private Platform platform;
    /**
     * A nonzero value on entry marks the existing local file as resumable; run recounts it from
     * the file before using it.
     */
    long downloadedBytes;
    private String expectedChecksum;
    int bufferSize;
    /**
     * Volatile because it is read inside the streaming loop as well as in run; run clears it at
     * the start.
     */
    volatile boolean cancelled;
    private RESTOperation restOperation;
    
    @Override
    public void run() {
        cancelled=false;
        try {
            // With no local file, any stale count is dropped so the request starts at byte 0.
            if (!fileExists(localFileName))
                downloadedBytes=0;
            if (fileExists(localFileName)) 
            {
                // An existing file with a zero count is treated as a conflict rather than resumed.
                if(downloadedBytes==0) 
                {
                    callback.onFailure(new IllegalStateException(localFileName + " already exists"));
                    return;
                }
                else 
                {
                    // The file itself is the source of truth, so its byte count replaces the
                    // stored value.
                    downloadedBytes=countLocalBytes();
                }
            }
            if(!cancelled) 
            {
                // should we check for checksum first?
                if (totalLength!=-1 && downloadedBytes>=totalLength) 
                { 
                    // Nothing is left to fetch, so only the checksum decides the outcome. For
                    // example, totalLength 1000 and downloadedBytes 1000 give a result with no
                    // request.
                    if (verifyChecksum())
                        callback.onResponse(new LCCResponse(200, new KeyValuePair[0], null, null));
                    else
                        callback.onFailure(new RuntimeException("Downloaded file's checksum was incorrect"));
                    return;
                }
                if(totalLength != -1 && downloadedBytes < totalLength)
                {
                    // Reports the partial progress already on disk before resuming.
                    callback.onDone();
                }
            }
            if (cancelled)
                return;
            // Asks for everything from the first missing byte, e.g. 500 bytes on disk gives
            // "bytes=500-".
            String range="bytes=" + downloadedBytes + "-";
            // A one-element array lets the anonymous callback record a failure that run can read
            // afterwards.
            Throwable[] errors=new Throwable[] { null };
            if(snapshotId!=null) 
            {
                // A snapshotId selects snapshot content; otherwise file content addressed by
                // parentId and name is requested.
                restOperation = new Content(dispatcher, httpUtils, operationFactory.getDefaultServer(), null, null, snapshotId, userId, operationFactory.getRepositoryUid())
                    .fetchContent(false, context, createCallback(errors), operationFactory.getUserUid(), range, contentId, null, "*/*");
            } 
            else 
            {
                restOperation = new com.bridato.lcc.dv.user.useruid.repository.repository.file.Content(dispatcher, httpUtils, operationFactory.getDefaultServer(), null, null, userId, 
                    operationFactory.getRepositoryUid()).fetchContent(false, context, createCallback(errors), operationFactory.getUserUid(), range, contentId, parentId, name, null, "*/*");
            }
            // The error slot and the checksum are examined as soon as this call returns.
            restOperation.run();
            if (cancelled)
                return;
            // A recorded failure wins over the checksum check.
            if (errors[0]!=null)
                callback.onFailure(errors[0]);
            else if (verifyChecksum())
                    callback.onResponse(new LCCResponse(200, new KeyValuePair[0], null, null));
                else
                    callback.onFailure(new RuntimeException("Downloaded file's checksum was incorrect"));
        } catch (Throwable e) {
            callback.onFailure(ThrowableMapper.map(e));
        }   
    }
    
    private boolean verifyChecksum() 
    {
        // With no expected checksum, verification always passes.
        if (expectedChecksum!=null) {
            String hash=DVOperationFactory.hashFile(platform, localFileName);
            if (!expectedChecksum.equals(hash))
                return false;
        } 
        return true;
    }
    
    // Appends the response body to the local file; any failure is stored in errors[0].
    private RESTCallback createCallback(final Throwable[] errors) {
        return new RESTCallback() {
            @Override
            public final void onFailure(Throwable t) {
                errors[0]=t;
            }
            
            @Override
            public final void onSuccess(RESTResponse data) {
                FileOutputStream fos=null;
                try {
                    // Only derives the length when it is unknown. A header "bytes 0-499/1234"
                    // gives 1234, while a non-numeric tail such as "*" leaves it at -1.
                    if (totalLength==-1) 
                    {
                        String range=null;
                        KeyValuePair[] respHeaders = data.getHeaders();
                        for (int i = 0; i < respHeaders.length; i++) {
                            KeyValuePair next = respHeaders[i];
                            if (next.getKey().equalsIgnoreCase("Content-Range")) {
                               range = next.getValue(); 
                               break;
                            }
                        }
                        if (range!=null && range.indexOf("/")!=-1) {
                            String len=range.substring(range.indexOf("/")+1);
                            try {
                                totalLength=Integer.parseInt(len);
                            } catch (NumberFormatException e) {
                                // ignore
                            }
                        }
                    }
                    // Opened in append mode, so resumed bytes follow the ones already on disk.
                    fos = fileStreamFactory.openOutputStream(getLocalFileName(), true);
                    InputStream inputStream = data.getInputStream();
                    byte[] buffer = new byte[bufferSize];
                    int read=0;
                    while((read = inputStream.read(buffer)) != -1) {
                        // On cancel, the bytes written so far stay in the file and the finally
                        // block still closes the stream.
                        if (cancelled)
                            return;
                        fos.write(buffer, 0, read);
                        fos.flush();
                        // The count grows per chunk, and onDone fires for each chunk written.
                        downloadedBytes += read;
                        callback.onDone();
                    }
                } catch (Throwable io) {
                    logger.error("DownloadOperation",io.getMessage(),io);
                    errors[0]=io;
                } finally {
                    try {
                        if (fos!=null)
                            fos.close();
                    } catch (IOException e) {
                        logger.error("DownloadOperation",e.getMessage(),e);
                    }
                }
            }

        };
    }

    private boolean fileExists(String fileName) {
        boolean exists=false;
        try {
            // Existence is probed by opening and closing the file, so any IOException, not only a
            // missing file, counts as absent.
            fileStreamFactory.openInputStream(fileName).close();
            exists=true;
        } catch (IOException e) {
        }
        return exists;
    }

    private long countLocalBytes() throws IOException {
        long totalBytes=0;
        FileInputStream fis=null;
        try {
            fis=platform.getFileStreamFactory().openInputStream(localFileName);
            byte[] buffer = new byte[bufferSize];
            int read=0;
            // Reads to end of stream; an IOException is swallowed and the count reached so far is
            // returned.
            while((read = fis.read(buffer)) >= 0) {
                totalBytes+=read;
            }
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (fis!=null)
                fis.close();
        }
        return totalBytes;
    }

    public final String getLocalFileName() {
        return localFileName;
    }
    
}

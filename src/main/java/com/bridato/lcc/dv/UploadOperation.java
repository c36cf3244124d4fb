/*
 * Uploads a local file into a repository folder through a chain of REST calls, all performed when
 * run() is invoked. run() first splits the file into blocks with calculateBlocks. If whole-file
 * checksums are computed up front, it asks the server for an existing content token, answering a
 * content challenge through calculateChallengeResponse when one comes back. Any block still
 * lacking a token is then sent by uploadParts, the file entry is created from buildFilesRequest,
 * and an asynchronous job reply is polled by waitForUploadJob. The blocks, their tokens,
 * contentToken and completed are kept between calls to run(), so a re-run skips finished work and
 * a completed operation does nothing. Each REST operation is executed with run() on the calling
 * thread, and its callback writes into one-element arrays that are read as soon as run() returns.
 */
package com.bridato.lcc.dv;

import com.bridato.http.Hex;
import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.model.Attribute;
import com.bridato.lcc.dv.model.Content;
import com.bridato.lcc.dv.model.ContentChallenge;
import com.bridato.lcc.dv.model.ContentChallengeResponse;
import com.bridato.lcc.dv.model.ContentChallengeResponses;
import com.bridato.lcc.dv.model.Contents;
import com.bridato.lcc.dv.model.Errors;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.dv.model.Job;
import com.bridato.lcc.dv.user.useruid.content.Query;
import com.bridato.lcc.dv.user.useruid.content.query.Response;
import com.bridato.lcc.io.ChecksumInputStream;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.InputStream;
import java.util.Vector;

import org.apache.commons.io.input.BoundedInputStream;

public class UploadOperation implements LCCOperation {
    private static final String CLASS_TAG = "UploadOperation";
    
    Log log;
    Platform platform;
    DVOperationFactory operationFactory;
    RESTDispatcher dispatcher;
    HttpUtils httpUtils;
    /**
     * Passed unchanged as the request tag of every REST call this operation makes.
     */
    Object requestTag;
    /**
     * Id of the target folder, used only when building the file-creation call.
     */
    String folderId;
    String fileName;
    String localFilePath;
    /**
     * Sent as the "type" value of the file entry built by buildFilesRequest.
     */
    String fileType;
    /**
     * Added to the file entry after the client attributes; buildFilesRequest reads its length, so
     * it must be non-null even when empty.
     */
    Attribute systemAttributes[];
    Attribute clientAttributes[];
    /**
     * Size in bytes of every block except possibly the last; it is used as a divisor, so it must
     * be positive.
     */
    int blockSize;
    /**
     * Set by calculateBlocks, either from the bytes actually read or from the file length.
     */
    long fileSize;
    int readBufferSize;
    /**
     * Hex whole-file checksum: set in calculateBlocks when checksumWhileReading is true, otherwise
     * in uploadParts after all bytes have passed through the stream.
     */
    String fileChecksum;
    /**
     * Whole-file token from the checksum query or challenge; when present, no parts are uploaded
     * and it is sent alone as the file's content token.
     */
    String contentToken;
    /**
     * Replaced before each REST call, so it always refers to the call currently running or the
     * last one run.
     */
    RESTOperation currentOperation;
    /**
     * Volatile so a value written by another thread is seen by the loops and callbacks that poll
     * it; run() resets it, and waitForUploadJob sets it when the server reports the job cancelled.
     */
    volatile boolean cancelled;
    /**
     * When true, the file-creation call gets the argument "copy" instead of null.
     */
    boolean isCopy;
    /**
     * Selects between reading the file up front to checksum each block and the whole file (which
     * enables the server query) and deriving block sizes from the file length alone.
     */
    boolean checksumWhileReading;
    /**
     * Sleep between job status polls in waitForUploadJob.
     */
    private long pollIntervalMillis;
    private FileStreamFactory fileStreamFactory;
    /**
     * Receives onResponse once on success, onFailure for any error, and onDone as a progress
     * signal; a cancelled run reports nothing.
     */
    private LCCCallback callback;
    /**
     * Block entries in file order; a non-empty vector means the blocks were already calculated by
     * an earlier run.
     */
    Vector blocks;
    /**
     * Set only after the file entry is created, and makes later calls to run() do nothing.
     */
    boolean completed;
    

    @Override
    public void run() {
       // Cleared on entry so that a cancel from an earlier run does not stop a retry; a cancel set
       // before this point is also lost.
       this.cancelled = false;
       try {
           
           // If not already completed, upload the file
           if (!this.completed) {
               this.log.debug(CLASS_TAG, "Operation not yet completed");
               
               // If blocks are not already calculated then do so now
               if (this.blocks.isEmpty()) {
                   this.log.debug(CLASS_TAG, "Calculating blocks");
                   calculateBlocks();
                   // Cancellation at any stage returns without calling the callback.
                   if (this.cancelled) {
                       return;
                   }
               }
               
               // Need to query the server?
               if (this.checksumWhileReading && (this.contentToken == null)) {
                // Yes so query the server
                   this.log.debug(CLASS_TAG, "Querying content");
                   Query query = new Query(this.dispatcher, this.httpUtils, this.operationFactory.getDefaultServer(), null, null, this.operationFactory.getRepositoryUid());
                   // Anonymous callbacks can only capture final locals, so a one-element array
                   // carries the error back out.
                   final Throwable errors[] = {null};
                   currentOperation = query.queryChecksums(false, this.requestTag, new com.bridato.rest.RESTCallback() {
                       @Override
                       public void onFailure(Throwable error) {
                           errors[0] = error;
                       }
      
                       @Override
                       public void onSuccess(RESTResponse response) {
                           // Any throwable raised while handling the reply, including one from the
                           // challenge exchange, is stored in errors[0] and rethrown after the
                           // query's run() returns.
                           try {
                               if (!cancelled) {
                                   Contents contents = (Contents)response.getObject();
                                   // A content entry in the reply means the server already holds
                                   // this content, so its token is used and no parts need
                                   // uploading.
                                   if (contents.getContents().size() > 0) {
                                       // We got back the content token so save it
                                       contentToken = ((Content)contents.getContents().elementAt(0)).getContentToken();
                                       log.debug(CLASS_TAG, "Received content token:" + contentToken);
                                   }
                                   else if (contents.getContentChallenges().size() > 0) {
                                       // We need to respond to a challenge from the server to get the content token so calculate the response
                                       log.debug(CLASS_TAG, "Received content challenge");
                                       ContentChallenge challenge = (ContentChallenge)contents.getContentChallenges().elementAt(0);
                                       String challengeToken = challenge.getToken();
                                       log.debug(CLASS_TAG, "Challenge token =  "  + challengeToken);
                                       Long offset = challenge.getOffset();
                                       log.debug(CLASS_TAG, "Challenge offset =  "  + offset);
                                       Integer length = challenge.getLength();
                                       log.debug(CLASS_TAG, "Challenge length =  "  + length);
                                       // Returns null when cancelled during hashing, which is why
                                       // the cancel flag is checked again before replying.
                                       String challengeResponse = calculateChallengeResponse(challengeToken, offset, length);
                                       if (!cancelled) {
                                           // Send the content challenge response to the server to get the content token
                                           log.debug(CLASS_TAG, "Challenge response =  "  + challengeResponse);
                                           ContentChallengeResponses responses = new ContentChallengeResponses();
                                           ContentChallengeResponse contentChallengeResponse = new ContentChallengeResponse();
                                           contentChallengeResponse.setToken(challengeToken);
                                           contentChallengeResponse.setResponse(challengeResponse);
                                           responses.getContentChallengeResponses().addElement(contentChallengeResponse);
                                           Response responseOperation = new Response(dispatcher, httpUtils, operationFactory.getDefaultServer(), null, null, operationFactory.getRepositoryUid());
                                           // Shadows the outer errors array; an error from the
                                           // challenge call is rethrown inside onSuccess, then
                                           // caught below and stored in the outer array.
                                           final Throwable errors[] = {null};
                                           currentOperation = responseOperation.sendChallengeResponses(false, requestTag, new RESTCallback() {
                                               @Override
                                               public void onFailure(Throwable error) {
                                                   errors[0] = error;
                                               }
                               
                                               @Override
                                               public void onSuccess(RESTResponse response) {
                                                   // The token is taken from the first content entry of
                                                   // the challenge reply.
                                                   contentToken = ((Content)((Contents)response.getObject()).getContents().elementAt(0)).getContentToken();
                                                   log.debug(CLASS_TAG, "Received content token : " + contentToken);
                                               }
                                           }, operationFactory.getUserUid(), responses, operationFactory.getContentType());
                                           currentOperation.run();
                                           if (!cancelled && (errors[0] != null)) {
                                               throw errors[0];
                                           }
                                       }
                                   }
                               }
                           }
                           catch (Throwable error) {
                               errors[0] = error;
                           }
                       }
                   }, this.operationFactory.getUserUid(), new String[] {this.fileChecksum}, operationFactory.getContentType());
                   // The challenge exchange, if any, runs inside this call's onSuccess, so both
                   // server round trips have finished when this returns.
                   currentOperation.run();
                   // Errors are raised only when not cancelled; a cancel returns silently on the
                   // next check.
                   if (!cancelled && (errors[0] != null)) {
                       throw errors[0];
                   }
                   if (cancelled) {
                       return;
                   }
               }
               
               // Still don't have a content token so upload all parts
               if (this.contentToken == null) {
                   this.log.debug(CLASS_TAG, "Uploading parts");
                   uploadParts();
                   if (cancelled) {
                       return;
                   }
               }
               
               // Create the file on the server
               this.log.debug(CLASS_TAG, "Creating file");
               final RESTResponse responses[] = {null};
               final Throwable errors[] = {null};
               // Creates the file entry in folderId on the default server; buildFilesRequest runs
               // here, after uploadParts, so it sees the final fileChecksum and block tokens.
               currentOperation = new com.bridato.lcc.dv.user.useruid.repository.repository.File(this.dispatcher, this.httpUtils, this.operationFactory.getDefaultServer(), null, null, this.folderId, this.operationFactory.getRepositoryUid()).uploadFile(false, this.requestTag, new RESTCallback() {
                   @Override
                   public void onFailure(Throwable error) {
                       errors[0] = error;
                   }

                   @Override
                   public void onSuccess(RESTResponse response) {
                       responses[0] = response;
                   }
               }, this.operationFactory.getUserUid(), buildFilesRequest(), this.isCopy ? "copy" : null, "true", null, operationFactory.getContentType());
               currentOperation.run();
               if (!cancelled) {
                   if (errors[0] != null) {
                       throw errors[0];
                   }
                   
                   com.bridato.lcc.dv.model.File file;
                   int status;
                   // The server may answer either with an asynchronous Job or directly with the
                   // created Files.
                   if (responses[0].getObject() instanceof Job) {
                       // If the result was an asynchronous job, then wait until the job completes
                       file = waitForUploadJob(((Job)responses[0].getObject()).getUid());
                       // For the job path a fixed status of 201 is reported instead of any poll
                       // status, while the headers below still come from the creation response.
                       status = 201;
                   }
                   else {
                       // Get the file from the response
                       file = (com.bridato.lcc.dv.model.File)(((Files)responses[0].getObject()).getFiles().elementAt(0));
                       status = responses[0].getStatusCode();
                   }
                   
                   // waitForUploadJob sets cancelled when the job reports "cancelled", so that
                   // outcome also ends without a callback.
                   if (!cancelled) {
                       this.log.debug(CLASS_TAG, "File uploaded");
                       // Upload is now complete so set the flag so that it is not done again
                       completed = true;
                       
                       // Only the first file of the reply (or of the job result) is handed to the
                       // caller.
                       LCCResponse lccResponse = new LCCResponse(status, responses[0].getHeaders(), file, null);
                       this.callback.onResponse(lccResponse);
                   }
               }
           }
           else {
               this.log.debug(CLASS_TAG, "Operation already completed");
           }
       }
       catch (Throwable error) {
           this.log.error(CLASS_TAG, error.getMessage(), error);
           this.callback.onFailure(ThrowableMapper.map(error));
       }
    }
    
    /**
     *  Divide the file into blocks of blockSize
     */
    private void calculateBlocks() throws Throwable {
        // In the checksum path the file is read once, giving each block a SHA-256 hex checksum and
        // the whole file a checksum from the stream; otherwise only block sizes are set.
        Block block;
        this.log.debug(CLASS_TAG, "Entering calculateBlocks");
        if (this.checksumWhileReading) {
            int currentBlockSize = 0;
            long numBytesRead = 0;
            // Holds the digest of the current block only; it is reset after each full block, while
            // the stream computes the whole-file checksum in parallel.
            MessageDigest messageDigest = platform.getMessageDigest("SHA-256");
            this.log.debug(CLASS_TAG, "currentBlockSize = "  + currentBlockSize);
            byte[] buffer = new byte[this.readBufferSize];
            ChecksumInputStream inputStream = null;
            try {
                int bytesRead;
                inputStream = new ChecksumInputStream(this.fileStreamFactory.openInputStream(this.localFilePath), this.platform, "SHA-256");
                // The loop ends when read returns zero or -1; the finally block closes the stream
                // even when a cancel returns early.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    if (this.cancelled) {
                        return;
                    }
                    this.log.debug(CLASS_TAG, "Read " + bytesRead + " bytes");
                    numBytesRead += bytesRead;
                    // One buffer may finish the current block and then fill or start several more,
                    // so it is consumed in slices.
                    int bytesLeftToProcess = bytesRead;
                    while (bytesLeftToProcess > 0) {
                        if (this.cancelled) {
                            return;
                        }
                        this.log.debug(CLASS_TAG, "bytesLeftToProcess = " + bytesLeftToProcess);
                        // Example: blockSize 4, currentBlockSize 3, bytesRead 5: 3+5 is not below
                        // 4, so 1 byte at offset 0 closes the block and 4 bytes remain; 0+4 is not
                        // below 4, so 4 bytes from offset 1 form the next block, leaving 0.
                        if ((currentBlockSize + bytesLeftToProcess) < this.blockSize) {
                            // Not got enough bytes to finish the block yet so just update the checksum with the remaining bytes and then exit this inner loop to read the next
                            // chunk from the input file
                            this.log.debug(CLASS_TAG, "Not enough bytes read to fill block");
                            // bytesRead - bytesLeftToProcess is the offset in the buffer of the
                            // first byte not yet assigned to a block.
                            messageDigest.update(buffer, (bytesRead - bytesLeftToProcess), bytesLeftToProcess);
                            currentBlockSize += bytesLeftToProcess;
                            this.log.debug(CLASS_TAG, "currentBlockSize = "  + currentBlockSize);
                            bytesLeftToProcess = 0;
                        }
                        else {
                            // Have read at least enough bytes to fill the block (and possibly more) so create the block
                            block = new Block();
                            // Only the bytes needed to complete the block go into its digest; the
                            // rest of the buffer is handled on the next pass of the inner loop.
                            messageDigest.update(buffer, (bytesRead - bytesLeftToProcess), (this.blockSize - currentBlockSize));
                            block.checksum = Hex.toHexString(messageDigest.digest(), false);
                            block.size = this.blockSize;
                            this.blocks.addElement(block);
                            this.log.debug(CLASS_TAG, "Added block with size = " + block.size + " and checksum = " + block.checksum);
                            // Reset the current checksum ready for the next block
                            messageDigest.reset();
                            // Update total bytes left to process
                            bytesLeftToProcess -= (this.blockSize - currentBlockSize);
                            // Reset current block size ready for next block
                            currentBlockSize = 0;
                            this.log.debug(CLASS_TAG, "currentBlockSize = "  + currentBlockSize);
                        }
                    }
                }
                // A file whose length is an exact multiple of blockSize gets no extra block, and
                // an empty file yields no blocks at all in this path.
                if (currentBlockSize > 0) {
                    // Last block still to be added as it is not full
                    block = new Block();
                    block.checksum = Hex.toHexString(messageDigest.digest(), false);
                    block.size = currentBlockSize;
                    this.blocks.addElement(block);
                    this.log.debug(CLASS_TAG, "Added block with size = " + block.size + " and checksum = " + block.checksum);
                }
                // The size comes from the bytes actually read, not from file metadata.
                this.fileSize = numBytesRead;
                this.fileChecksum = inputStream.getChecksum();
                this.log.debug(CLASS_TAG, "File checksum = " + this.fileChecksum);
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        else {
            // Size-only path: blocks get no checksum, so uploadParts will later send each one
            // through a bounded stream.
            long fileLength = this.platform.getFileFactory().getFile(this.localFilePath).length();
            // A length of 0 is rejected here, unlike the checksum path, which accepts an empty
            // file.
            if (fileLength > 0) {
                this.fileSize = fileLength;
                // Example: length 10, blockSize 4 gives divisor 2 and remainder 2, so the blocks
                // are 4, 4 and 2; the cast is safe because the remainder is below blockSize.
                int remainder = (int)(fileLength % this.blockSize);
                long divisor = fileLength / blockSize;
                
                // Create whole blocks    
                for (long i = 0; i < divisor; i++) {
                    block = new Block();
                    block.size = this.blockSize;
                    this.blocks.addElement(block);
                }
                
                // Create remaining block if not empty
                if (remainder != 0) {
                   block = new Block();
                   block.size = remainder;
                   this.blocks.addElement(block);
                }
            }
            else {
                throw new IllegalArgumentException("Invalid localFilePath");
            }
        }
        this.log.debug(CLASS_TAG, "File size = " + this.fileSize);
    }

    /**
     *  Wait for an asynchronous upload job to complete
     *  @param jobUid The job uid
     *  @return The uploaded file.
     */
    private com.bridato.lcc.dv.model.File waitForUploadJob(String jobUid) throws Throwable {
        // Polls the job until it leaves "scheduled" or "running", or until cancelled is set.
        boolean polling = true;
        com.bridato.lcc.dv.model.File uploadedFile = null;
        while (polling && !this.cancelled) {
            // A new Job request object is built for every poll.
            com.bridato.lcc.dv.user.useruid.Job jobOperation = new com.bridato.lcc.dv.user.useruid.Job(this.dispatcher, this.httpUtils, this.operationFactory.getDefaultServer(), null, null, this.operationFactory.getRepositoryUid());
            final Job resultJob[] = {null};
            final RESTResponse restResults [] = {null};
            final Throwable errors[] =  {null};
            currentOperation = jobOperation.getJob(false, this.requestTag, new RESTCallback() {
                @Override
                public void onFailure(Throwable error) {
                    errors[0] = error;
                }

                @Override
                public void onSuccess(RESTResponse response) {
                    resultJob[0] = (com.bridato.lcc.dv.model.Job)response.getObject();
                    restResults[0] = response;
                }
            }, this.operationFactory.getUserUid(), jobUid, null, operationFactory.getContentType());
            currentOperation.run();
            // Unlike the other calls, a poll error is thrown even when the operation was
            // cancelled.
            if (errors[0] != null) {
                throw errors[0];
            }
            
            // Now switch on the status of the job
            String status = resultJob[0].getStatus();
            this.log.debug(CLASS_TAG, "Job Status: " + status);
            // Between polls the thread sleeps for pollIntervalMillis; an interrupt is only printed
            // and polling continues.
            if ("scheduled".equals(status) || "running".equals(status)) {
                try {
                    Thread.sleep(this.pollIntervalMillis);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                polling = false;
                if ("success".equals(status)) {
                    // On success the first file in the job result is returned.
                    uploadedFile = (com.bridato.lcc.dv.model.File)resultJob[0].getResult().getFiles().getFiles().elementAt(0);
                }
                else {
                    // An "error" job is turned into an LCCException that carries the job's error
                    // text under "error" plus the status, headers and body stream of the last
                    // poll.
                    if ("error".equals(status)) {
                        Errors lccErrors = new Errors();
                        lccErrors.addValue("error", resultJob[0].getError());
                        throw new LCCException(restResults[0].getStatusCode(), restResults[0].getHeaders(), lccErrors, restResults[0].getInputStream(), null);
                    }
                    else {
                        // "cancelled" sets the flag so run() ends without a callback; any other
                        // unrecognised status just stops polling.
                        if ("cancelled".equals(status)) {
                            this.cancelled = true;
                        }
                    }
                }
            }
        }
        
        // Null unless the job ended in "success".
        return uploadedFile;
    }

    /**
     * Calculates the SHA-256 hash for the server's content challenge.
     * @param contentChallenge    The challenge string
     * @param offset              The start offset of the section of the file to calculate the checksum over.
     * @param length              The length of the section
     * @return The calculated challenge response or {@code null} if the operation was cancelled.
     */
    final String calculateChallengeResponse(String contentChallenge, Long offset, Integer length) throws Throwable {
        // The returned value is hex(SHA-256(UTF-8 token bytes followed by SHA-256 of the requested
        // byte range)).
        FileInputStream is = null;
        long bytesLeftToSkip;
        String response = null;
        // The same digest first hashes the file range, then is reset and reused for the final
        // response.
        MessageDigest messageDigest = this.platform.getMessageDigest("SHA-256");
        try {
            is = this.fileStreamFactory.openInputStream(this.localFilePath);
            // offset and length are unboxed, so a challenge missing either throws
            // NullPointerException, which run() reports through onFailure.
            bytesLeftToSkip = offset;
            // skip may skip fewer bytes than asked, so it repeats; a non-positive skip stops early
            // and hashing starts wherever the stream is.
            while (bytesLeftToSkip > 0) {
                long bytesSkipped = is.skip(bytesLeftToSkip);
                if (bytesSkipped <= 0) {
                    break;
                }
                else {
                    if (this.cancelled) {
                        return null;
                    }
                    bytesLeftToSkip -= bytesSkipped;
                }
            }
            
            int bytesLeftToRead = length;
            byte[] buffer = new byte[this.readBufferSize];
            // Reads at most the remaining length per pass and stops at end of file, so a range
            // running past the end hashes only the bytes that exist.
            while (bytesLeftToRead > 0) {
                int bytesRead = is.read(buffer, 0, Math.min(bytesLeftToRead, buffer.length));
                if (bytesRead <= 0) {
                    break;
                }
                else {
                    if (this.cancelled) {
                        return null;
                    }
                    bytesLeftToRead -= bytesRead;
                    messageDigest.update(buffer, 0, bytesRead);
                }
            }
        }
        finally {
            if (is != null) {
                is.close();
            }
        }
        
        byte[] tokenBytes = contentChallenge.getBytes("UTF-8");
        
        final byte[] fileHash = messageDigest.digest();
        // Reset so the range hash does not leak into the final digest.
        messageDigest.reset();
        messageDigest.update(tokenBytes, 0, tokenBytes.length);
        messageDigest.update(fileHash, 0, fileHash.length);
        response = Hex.toHexString(messageDigest.digest(), false);
        return response;
    }
    
    /**
     *  Upload all parts of the file that have not been uploaded yet
     */
    private void uploadParts() throws Throwable {
        // One Content request object serves every part upload.
        com.bridato.lcc.dv.user.useruid.Content contentOperation = new com.bridato.lcc.dv.user.useruid.Content(this.dispatcher, this.httpUtils, this.operationFactory.getDefaultServer(), null, null, this.operationFactory.getRepositoryUid());
        // If every block already has a token, nothing is read and fileChecksum is left as it is.
        int numberOfUploadedBlocks = countUploadedBlocks();
        if (numberOfUploadedBlocks < this.blocks.size()) {
            this.log.debug(CLASS_TAG, "Parts need uploading");
            // Progress is signalled once before the first part and again after each uploaded part.
            notifyProgress();
            ChecksumInputStream inputStream = null;
            try {
                // A single sequential stream is shared by all blocks, so every block, uploaded or
                // not, must consume its bytes to keep the stream aligned with the next block's
                // start.
                inputStream = new ChecksumInputStream(this.fileStreamFactory.openInputStream(this.localFilePath), this.platform, "SHA-256");
                int blockNumber = 0;
                for (blockNumber = 0; blockNumber < this.blocks.size(); blockNumber++) {
                    if (this.cancelled) {
                        return;
                    }
                    
                    // If the part has already been uploaded then no need to upload it again
                    Block block = (Block)this.blocks.elementAt(blockNumber);
                    if (block.contentToken != null)  {
                        // Part already uploaded so skip it
                        this.log.debug(CLASS_TAG, "Part " + blockNumber + " already uploaded so skipping");
                        // For now we need to read the stream to work out the checksum of the whole file if we don't know it yet so we might as well use the bytes
                        long totalBytesRead = this.blockSize;
                        // In this mode the whole-file checksum is already known, so
                        // already-uploaded bytes are skipped instead of read.
                        if (this.checksumWhileReading) {
                            while (totalBytesRead > 0) {
                                long numBytesSkipped = inputStream.skip(totalBytesRead);
                                if (numBytesSkipped > 0) {
                                    if (this.cancelled) {
                                        return;
                                    }
                                    totalBytesRead -= numBytesSkipped;
                                }
                                else {
                                    break;
                                }
                            }
                        }
                        else {
                            byte[] buffer = new byte[this.readBufferSize];
                            while (totalBytesRead > 0) {
                                long bytesRead = inputStream.read(buffer, 0, (totalBytesRead > this.readBufferSize ? this.readBufferSize : (int)totalBytesRead));
                                if (bytesRead > 0) {
                                    if (this.cancelled) {
                                        return;
                                    }
                                    totalBytesRead -= bytesRead;
                                }
                            }
                        }
                    }
                    else {
                        this.log.debug(CLASS_TAG, "Uploading part " + blockNumber);
                        InputStream data = null;
                        final Block nextBlock = (Block)this.blocks.elementAt(blockNumber);
                        // With both checksums known, the shared stream is passed directly, with
                        // nextBlock.size passed alongside; otherwise a bounded view limits the
                        // part to nextBlock.size bytes.
                        if ((this.fileChecksum != null) && (nextBlock.checksum != null)) {
                            data = inputStream;
                        }
                        else {
                        // Get a BoundedInputStream for reading just the next part
                            BoundedInputStream partInputStream = new BoundedInputStream(inputStream, nextBlock.size);
                            // Per BoundedInputStream, this keeps a close of the part stream from
                            // closing the shared stream that later blocks still need.
                            partInputStream.setPropagateClose(false);
                            data = partInputStream;
                            inputStream.beginPartialDigest();
                        }
                        
                        // Upload the part to the server
                        final Throwable errors[] = {null};
                        // On success the block's token is stored, which marks it uploaded for
                        // countUploadedBlocks and for any later retry.
                        currentOperation = contentOperation.uploadContent(false, this.requestTag, new RESTCallback() {
                            @Override
                            public void onFailure(Throwable error) {
                                errors[0] = error;
                            }

                            @Override
                            public void onSuccess(RESTResponse response) {
                                nextBlock.contentToken = ((Content)response.getObject()).getContentToken();
                            }
                        }, this.operationFactory.getUserUid(), data, nextBlock.size, "*/*", nextBlock.checksum, String.valueOf(block.size), "true", operationFactory.getContentType());
                        currentOperation.run();
                        // A failed part keeps a null token, so the next run uploads it again while
                        // skipping the parts that succeeded.
                        if (!this.cancelled && (errors[0] != null)) {
                            throw errors[0];
                        }
                        if (cancelled) {
                            return;
                        }
                        notifyProgress();
                    }
                }
                
                // In the size-only path the whole-file checksum can only be taken once every block
                // has passed through the stream.
                if (!this.checksumWhileReading) {
                    this.fileChecksum = inputStream.getChecksum();
                    this.log.debug(CLASS_TAG, "File checksum = " + this.fileChecksum);
                }
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        else {
            this.log.debug(CLASS_TAG, "No parts need uploading");
        }
    }
    
    /**
     * Progress is reported through onDone, not through a separate progress callback.
     */
    private void notifyProgress() {
        this.callback.onDone();
    }

    /**
     *  Counts how many parts of the file have already been uploaded to the server
     * @return the number of parts uploaded already
     */
    private int countUploadedBlocks() {
        // A block counts as uploaded once its contentToken is non-null.
        int numberOfUploadedBlocks = 0;
        for (int i = 0; i < this.blocks.size(); i++) {
            Block block = (Block)this.blocks.elementAt(i);
            if (block.contentToken != null)  {
                numberOfUploadedBlocks++;
            }
        }
        return numberOfUploadedBlocks;
    }
    
    /**
     * Builds a one-file request body carrying name, type, checksum, size, content token and
     * attributes.
     */
    private Files buildFilesRequest() {
        Files files = new Files();
        com.bridato.lcc.dv.model.File file = new com.bridato.lcc.dv.model.File();
        file.setName(this.fileName);
        file.addValue("type", this.fileType);
        file.setChecksum(this.fileChecksum);
        // The long size is boxed into a Long for the model.
        file.setSize(new Long(this.fileSize));
        StringBuffer contentToken = new StringBuffer();
        // Without a whole-file token, the block tokens are joined in block order with commas; for
        // example, tokens a, b and c give "a,b,c".
        if (this.contentToken == null) {
            for (int i = 0; i < this.blocks.size(); i++) {
                contentToken.append(((Block)this.blocks.elementAt(i)).contentToken);
                if (i < (this.blocks.size() - 1)) {
                    contentToken.append(",");
                }
            }
        }
        else {
            contentToken.append(this.contentToken);
        }
        file.setContentToken(contentToken.toString());
        // Client attributes are added before system attributes, and both arrays are read without a
        // null check.
        for (int i = 0; i < this.clientAttributes.length; i++) {
            file.addValue("clientAttribute", this.clientAttributes[i]);
        }
        for (int i = 0; i < this.systemAttributes.length; i++) {
            file.addValue("systemAttribute", this.systemAttributes[i]);
        }
        files.getFiles().addElement(file);
        return files;
    }
    
    /**
     * Per-block state: the checksum (null in the size-only path), the byte size, and the
     * contentToken set once the server accepts the part.
     */
    final class Block {
        String checksum = null;
        int size = 0;
        String contentToken = null;
        
        Block() {
        }
    }
}

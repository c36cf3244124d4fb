/*
 * Uploads one local file to the object store, either as a single request or as a resumable upload
 * made of a create call, one or more ranged PUTs and a finalize POST. Each REST step is built with
 * a callback that stores any failure in a one-element array, and the code reads that array after
 * the operation's run returns, so it relies on the callback having already been called by then.
 * The fields offset, etag, location and checksumStream are shared by run, uploadChunk and
 * finalizeUpload and carry the upload's progress between them. A failure sets aborted, so a later
 * call to run treats the upload as a restart and asks the server, with a HEAD request, how much
 * data it already holds.
 */
package com.bridato.lcc.osg;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.io.ChecksumInputStream;
import com.bridato.lcc.osg.user.useruid.Objects;
import com.bridato.lcc.osg.user.useruid.objects.resumable.Create;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.BoundedInputStream;
import org.json.JSONObject;

/**
 * Uploads a local file, either in a single request or as a resumable upload.
 */
public class UploadOperation implements LCCOperation {

	private static final String LOGTAG = "UploadOperation";

	/**
	 * Set by the failure handler in run. A later run reads it to detect a restart and then clears
	 * it. After each REST call, a true value makes failures stop being rethrown.
	 */
	volatile boolean aborted;

	/**
	 * Index of the next byte to send. It is advanced after each chunk and corrected from the
	 * server's Content-Range header.
	 */
	int offset;

	/**
	 * File length cast to int. Together with offset it bounds the chunk loop and the Content-Range
	 * values.
	 */
	int totalSize;

	/**
	 * The REST operation most recently started. The failure handler calls execute on it and then
	 * drops it.
	 */
	RESTOperation currentOperation;

	LCCCallback callback;

	Object callerTag;

	RESTDispatcher dispatcher;

	OSGOperationFactory operationFactory;

	private HttpUtils httpUtils;

	private Platform platform;

	Log log;

		/**
		 * File stream that hashes, with SHA-256, the bytes read through it. It is opened lazily
		 * and positioned at offset. It is set to null whenever it is closed, so the next chunk
		 * reopens it.
		 */
		ChecksumInputStream checksumStream;

	private boolean resumable;

	/**
	 * Final If-Match value in the form "SHA256-<hash>". It is computed once, in finalizeUpload,
	 * only while it is still null.
	 */
	private String checksum = null;

	private int maxChunkSize;

	/**
	 * Upload URL taken from the create response's Location header. Later PUT responses may replace
	 * it.
	 */
	String location;

	/**
	 * Most recent ETag from the server. It is sent as If-Match on the next PUT, and on finalize
	 * when checksums are off.
	 */
	String etag;

	private String localFilePath;

	private String fileName;

	boolean checksumEnabled;

	/**
	 * A value of -1 means no chunk limit, so each PUT sends everything from offset to the end of
	 * the file.
	 */
	private int chunkSize = -1;

	/**
	 * Marks that this run resumes an upload that failed earlier, instead of creating a new one.
	 */
	private boolean restarted;
	
	/**
	 * Only stores dependencies and settings. No file or network access happens until run.
	 */
	UploadOperation(OSGOperationFactory operationFactory,
			String localFilePath, String fileName, Boolean checksumEnabled,
			int maxChunkSize, int maxRetries, boolean resume, Object callerTag,
			LCCCallback uiCallback, RESTDispatcher dispatcher,
			HttpUtils httpUtils, Platform platform) {
		this.operationFactory = operationFactory;
		this.localFilePath = localFilePath;
		this.fileName = fileName;
		this.maxChunkSize = maxChunkSize;
		chunkSize = -1;
		this.callerTag = callerTag;
		// A null Boolean is treated as checksums disabled.
		this.checksumEnabled = (checksumEnabled == null) ? false : checksumEnabled
				.booleanValue();
		this.callback = uiCallback;
		this.dispatcher = dispatcher;
		this.httpUtils = httpUtils;
		this.platform = platform;
		this.log = platform.getLog();

		resumable = false;
	}

	@Override
	public void run() {
		// aborted can only be true here if an earlier run failed, because the catch block below
		// sets it. In that case the resumable branch queries the existing location instead of
		// creating a new upload.
		if (aborted) { // Only true when we are restarting
			restarted = true;
		}
		aborted = false;

		try {
			long fileSize = platform.getFileFactory().getFile(localFilePath)
					.length();

			// A missing or empty file is rejected. The exception reaches the catch block and is
			// reported through handleError.
			if (fileSize <= 0) {
				throw new IllegalArgumentException("Invalid localFilePath");
			}

			// TODO Risky - needs refactored
			totalSize = (int) fileSize;

			// aborted was just cleared above, so this branch is normally entered.
			if (!aborted) {
				if (!resumable) { // Single chunk/non resumable upload.
					FileInputStream inputStream = platform.getFileStreamFactory()
							.openInputStream(localFilePath);
					// Sends the whole file as one stream whose length is totalSize, also passed as
					// a string. The checksum argument is whatever the checksum field holds at this
					// point.
					Objects upload = new Objects(
							this.dispatcher,
							httpUtils,
							this.operationFactory.getDefaultServer(),
							null,
							null,
							this.operationFactory
									.getClientId());
					// Holds the first failure seen by the callback, so it can be rethrown on this
					// thread after run returns.
					Throwable[] errors = new Throwable[1];
					currentOperation = upload
							.upload(false,
									callerTag,
									new RESTCallback() {
										@Override
										public final void onSuccess(RESTResponse result) {
											// Parses the response body as JSON and converts it
											// before handing it to the caller. Any exception,
											// including one thrown by the caller's callback, is
											// captured as an upload failure.
											try {
												InputStream inStream = null;
												try {
													inStream = result.getInputStream();
													JSONObject jsonObject = new JSONObject(
															OSGJSONConvertor.readString(inStream));
													result = new RESTResponse(
															result.getStatusCode(),
															result.getHeaders(),
															OSGJSONConvertor.toObject(jsonObject));
													callback
															.onResponse(new LCCResponse(
																	result));
												} finally {
													if (inStream != null) {
														try {
															inStream.close();
														} catch (IOException e) {
															log.error(LOGTAG, e.getMessage(),
																	e);
														}
													}
												}
											} catch (Throwable th) {
												errors[0] = th;
											}
										}

										@Override
										public final void onFailure(Throwable t) {
											errors[0] = t;
										}
									},
									this.operationFactory.getAuthToken(),
									inputStream, totalSize, fileName,
									Integer.toString(totalSize),
									(checksum == null) ? null : checksum,
									OSGOperationFactory.getContentType());

					currentOperation.run();

					if (!aborted && errors[0] != null) {
						// Rethrow the exception as we need to make sure the
						// upload is
						// complete before proceeding.
						throw errors[0];
					}
				} else {
					if (restarted) {
						
						// HEAD request to the known location. The callback takes the server's
						// received range and ETag from the response headers.
						Throwable[] errors = new Throwable[1];
						errors[0] = null;

						// Ask the server how much it has received and resume from there
						currentOperation = dispatcher.head(false, null,
								location, null, OSGOperationFactory.getContentType(), operationFactory.getAuthToken(),
								callerTag, new RESTCallback() {
									@Override
									public final void onSuccess(RESTResponse result) {
										try {
											// Sentinels that let the checks below detect a missing
											// Content-Range or ETag header.
											offset = -1;
											etag = null;
											KeyValuePair[] headers = result.getHeaders();
											for (int i = 0; i < headers.length; i++) {
												KeyValuePair header = headers[i];
												String name = header.getKey();
												if ("ETag".equals(name)) {
													etag = header.getValue();
												} else if ("Content-Range".equals(name)) {
													String rangeStr = header.getValue();
													// Worked example: for "bytes 0-1023/2048", the text
													// after the dash is "1023/2048", cutting at the
													// slash leaves "1023", and offset becomes 1024.
													rangeStr = rangeStr.substring(rangeStr.indexOf("-") + 1);
													int slash = rangeStr.indexOf('/');
													if (slash >= 0) {
														rangeStr = rangeStr.substring(0, slash);
													}
													offset = Integer.parseInt(rangeStr) + 1;
												}
											}
											if (offset < 0) {
												throw new Exception("Missing, or invalid, Content-Range header in server response");
											}
											if (etag == null) {
												throw new Exception("Missing, or invalid, ETag header in server response");
											}
											// If the server already holds every byte, no chunk is
											// sent and the upload goes straight to finalize.
											if (offset >= totalSize) {
												finalizeUpload();
											} else {
												uploadChunk();
											}
										} catch (Throwable th) {
											errors[0] = th;
										}
									}
									
									@Override
									public final void onFailure(Throwable t) {
										errors[0] = t;
									}
								});
						currentOperation.run();
						
						if (!aborted && errors[0] != null) {
							// Rethrow the exception as we need to make sure the
							// upload is
							// complete before proceeding.
							throw errors[0];
						}
						
					} else {

						// Step 1 : create the resumable upload
						Create resumableUpload = new Create(dispatcher,
								httpUtils, operationFactory.getDefaultServer(), null, null,
								operationFactory.getClientId());
						Throwable[] errors = new Throwable[1];
						errors[0] = null;

						// Creates the resumable upload. Its callback then drives the entire chunk
						// loop and the finalize step.
						currentOperation = resumableUpload
								.create(false,
										callerTag,
										new RESTCallback() {
											@Override
											public final void onSuccess(RESTResponse result) {
												try {
													KeyValuePair[] headers = result
															.getHeaders();
													for (int i = 0; i < headers.length; i++) {
														KeyValuePair header = headers[i];

														if ("Location".equals(header
																.getKey())) {
															location = header
																	.getValue();
															// Only the first Location header is used.
															break;
														}
													}
													if (location == null) {
														throw new NullPointerException(
																"No location header in object.upload.resumable.create response");
													}
													// uploadChunk runs inside this callback, so any
													// failure in a chunk or in finalize ends up in
													// errors[0] and is rethrown below.
													uploadChunk();
												} catch (Throwable th) {
													errors[0] = th;
												}
											}

											@Override
											public final void onFailure(Throwable t) {
												errors[0] = t;
											}
										}, operationFactory.getAuthToken(),
										OSGOperationFactory.getContentType());
						currentOperation.run();

						if (!aborted && errors[0] != null) {
							throw errors[0];
						}

					}
				}
			}
		} // try end

		catch (Throwable th) {
			// Common failure path for every branch. It marks the upload aborted so that the next
			// run resumes, releases the current operation and the checksum stream, and then
			// reports the error.
			log.error(LOGTAG, th.getMessage(), th);
			aborted = true;
			if (currentOperation != null) {
				currentOperation.execute();
				currentOperation = null;
			}
			if (checksumStream != null) {
				try {
					checksumStream.close();
				} catch (IOException e) {
					log.error(LOGTAG, e.getMessage(), e);
				}
				checksumStream = null;
			}

			// The caller learns about the failure only through handleError. run itself does not
			// throw.
			operationFactory.handleError(th, callback);
		}
	}

	/**
	 * Sends PUT requests, each starting at offset, until offset reaches totalSize, then finalizes.
	 * A chunk ends early without throwing if aborted is set during its request.
	 */
	final void uploadChunk() throws Throwable {
		do {
			final int min;
			Throwable[] errors = new Throwable[1];
			errors[0] = null;
			// The stream is reopened after a restart, or when the server corrected the offset.
			// Skipping forward to offset means the hash covers only the bytes that are sent from
			// here on.
			if (checksumStream == null) {

				FileInputStream inStream = platform.getFileStreamFactory()
						.openInputStream(localFilePath);
				checksumStream = new ChecksumInputStream(inStream, platform,
						"SHA-256");
				// Skip on checksumStream
				long remain = offset;
				while (remain > 0) {
					long skipped = checksumStream.skip(remain);
					// skip can return zero, for example at end of file. Breaking here avoids
					// looping forever.
					if (skipped <= 0) {
						break;
					}
					remain -= skipped;
				}
			}
			// There is room for a second header only when an ETag is known.
			KeyValuePair[] headerParams = new KeyValuePair[(etag != null) ? 2
					: 1];
			// Example: with offset 1000, chunkSize 500 and totalSize 1200, min is 1200. With no
			// positive chunk size, min is always totalSize.
			if (chunkSize > 0) {
				min = Math.min(offset + chunkSize, totalSize);
			} else {
				min = totalSize;
			}
			// With no chunk limit, the range end is written as totalSize. Otherwise it is written
			// as min.
			if (chunkSize < 0) {
				headerParams[0] = new KeyValuePair("Content-Range", offset + "-"
						+ totalSize + "/" + totalSize);
			} else {
				headerParams[0] = new KeyValuePair("Content-Range", offset + "-"
						+ min + "/" + totalSize);
			}

			if (etag != null) {
				// Ties this PUT to the server state seen in the last response.
				headerParams[1] = new KeyValuePair("If-Match", etag);
			}
			// Number of bytes this PUT declares. With chunkSize -1, the BoundedInputStream places
			// no limit on the stream.
			final int len = min - offset;
			// Upload chunked stream
			BoundedInputStream chunk = new BoundedInputStream(checksumStream,
					chunkSize);
			currentOperation = dispatcher.putStream(false, chunk, len, fileName,
					null, location, headerParams, OSGOperationFactory.getContentType(), operationFactory.getAuthToken(), 
					callerTag, new RESTCallback() {		
				@Override
				public final void onSuccess(RESTResponse result) {
					try {
						// offset is advanced on success before the headers are read, so lastOffset
						// records the expected position. onDone is called once for each successful
						// chunk.
						offset = min;
						callback.onDone();
						KeyValuePair[] headers = result.getHeaders();
						int lastOffset = offset;
						etag = null;
						for (int i = 0; i < headers.length; i++) {
							KeyValuePair header = headers[i];
							if ("ETag".equals(header.getKey())) {
								etag = header.getValue();
							} else if ("Content-Range".equals(header.getKey())) {
								String rangeStr = header.getValue();
								rangeStr = rangeStr.substring(rangeStr.indexOf("-")+1);
								int slash = rangeStr.indexOf('/');
								if (slash >= 0) {
									rangeStr = rangeStr.substring(0, slash);
								}
								int largestByteOffset = Integer.parseInt(rangeStr);
								// The server reports a different offset than
								// expected: take the server's offset and drop the
								// checksum stream, so it is reopened and skipped
								// to the new offset before the next chunk.
								if (largestByteOffset + 1 != offset) {
									offset = largestByteOffset+1;
									checksumStream.close();
									checksumStream = null;
								}
							} else if ("Location".equals(header.getKey())) {
								// A Location header in the response replaces the upload URL for
								// later chunks and for finalize.
								location = header.getValue();
							}
						}
						if (etag == null) {
							throw new Exception("Missing, or invalid, ETag header in server response");
						}
						// Verify the checksum of the data sent so far against the
						// ETag, except on the final chunk and when the server
						// moved the offset.
						if (checksumEnabled && offset != totalSize && checksumStream != null) {
							// The running hash is checked only when the server accepted exactly
							// the expected range, because only then do the bytes read match the
							// bytes stored.
							String checksum = offset == lastOffset ? checksumStream
									.getCurrentChecksum()
									: null;
							if (checksum != null) {
								// The server's ETag is expected to be "SHA256-" followed by the
								// hash, compared without regard to case.
								if (!("SHA256-" + checksum)
										.equalsIgnoreCase(etag)) {
									// Abort the upload with a delete call, then
									// throw a checksum error so the upload is
									// halted.
									Throwable[] errors = new Throwable[1];
									errors[0] = null;
									
									// Deletes the partial upload at location. Even if the delete
									// succeeds, the checksum error thrown below still fails the
									// upload.
									currentOperation = dispatcher.delete(false,
											null, location, null, OSGOperationFactory.getContentType(),
											operationFactory.getAuthToken(), callerTag,
											new RESTCallback() {
										@Override
										public final void onSuccess(RESTResponse result) {
											errors[0] = null;
										}

										@Override
										public final void onFailure(Throwable t) {
											errors[0] = t;
										}
									});
									currentOperation.run();
									if (!aborted && errors[0] != null) {
										throw errors[0];
									}
									//  Throw checksum error
									throw new Exception(
											"Calculated checksum does not match value returned from server");
								}
							}
						}
					} catch (Throwable th) {
						errors[0] = th;
					}
				}

				@Override
				public final void onFailure(Throwable t) {
					errors[0] = t;
				}
			});

			currentOperation.run();

			// An abort during the request ends the loop quietly, without finalizing.
			if (aborted) {
				return;
			}
			if (errors[0] != null) {
				// Rethrow the exception
				throw errors[0];
			}

		} // End chunkupload
		while (offset < totalSize);
		// Reached only after the loop sees offset at or beyond totalSize.
		finalizeUpload();

	}

	/**
	 * Invoke finalize REST operation for resumable upload
	 */
	final void finalizeUpload() throws Throwable {
		// Take the final checksum, then close the checksum stream.
		if (checksumEnabled && checksum == null) {
			// The hash of every byte read through the stream gives the final checksum.
			checksum = "SHA256-" + checksumStream.getChecksum();
		}
		if (checksumStream != null) {
			checksumStream.close();
			checksumStream = null;
		}
		Throwable[] errors = new Throwable[1];
		errors[0] = null;
		KeyValuePair[] headerParams = new KeyValuePair[1];
		// With checksums on, the finalize request is conditioned on the file hash. Otherwise it is
		// conditioned on the last ETag.
		if (checksumEnabled) {
			headerParams[0] = new KeyValuePair("If-Match", checksum);
		} else {
			headerParams[0] = new KeyValuePair("If-Match", etag);
		}
		// Finalizes by POSTing to the upload URL with "/finalize" appended.
		currentOperation = dispatcher.post (false, null, location + "/finalize", headerParams, OSGOperationFactory.getContentType(), operationFactory.getAuthToken(),
				callerTag, new RESTCallback() {
			@Override
			public final void onSuccess(RESTResponse result) {
				try {
					InputStream inStream = null;
					try {
						inStream = result.getInputStream();
						JSONObject jsonObject = new JSONObject(
								OSGJSONConvertor.readString(inStream));
						result = new RESTResponse(result
								.getStatusCode(), result.getHeaders(),
								OSGJSONConvertor.toObject(jsonObject));
						// The caller receives the parsed finalize response as the result of the
						// whole upload.
						callback.onResponse(new LCCResponse(result));
					} finally {
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException e) {
								log.error(LOGTAG, e.getMessage(), e);
							}
						}
					}
				} catch (Throwable th) {
					errors[0] = th;
				}
			}

			@Override
			public final void onFailure(Throwable t) {
				errors[0] = t;
			}
		});
		currentOperation.run();
		// Failures that occur after an abort are not rethrown.
		if (!aborted && errors[0] != null) {
			throw errors[0];
		}
	}

	/**
	 * Together with getOffset, this lets a caller compute progress, for example offset 512 of 2048
	 * is a quarter sent.
	 */
	public final int getTotalSize() {
		return totalSize;
	}

	public final int getOffset() {
		return offset;
	}

}

/*
 * Adds attachment transfer to the base server store. Upload first checks that the local attachment
 * files fit in the remaining quota. It then pushes each file through an OSG upload operation,
 * swaps the local path for the server's content token, and hands the messages to the base upload.
 * Reading wraps the base iterator so each returned message has its attachments downloaded into a
 * local directory, with tokens rewritten to the local file paths. Both directions go through
 * executeWithRetry with an updater that refreshes the OSG factory's credentials. Five exception
 * kinds abort either call; other failures drop the message on upload and become
 * OSGDownloadException on download.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.MMOperationFactory;
import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.osg.DownloadOperation;
import com.bridato.lcc.osg.OSGOperationFactory;
import com.bridato.lcc.osg.UploadOperation;
import com.bridato.lcc.osg.model.Content;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.android.os.TextUtils;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ThreadUtils;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;

import org.apache.http.client.HttpClient;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.SneakyThrows;

@Singleton
public class ServerMessageStoreImpl extends AbstractServerMessageStore {

    /**
     * Directory that downloaded attachments are written into, each as a file named server_ plus a
     * random UUID.
     */
    private final String storageDir;

    private final UsageManager usageManager;

    final OSGOperationFactory osgOperationFactory;

    @Inject
    public ServerMessageStoreImpl(final AuthenticationManager authMgr, final ThreadUtils threadUtils,
            final Network network, final BatteryState battery, final Log log,
            final MMOperationFactory mmOperationFactory, OSGOperationFactory osgOperationFactory,
            final DataStorage dataStorage, final ApiConfigManager apiConfigManager, final UsageManager usageManager,
            HttpRequestHelper httpRequestHelper, final TextUtils textUtils) {
        super(authMgr, threadUtils, network, battery, log, mmOperationFactory, apiConfigManager,
                httpRequestHelper, textUtils);
        this.osgOperationFactory = osgOperationFactory;
        this.storageDir = dataStorage.getPublicFilesRootOrEmpty("ServerMessageStoreImpl") + "/mms/server";
        this.usageManager = usageManager;
        // Created up front so downloads have a directory to write into.
        new File(storageDir).mkdirs();
    }

    @Override
    @SneakyThrows
    public final String[] upload(List<Message> messages, PauseListener pauseListener, boolean proxySelected,
            String senderID) {

        // Before upload each attachment's content token is a local file path; files that do not
        // exist add nothing to the total.
        long dataSize = 0;

        for (Message m : messages) {
            for (Attachment a : (Vector<Attachment>) m.getAttachments()) {
                String file = a.getContentToken();
                if (file != null) {
                    File f = new File(file);
                    if (f.exists()) {
                        dataSize += f.length();
                    }
                }
            }
        }

        // Quota is checked only when there are bytes to send; e.g. with quota 1000 and 900 used,
        // 150 bytes of files exceed the 100 left and fail the whole upload before any transfer.
        if (dataSize > 0) {
            try {
                Usage usage = usageManager.fetchUsage(true);
                if (dataSize > (usage.getQuota() - usage.getUsed())) {
                    // Not caught by the ModelException handler, so it leaves the method unchanged;
                    // @SneakyThrows lets such checked exceptions escape without a throws clause.
                    throw new NotEnoughSpaceException();
                }
            } catch (ModelException e) {
                throw new MessageException(e);
            }
        }

        // An explicit iterator lets a failed message be removed while looping.
        Iterator<Message> msgIt = messages.iterator();

        while (msgIt.hasNext()) {
            Message m = msgIt.next();
            for (Attachment a : (Vector<Attachment>) m.getAttachments()) {
                String file = a.getContentToken();

                if (file != null) {
                    // A fresh callback for each operation, passed both to the operation and to
                    // executeWithRetry.
                    AbstractServerMessageStore$MessageLCCCallback callback = new AbstractServerMessageStore$MessageLCCCallback();
                    UploadOperation uploadOperation = osgOperationFactory.newUploadOperation(file,
                            a.getContentType(), true, createAdditionalParams(senderID), callback);

                    try {
                        LCCResponse response = executeWithRetry(callback, uploadOperation,
                                credentialsUpdater2, pauseListener, null, proxySelected, true);

                        if (response != null) {
                            // The token now names the server content instead of the local file,
                            // with checksum and size taken from the response; a response of
                            // another type leaves the attachment unchanged.
                            if (response.getObject() instanceof Content) {
                                Content content = (Content) response.getObject();
                                a.setContentToken(content.getContentToken());
                                a.setChecksum(content.getChecksum());
                                a.setSize(content.getSize());
                            }
                        } else {
                            // A null response is a plain MessageException, not one of the five
                            // aborting kinds, so the catch below drops the message.
                            throw new MessageException();
                        }
                    } catch (Throwable e) {
                        // These five kinds stop the whole upload; any other failure removes just
                        // this message and skips its remaining attachments, while later messages
                        // still go on.
                        if (e instanceof NotEnoughSpaceException || e instanceof NetworkNotAllowedException
                                || e instanceof BatteryException || e instanceof IllegalStateException
                                || e instanceof AuthNotReadyException) {
                            throw new MessageException(e);
                        } else {
                            msgIt.remove();
                            break;
                        }
                    } finally {
                        // Runs after every attempt, so the local file is deleted whether the
                        // upload worked, failed or aborted.
                        File f = new File(file);
                        f.delete();
                    }
                }
            }
        }

        // The base upload sends the remaining messages, now carrying server tokens, and its result
        // is returned.
        return super.upload(messages, pauseListener, proxySelected, senderID);
    }

    /**
     * Downloads each attachment that has a content token into a new file and points the token at
     * that file. It returns false only when the cancel handler reports cancellation, which is
     * checked before each attachment; earlier downloads stay in place.
     */
    @SneakyThrows
    private boolean downloadAttachments(Message message, CancelHandler cancelHandler, PauseListener pauseListener,
            boolean proxyServerSelected, String sessionId) {
        boolean success = true;
        for (Attachment a : (Vector<Attachment>) message.getAttachments()) {
            if (cancelHandler != null && cancelHandler.isCancelled()) {
                success = false;
                break;
            } else {
                if (a.getContentToken() != null) {
                    String attachFilePath = storageDir + "/server_" + UUID.randomUUID().toString();
                    AbstractServerMessageStore$MessageLCCCallback callback = new AbstractServerMessageStore$MessageLCCCallback();
                    DownloadOperation downloadOperation = osgOperationFactory.newDownloadOperation(
                            a.getContentToken(), attachFilePath, createAdditionalParams(sessionId), callback);
                    try {
                        LCCResponse response = executeWithRetry(callback, downloadOperation,
                                credentialsUpdater2, pauseListener, attachFilePath, proxyServerSelected, true);
                        if (response != null) {
                            a.setContentToken(attachFilePath);
                        } else {
                            throw new MessageException();
                        }
                    } catch (Throwable e) {
                        // Same five aborting kinds as upload; every other failure surfaces as
                        // OSGDownloadException, so one failed attachment fails the whole next
                        // call.
                        if (e instanceof NotEnoughSpaceException || e instanceof NetworkNotAllowedException
                                || e instanceof BatteryException || e instanceof IllegalStateException
                                || e instanceof AuthNotReadyException) {
                            throw new MessageException(e);
                        } else {
                            throw new OSGDownloadException(e);
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Wraps the base iterator so a message is returned only after its attachments are downloaded.
     */
    @Override
    public final MessageIterator messageIterator(final PauseListener pauseListener, final boolean proxyServerSelected,
            Date lastBackupDate, List<MessageType> includeTypes, String sessionId) {
        final MessageIterator delegate = super.messageIterator(pauseListener, proxyServerSelected, lastBackupDate,
                includeTypes, sessionId);

        return new MessageIterator() {
            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }

            @Override
            public Message next(CancelHandler cancelHandler) {
                Message message = delegate.next(cancelHandler);
                // A false result means cancellation, reported as CancellationException rather than
                // returning a message with partly downloaded attachments.
                if (!downloadAttachments(message, cancelHandler, pauseListener, proxyServerSelected, sessionId)) {
                    throw new CancellationException();
                }
                return message;
            }
        };
    }

    /**
     * Pushes the current user id and short-lived token into the OSG operation factory before
     * every attempt, like the base class does for the MM factory.
     */
    private AbstractServerMessageStore$CredentialsUpdater credentialsUpdater2 = new AbstractServerMessageStore$CredentialsUpdater() {
        @Override
        public void updateCredentials() {
            // The field initializer runs before the constructor assigns osgOperationFactory, but
            // this reads the field only when called, after construction has finished.
            osgOperationFactory.setClientId(authManager.getUserUid());
            osgOperationFactory.setAuthToken(authManager.getShortLivedToken());
        }
    };
}

/*
 * Sends messages to and reads them from a remote message service through MMOperationFactory.
 * Upload, delete, paged listing and counts all follow the same path: build an LCCOperation with a
 * new MessageLCCCallback, then pass it to executeWithRetry. That method pushes the current user id
 * and short-lived token into the shared factory on every attempt, so each request carries the
 * newest credentials. It also checks the battery and network gates, runs the operation, and reads
 * the result from the callback as soon as run() returns. It retries 5xx, 408 and 400/2950 failures
 * with a doubling delay, ends at once on other errors, and hands the outcome back as a response or
 * a thrown Throwable.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.MMOperationFactory;
import com.bridato.lcc.mm.model.Errors;
import com.bridato.lcc.mm.model.ImportResult;
import com.bridato.lcc.mm.model.ImportResults;
import com.bridato.lcc.mm.model.Link;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.android.os.TextUtils;
import com.bridato.syncdrive.android.model.atp.AtpAdditionalHttpParams;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ThreadUtils;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

public abstract class AbstractServerMessageStore implements ServerMessageStore {

    protected final AuthenticationManager authManager;
    protected final Log log;
    final MMOperationFactory operationFactory;
    final ApiConfigManager apiConfigManager;
    private final ThreadUtils threadUtils;
    private final Network network;
    private final BatteryState batteryState;
    private final HttpRequestHelper httpRequestHelper;
    private final TextUtils textUtils;
    /**
     * Called before each attempt in executeWithRetry. It copies the user id and short-lived token
     * from authManager into the factory, so a token refreshed between attempts is used by the next
     * one.
     */
    AbstractServerMessageStore$CredentialsUpdater credentialsUpdater = new AbstractServerMessageStore$CredentialsUpdater() {

        @Override
        public void updateCredentials() {
            AbstractServerMessageStore.this.operationFactory.setCredentials(
                    AbstractServerMessageStore.this.authManager.getUserUid(),
                    AbstractServerMessageStore.this.authManager.getShortLivedToken());
        }

    };

    protected AbstractServerMessageStore(AuthenticationManager authManager, ThreadUtils threadUtils,
                                         Network network, BatteryState batteryState, Log log,
                                         final MMOperationFactory operationFactory,
                                         ApiConfigManager apiConfigManager,
                                         HttpRequestHelper httpRequestHelper, TextUtils textUtils) {
        this.authManager = authManager;
        this.threadUtils = threadUtils;
        this.network = network;
        this.batteryState = batteryState;
        this.log = log;
        this.operationFactory = operationFactory;
        this.apiConfigManager = apiConfigManager;
        this.httpRequestHelper = httpRequestHelper;
        this.textUtils = textUtils;
    }

    /**
     * Posts all messages in one request and returns server ids in the same order as the input. An
     * empty list returns null without any request. Every failure, including a wrong result shape,
     * reaches the caller as MessageException through sneakyThrow.
     */
    @Override
    public String[] upload(List<Message> messages, ServerMessageStore.PauseListener pauseListener, boolean bypassNetworkCheck, final String transactionId) {
        try {
            int numMessages = messages.size();

            // Stays null when there are no messages, so callers get null rather than an empty
            // array.
            String[] ids = null;
            if (numMessages > 0) {
                ids = new String[numMessages];
                Messages messagesObj = new Messages();
                for (Message message : messages) {
                    messagesObj.getMessages().add(message);
                }

                AbstractServerMessageStore$MessageLCCCallback lccCallback = new AbstractServerMessageStore$MessageLCCCallback();
                LCCOperation lccOperation = operationFactory.createPostOperation(messagesObj, createAdditionalParams(transactionId), lccCallback);

                try {
                    LCCResponse lccResponse = executeWithRetry(lccCallback,
                            lccOperation, credentialsUpdater, pauseListener, null, bypassNetworkCheck, true);

                    // A response that is not ImportResults, or whose result count differs from the
                    // number sent, cannot be matched back to the input and ends in
                    // MessageException.
                    if (lccResponse.getObject() instanceof ImportResults) {
                        ImportResults importResults = (ImportResults) lccResponse.getObject();
                        // Position i of the results is taken to belong to messages.get(i). For
                        // example, 3 messages with 3 results fill ids[0..2], while 3 messages with
                        // 2 results throw.
                        if (importResults.getImportResults() != null &&
                                importResults.getImportResults().size() == numMessages) {
                            for (int i = 0; i < numMessages; i++) {
                                if (importResults.getImportResults().get(i) instanceof ImportResult) {
                                    ImportResult importResult = (ImportResult) importResults.getImportResults().get(i);
                                    if (importResult.getId() != null) {
                                        ids[i] = importResult.getId();
                                    } else if (importResult.getError() != null) {
                                        log.error("AbstractServerMessageStore",
                                                "Received error (%s, %s) importing message with client id: %s",
                                                importResult.getError().getCode(),
                                                importResult.getError().getMessage(),
                                                messages.get(i).getId());
                                        ids[i] = null;
                                    } else {
                                        log.error("AbstractServerMessageStore",
                                                "No id or error in import result for message with client id: %s",
                                                messages.get(i).getId());
                                        ids[i] = null;
                                    }

                                } else {
                                    throw new MessageException("Unexpected type: " +
                                            importResults.getImportResults().get(i).getClass());
                                }
                            }
                        } else {
                            throw new MessageException();
                        }
                    } else {
                        throw new MessageException();
                    }
                } catch (MessageException e) {
                    // Rethrown unchanged so that it is not wrapped a second time by the catch
                    // below.
                    throw e;
                } catch (Throwable e) {
                    throw new MessageException(e);
                }
            }
            return ids;
        } catch (Throwable throwable) {
            // the method declares no checked exceptions, so MessageException is passed on unchecked
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns null when transactionId is null, so the request carries no extra parameters.
     * Otherwise it returns params holding one x-tx-id header with that value.
     */
    protected static AtpAdditionalHttpParams createAdditionalParams(final String transactionId) {
        AtpAdditionalHttpParams atpAdditionalHttpParams = null;
        if(transactionId != null) {
            atpAdditionalHttpParams = new AtpAdditionalHttpParams();
            atpAdditionalHttpParams.addHeader("x-tx-id", transactionId);
        }
        return atpAdditionalHttpParams;
    }

    /**
     * Deletes all given server ids in one request. Every failure from executeWithRetry, including
     * battery, network and auth exceptions, is wrapped in MessageException.
     */
    @Override
    public final void deleteMessages(List<String> messagesIds, ServerMessageStore.PauseListener pauseListener, boolean bypassNetworkCheck, final String transactionId)
            throws MessageException {
        String[] ids = new String[messagesIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = messagesIds.get(i);
        }

        AbstractServerMessageStore$MessageLCCCallback lccCallback = new AbstractServerMessageStore$MessageLCCCallback();
        LCCOperation lccOperation = operationFactory.createDeleteOperation(ids, createAdditionalParams(transactionId), lccCallback);
        LCCResponse lccResponse = null;
        try {
            lccResponse = executeWithRetry(lccCallback,
                    lccOperation, credentialsUpdater, pauseListener,
                    null, bypassNetworkCheck, true);
        } catch (Throwable throwable) {
            throw new MessageException(throwable);
        }

        if (lccResponse == null) {
            throw new MessageException();
        }
    }

    /**
     * Returns a lazy iterator over server messages in ascending order. No request is made until
     * hasNext or next needs a page, and each later page is reached through the server's next link.
     */
    @Override
    public ServerMessageStore.MessageIterator messageIterator(final ServerMessageStore.PauseListener pauseListener,
                                           final boolean bypassNetworkCheck, final Date since,
                                           final List<MessageType> messageTypes, final String transactionId) {
        return new ServerMessageStore.MessageIterator() {
            // messages is the unread part of the current page and becomes null once it is used up.
            // fetched records that the first query succeeded, and nextPageUrl is the link to the
            // page after the current one.
            private ArrayList<Message> messages;
            private int index;
            private boolean fetched;
            private String nextPageUrl;

            // A non-null buffer always has at least one unread item, because next clears it after
            // handing out the last one. A null buffer means a request is needed.
            @Override
            public final boolean hasNext() {
                return messages != null || fetchNextPage();
            }

            @Override
            public final Message next(CancelHandler cancelHandler) {
                if (messages == null && !fetchNextPage()) {
                    throw new NoSuchElementException();
                }
                // When index reaches the page size, the buffer is dropped, so the next hasNext or
                // next call fetches the following page.
                Message message = messages.get(index++);
                if (index == messages.size()) {
                    messages = null;
                    index = 0;
                }
                return message;
            }

            // Fetches the first page with query parameters and each later page through its stored
            // link. It returns true when a non-empty page is buffered. It returns false on an
            // empty page or when no next link exists. A response of the wrong type ends in
            // MessageException.
            private boolean fetchNextPage() {
                try {
                    if (!fetched) {
                        AbstractServerMessageStore$MessageLCCCallback lccCallback = new AbstractServerMessageStore$MessageLCCCallback();
                        final int pageSize = apiConfigManager.getMessagePageSize();
                        // Moves the lower bound 1 ms earlier, for example since at 1000 ms queries
                        // from 999 ms. A null since stays null.
                        Date date = since == null ? since : new Date(since.getTime() - 1L);
                        String[] types = null;
                        // An empty type list leaves types null, so no type filter is sent.
                        if (messageTypes.size() > 0) {
                            types = new String[messageTypes.size()];
                            for (int i = 0; i < messageTypes.size(); i++) {
                                types[i] = messageTypes.get(i).toString();
                            }
                        }
                        LCCOperation lccOperation = operationFactory.createMessagesOperation(pageSize, types, null, date, "asc", createAdditionalParams(transactionId), lccCallback);
                        try {
                            LCCResponse lccResponse = executeWithRetry(lccCallback,
                                    lccOperation, credentialsUpdater, pauseListener, null, bypassNetworkCheck, true);
                            if (lccResponse != null && lccResponse.getObject() instanceof Messages) {
                                // Set only after a successful response, so a failed first query is
                                // sent again as a first query on the next call.
                                fetched = true;
                                Messages messagesObj = (Messages) lccResponse.getObject();
                                Vector<Message> messagesV = messagesObj.getMessages();
                                // In case of no messages we should quit the loop
                                if (messagesV.size() > 0) {
                                    messages = new ArrayList<Message>();
                                    for (Message message : messagesV) {
                                        messages.add(message);
                                    }
                                    nextPageUrl = null;
                                    // On the first page, a next link is looked for only when the
                                    // page is full. For example, with page size 50, a page of 30
                                    // leaves nextPageUrl null, and the next fetch returns false.
                                    if (messagesV.size() == pageSize) {
                                        for (Link link : (Vector<Link>) messagesObj.getLinks()) {
                                            if ("next".equals(link.getRel())) {
                                                nextPageUrl = link.getHref();
                                                break;
                                            }
                                        }
                                    }
                                    index = 0;
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        } catch (Throwable throwable) {
                            throw new MessageException(throwable);
                        }
                    } else {
                        // Later pages follow the stored link. When no link is stored, iteration
                        // ends.
                        if (nextPageUrl != null) {
                            AbstractServerMessageStore$MessageLCCCallback lccCallback = new AbstractServerMessageStore$MessageLCCCallback();
                            LCCOperation lccOperation = operationFactory.createGetOperation(nextPageUrl, createAdditionalParams(transactionId), lccCallback);
                            try {
                                LCCResponse lccResponse = executeWithRetry(lccCallback,
                                        lccOperation, credentialsUpdater, pauseListener, null, bypassNetworkCheck, true);
                                if (lccResponse != null && lccResponse.getObject() instanceof Messages) {
                                    fetched = true;
                                    Messages messagesObj = (Messages) lccResponse.getObject();
                                    // In case of no messagesV we should quit the loop
                                    if (messagesObj.getMessages().size() > 0) {
                                        messages = new ArrayList<Message>();
                                        for (Message message : (Vector<Message>) messagesObj.getMessages()) {
                                            messages.add(message);
                                        }
                                        nextPageUrl = null;
                                        // Unlike the first page, later pages take the next link
                                        // whatever their size.
                                        for (Link link : (Vector<Link>) messagesObj.getLinks()) {
                                            if ("next".equals(link.getRel())) {
                                                nextPageUrl = link.getHref();
                                                break;
                                            }
                                        }
                                        index = 0;
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            } catch (Throwable throwable) {
                                throw new MessageException(throwable);
                            }
                        } else {
                            return false;
                        }
                    }
                    // Reached only when a response is not a Messages object.
                    throw new MessageException();
                } catch (Throwable throwable) {
                    // the iterator methods declare no checked exceptions, so MessageException is passed on unchecked
                    throw sneakyThrow(throwable);
                }
            }
        };
    }

    /**
     * Fetches message counts in a single call. It skips the network check and, because isSync is
     * false, the battery check as well. A response of the wrong type, or any failure, becomes
     * MessageException.
     */
    @Override
    public final MessagesCounts getCounts() throws MessageException {
        AbstractServerMessageStore$MessageLCCCallback lccCallback = new AbstractServerMessageStore$MessageLCCCallback();
        LCCOperation lccOperation = operationFactory.createCountsOperation(null, lccCallback);

        try {
            LCCResponse lccResponse = executeWithRetry(lccCallback,
                    lccOperation, credentialsUpdater, null, null, true, false);

            if (lccResponse != null && lccResponse.getObject() instanceof MessagesCounts) {
                return (MessagesCounts) lccResponse.getObject();
            }
        } catch (Throwable throwable) {
            throw new MessageException(throwable);
        }

        throw new MessageException();
    }

    /**
     * Runs the operation up to maxAttempts times and returns the first response. It throws
     * NotEnoughSpaceException for 403/2903, throws the original error for any other status that is
     * not retried or once attempts run out, and throws IllegalStateException when the loop ends
     * without an outcome.
     */
    protected final LCCResponse executeWithRetry(AbstractServerMessageStore$MessageLCCCallback lccCallback,
                                                 LCCOperation lccOperation, AbstractServerMessageStore$CredentialsUpdater credentialsUpdater,
                                                 ServerMessageStore.PauseListener pauseListener, String fileToDelete, boolean bypassNetworkCheck, boolean isSync)
            throws Throwable {
        // The base delay in milliseconds. It doubles after each sleep, even when a Retry-After
        // header set that sleep.
        int retryAfter = apiConfigManager.getMessageRetryDelay();
        log.verbose("AbstractServerMessageStore", "retryAfter = %d", retryAfter);
        final int maxAttempts = apiConfigManager.getMessageMaxAttempts();
        log.verbose("AbstractServerMessageStore", "maxAttempts = %d", maxAttempts);

        // Fails early with AuthNotReadyException when the id or token is still missing after
        // asking authManager for a token.
        if (isCredentialsMissing()) {
            ensureAuthenticated();
        }
        
        // A maxAttempts of zero or less skips the loop and goes straight to IllegalStateException.
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            log.verbose("AbstractServerMessageStore", "Attempt #%d...", (attempt + 1));
            credentialsUpdater.updateCredentials();
            // The file, if one is given and exists, is deleted before each attempt, and the result
            // of delete is not checked.
            if (fileToDelete != null) {
                File fileToBeDeleted = new File(fileToDelete);
                if (fileToBeDeleted.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    fileToBeDeleted.delete();
                }
            }
            // Checked on every attempt, so a sync stops partway through retries once the battery
            // is no longer OK.
            if (isSync && !batteryState.isBatteryOk()) {
                throw new BatteryException("Battery not OK");
            }
            
            if (!bypassNetworkCheck && !network.isAllowed()) {
                throw new NetworkNotAllowedException("Network not allowed");
            }
            
            // Captured before run() so the auth check below receives the token that was actually
            // sent, even if authManager changes it during the request.
            String shortLivedTokenBeforeRequest = this.authManager.getShortLivedToken();
            lccOperation.run();

            // The response is checked first. The callback is shared by all attempts and never
            // cleared, so a response from a later attempt wins over an error left from an earlier
            // one.
            if (lccCallback.response != null) {
                return lccCallback.response;
            } else if (lccCallback.error != null) {
                if (lccCallback.error instanceof LCCException) {
                    LCCException lccException = (LCCException) lccCallback.error;

                    log.verbose("AbstractServerMessageStore", "Status code = %d", lccException.getStatusCode());
                    if (this.httpRequestHelper != null) {
                        this.httpRequestHelper.checkLccAuthError(lccException, shortLivedTokenBeforeRequest, false);
                    }
                    // Stays 0 unless a retried response carries a numeric Retry-After header, and
                    // 0 selects the base delay.
                    int retryAfterResponseHeader = 0;
                    if (lccException.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // Either throws AuthNotReadyException or returns, and in the second case
                        // the request is retried after the base delay with freshly pushed
                        // credentials.
                        ensureAuthenticated();
                    } else if (lccException.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN &&
                            lccException.getObject() != null &&
                            lccException.getObject() instanceof Errors &&
                            ((Errors) lccException.getObject()).getErrors() != null &&
                            ((Errors) lccException.getObject()).getErrors().size() > 0 &&
                            ((Errors) lccException.getObject()).getErrors().get(0) instanceof
                                    com.bridato.lcc.mm.model.Error &&
                            ((com.bridato.lcc.mm.model.Error) ((Errors) lccException.getObject())
                                    .getErrors().get(0)).getCode() != null &&
                            ((com.bridato.lcc.mm.model.Error) ((Errors) lccException.getObject())
                                    .getErrors().get(0)).getCode() == 2903) {
                        // Only the first entry of the error list is examined, and its message
                        // becomes the exception's message.
                        log.error("AbstractServerMessageStore", "Received 403/2903");
                        throw new NotEnoughSpaceException(((com.bridato.lcc.mm.model.Error) ((Errors) lccException
                                .getObject()).getErrors().get(0)).getMessage());
                    } else if (lccException.getStatusCode() / 100 == 5 ||
                            lccException.getStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                            (lccException.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST &&
                                    lccException.getObject() != null
                                    && lccException.getObject() instanceof Errors &&
                                    ((Errors) lccException.getObject()).getErrors() != null &&
                                    ((Errors) lccException.getObject()).getErrors().size() > 0 &&
                                    ((Errors) lccException.getObject()).getErrors().get(0) instanceof
                                            com.bridato.lcc.mm.model.Error &&
                                    ((com.bridato.lcc.mm.model.Error) ((Errors) lccException.getObject())
                                            .getErrors().get(0)).getCode() != null &&
                                    ((com.bridato.lcc.mm.model.Error) ((Errors) lccException.getObject())
                                            .getErrors().get(0)).getCode() == 2950)) {
                        // Each Retry-After header is parsed as whole seconds, and the last one
                        // that parses wins. A value that is not a number, such as a date, leaves
                        // the base delay.
                        for (KeyValuePair headerPair : lccException.getHeaders()) {
                            if ("Retry-After".equalsIgnoreCase(headerPair.getKey())) {
                                log.verbose("AbstractServerMessageStore", "Retry-After = %s",
                                        headerPair.getValue());
                                try {
                                    retryAfterResponseHeader = Integer.parseInt(headerPair.getValue());
                                } catch (NumberFormatException numberFormatException) {
                                    // malformed header: keep the default delay
                                }
                            }
                        }
                    } else {
                        // Any other status, for example 404, is not retried, and the original
                        // LCCException reaches the caller.
                        log.error("AbstractServerMessageStore",
                                "Not retrying request (Not a 5xx or 408 or 400/2950 response)");
                        throw lccCallback.error;
                    }

                    // The last attempt never sleeps. For example, with 3 attempts, a failure on
                    // attempt index 2 throws here.
                    if (attempt == maxAttempts - 1) {
                        log.error("AbstractServerMessageStore",
                                "Not retrying request (Reached max number of attempts)");
                        throw lccCallback.error;
                    }
                    try {
                        if (pauseListener != null) {
                            // Runs before the sleep, so a paused caller holds the retry here.
                            pauseListener.checkPaused();
                        }
                        if (retryAfterResponseHeader != 0) {
                            log.verbose("AbstractServerMessageStore",
                                    "Retrying in %d seconds...", retryAfterResponseHeader);
                            // Converts seconds to milliseconds, for example Retry-After 5 gives a
                            // 5000 ms sleep.
                            threadUtils.sleep(retryAfterResponseHeader * 1000);
                        } else {
                            log.verbose("AbstractServerMessageStore",
                                    "Retrying in %d milliseconds...", retryAfter);
                            threadUtils.sleep(retryAfter);
                        }
                        // With a base delay of 1000 ms and no header, the sleeps are 1000 ms and
                        // then 2000 ms.
                        retryAfter *= 2;
                    } catch (InterruptedException e) {
                        log.error("AbstractServerMessageStore", "InterruptedException received, stopping");
                        // An interruption during the pause check or the sleep ends retrying, which
                        // leads to IllegalStateException.
                        break;
                    }
                } else {
                    // Errors that are not LCCException, such as I/O errors raised inside the
                    // operation, are never retried.
                    log.errorWithThrowable("AbstractServerMessageStore", "Got a non LCC exception",
                            lccCallback.error);
                    throw lccCallback.error;
                }
            } else {
                // Neither field was set by run(), so there is no outcome to return or retry.
                break;
            }
        }

        throw new IllegalStateException();
    }

    /**
     * Throws AuthNotReadyException when authManager gives no token, including when getAuthToken
     * throws ModelException, or when the user id or short-lived token is still empty afterwards.
     */
    private void ensureAuthenticated() throws AuthNotReadyException {

        SnsAuthToken snsAuthToken = null;
        try {
            snsAuthToken = this.authManager.getAuthToken();
        } catch (ModelException e) {
            e.printStackTrace();
        }

        if (snsAuthToken == null || isCredentialsMissing()) {
            throw new AuthNotReadyException("Authentication is not ready. Possibly showing login UI.");
        }
    }

    /**
     * Returns true when either the user id or the short-lived token is empty according to
     * TextUtils.isEmpty.
     */
    private boolean isCredentialsMissing() {
        String userUid = this.authManager.getUserUid();
        String shortLivedToken = this.authManager.getShortLivedToken();

        return TextUtils.isEmpty(userUid) || TextUtils.isEmpty(shortLivedToken);
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, is rethrown without
     * being wrapped or declared. The RuntimeException return type is never produced, and it lets
     * callers write throw sneakyThrow(...) so the compiler sees that path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

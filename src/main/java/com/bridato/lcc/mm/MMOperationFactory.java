/*
 * Creates the message operations and holds the state they share. That state is a REST dispatcher
 * configured with the message content type and the Errors class, HTTP helpers, a date formatter,
 * and a mutable token and user id. Each create method returns an operation that reads the token,
 * userUid and default server only when it runs. setToken and setUserUid, or setCredentials, must
 * therefore be called before run, and they also affect operations already created. readStream and
 * getContentType are package helpers used by the operations and callbacks.
 */
package com.bridato.lcc.mm;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.mm.model.Errors;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.rest.RESTDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class MMOperationFactory {

    private Log log;

    private Configuration configuration;

    /**
     * The first entry is the content type every operation sends. It is also the prefix
     * MMRESTCallback looks for when deciding to parse an error body.
     */
    static final String[] contentTypes = new String[] { "application/vnd.bridato.message-1.0+json" };

    String userUid;

    RESTDispatcher dispatcher;

    HttpUtils httpUtils;

    DateFormatter dateFormatter;

    String token;

    /**
     * This is the pattern given to DateFormatter for the date filters of createMessagesOperation.
     * Because it is static and not final, a change applies to every later request from every
     * factory.
     */
    static String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

    public MMOperationFactory(Platform platform, Configuration configuration, String userName, String userPass) {
        this.configuration = configuration;
        log = platform.getLog();
        log.debug("MMOperationFactory", "MMOperationFactory constructor");
        HttpManager httpManager = platform.getHttpManager();
        LCCObject[] objects = { new MMObject() };
        Class<? extends Errors> errorClass = (new Errors()).getClass();
        // The dispatcher is told about MMObject and the Errors class, and this same dispatcher is
        // shared by every operation built from this factory.
        dispatcher = new RESTDispatcher(httpManager, objects, errorClass, null, contentTypes,
                "http://mm.example/ns/1.0", log);
        httpUtils = new HttpUtils(platform);
        dateFormatter = platform.getDateFormatter();
        // Both start null. An operation run before they are set sends a null token, and the import
        // operation fails on a null userUid.
        token = null;
        userUid = null;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    /**
     * Sets the user and the token together, as a caller refreshing both before each attempt does.
     */
    public final void setCredentials(String userUid, String token) {
        this.userUid = userUid;
        this.token = token;
    }

    public final String getToken() {
        return this.token;
    }

    static String getContentType() {
        return contentTypes[0];
    }

    /**
     * The arguments are passed on in a different order than the parameters: requestData is not
     * forwarded, accountId goes into the query slot, beforeDate into the first date slot and
     * sinceDate into the last date slot.
     */
    public final LCCOperation createMessagesOperation(final Integer limit, final String[] types, final Date beforeDate,
            final Date sinceDate, final String accountId, final Object requestData, LCCCallback resultCallback) {
        return new MMOperationFactory$1(this, resultCallback, requestData, resultCallback, types, accountId, beforeDate,
                sinceDate, limit);
    }

    public final LCCOperation createGetOperation(final String messageId, final Object requestData,
            LCCCallback resultCallback) {
        // The same resultCallback is used both as the base operation's failure callback and as the
        // callback for the REST reply.
        return new MMOperationFactory$2(this, resultCallback, messageId, requestData, resultCallback);
    }

    public final LCCOperation createCountsOperation(final Object requestData, LCCCallback resultCallback) {
        return new MMOperationFactory$3(this, resultCallback, null, resultCallback);
    }

    public final LCCOperation createDeleteOperation(final String[] messageIds, final Object requestData,
            LCCCallback resultCallback) {
        // requestData becomes the target handed to the dispatcher with the request.
        return new MMOperationFactory$5(this, resultCallback, requestData, resultCallback, messageIds);
    }

    public final LCCOperation createPostOperation(final Messages messages, final Object requestData,
            LCCCallback resultCallback) {
        return new MMOperationFactory$7(this, resultCallback, messages, requestData, resultCallback);
    }

    final String getDefaultServer() {
        // The value is read from configuration on every call, so a changed defaultServer value
        // applies to the next operation that runs.
        return configuration.getStringValue("defaultServer");
    }

    static String readStream(InputStream inStream) throws IOException {
        // No charset is given to InputStreamReader, so the bytes are decoded with the platform's
        // default charset.
        InputStreamReader in = new InputStreamReader(inStream);

        StringBuffer contents = new StringBuffer();
        int read;
        char[] buf = new char[2048];
        while (true) {
            // Reads up to 2048 chars at a time until end of stream is reached. An empty stream
            // yields an empty string, never null.
            read = in.read(buf, 0, 2048);
            if (read == -1)
                break;
            contents.append(buf, 0, read);
        }
        // The caller's stream is closed here, so the callers' own close in finally runs on a
        // stream that is already closed. If a read throws, this close is skipped and only the
        // caller's finally closes it.
        inStream.close();
        return contents.toString();
    }

}

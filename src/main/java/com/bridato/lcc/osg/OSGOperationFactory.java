/*
 * Creates upload and download operations for the OSG service and holds what they share:
 * configuration, the auth token, the client id, and one RESTDispatcher and HttpUtils built in the
 * constructor. Operations read the token, client id and default server back from the factory when
 * they build their requests, so values set through the setters before that point are the ones
 * sent. The static helpers turn a successful response body into an OSG object, and handleError
 * turns a REST error with an OSG JSON body into a RESTException carrying parsed Errors. findHeader
 * does the header lookups both need.
 */
package com.bridato.lcc.osg;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.osg.model.Errors;
import com.bridato.lcc.osg.model.OSGObject;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTException;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserFactory;

public class OSGOperationFactory {
    /**
     * The only accepted media type; handleError also uses it as a prefix test to decide whether an
     * error body is OSG JSON.
     */
    private static final String[] acceptTypes = new String[]{"application/vnd.bridato.object-1.0+json"};
    private Configuration configuration;
    private Log log;
    String authToken;
    String clientId;
    private Platform platform;
    RESTDispatcher dispatcher;
    HttpUtils httpUtils;

    /**
     * With Content-Type application/vnd.bridato.object-1.0+json; charset=utf-8 the prefix test
     * passes, and a non-empty body is parsed into Errors inside a new RESTException with no
     * stream. A null stream or an empty body reports the original exception, and a parse failure
     * reports the parse exception instead.
     */
    final void handleError(Throwable toutLibError, LCCCallback callback) {
        if (toutLibError instanceof RESTException) {
            RESTException restException = (RESTException) toutLibError;
            InputStream errorStream = restException.getInputStream();
            KeyValuePair[] headers = restException.getHeaders();
            String contentType = findHeader(headers, "Content-Type");
            // A missing Content-Type gives null and falls to the else branch, like any other type.
            if (contentType != null && contentType.startsWith(acceptTypes[0])) {
                try {
                    if (errorStream != null) {
                        String json = OSGJSONConvertor.readString(errorStream);
                        if (json != null && !json.equals("")) {
                            toutLibError = new RESTException(restException.getStatusCode(), headers, OSGJSONConvertor.toErrors(new JSONObject(json)), (InputStream) null, (Throwable) null);
                            callback.onFailure(ThrowableMapper.map(toutLibError));
                        } else {
                            callback.onFailure(ThrowableMapper.map(toutLibError));
                        }
                    } else {
                        callback.onFailure(ThrowableMapper.map(toutLibError));
                    }
                } catch (Throwable convertingException) {
                    callback.onFailure(ThrowableMapper.map(convertingException));
                } finally {
                    // The stream is closed here only in the OSG JSON branch; in the other branch
                    // it is passed on unread inside the new RESTException.
                    if (errorStream != null) {
                        try {
                            errorStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                restException = new RESTException(restException.getStatusCode(), headers, (LCCObject) null, errorStream, (Throwable) null);
                callback.onFailure(ThrowableMapper.map(restException));
            }
        } else {
            callback.onFailure(ThrowableMapper.map(toutLibError));
        }
    }

    public OSGOperationFactory(Platform platform, Configuration configuration, String defaultServer, String authToken) {
        this.configuration = configuration;
        this.platform = platform;
        this.log = this.platform.getLog();
        this.log.debug("OSGOperationFactory", "OSGOperationFactory constructor");
        HttpManager httpManager = this.platform.getHttpManager();
        LCCObject[] clientObjects = new LCCObject[]{new OSGObject()};
        this.dispatcher = new RESTDispatcher(httpManager, clientObjects, (new Errors()).getClass(), (XmlPullParserFactory) null, acceptTypes, "http://osg.bridato.com/ns/1.0", this.log);
        this.httpUtils = new HttpUtils(this.platform);
        this.authToken = null;
        this.clientId = null;
    }

    public final void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public final void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public final String getAuthToken() {
        return this.authToken;
    }

    public final String getClientId() {
        return this.clientId;
    }

    final String getDefaultServer() {
        return this.configuration.getStringValue("defaultServer");
    }

    /**
     * A non-numeric bufferSize setting throws NumberFormatException when an operation is created,
     * since both factory methods call this.
     */
    private int getBufferSize() {
        return Integer.parseInt(this.configuration.getStringValue("bufferSize"));
    }

    public final UploadOperation newUploadOperation(String contentToken, String filePath, Boolean forceUpdate, Object requestObject, LCCCallback callback) {
        return new UploadOperation(this, contentToken, filePath, forceUpdate, this.getBufferSize(), -1, false, requestObject, callback, this.dispatcher, this.httpUtils, this.platform);
    }

    public final DownloadOperation newDownloadOperation(String contentToken, String filePath, Object requestObject, LCCCallback callback) {
        return new DownloadOperation(this, contentToken, filePath, this.getBufferSize(), requestObject, callback, this.dispatcher, this.httpUtils, this.platform);
    }

    /**
     * Reads the whole body as a string, parses it as JSON and converts it to an object. Because
     * onResponse is called inside the try, an exception it throws is also reported through
     * onFailure. The stream is closed whether or not parsing succeeds.
     */
    static void parseResponse(OSGOperationFactory factory, RESTResponse result, LCCCallback callback) {
        InputStream inputStream = null;

        try {
            inputStream = result.getInputStream();
            JSONObject json = new JSONObject(OSGJSONConvertor.readString(inputStream));
            RESTResponse parsedResponse = new RESTResponse(result.getStatusCode(), result.getHeaders(), OSGJSONConvertor.toObject(json));
            callback.onResponse(new LCCResponse(parsedResponse));
        } catch (Throwable throwable) {
            callback.onFailure(ThrowableMapper.map(throwable));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * The match is case-insensitive and the first match wins, so content-type finds Content-Type;
     * returns null when no header matches.
     */
    static String findHeader(KeyValuePair[] headers, String name) {
        for (int i = 0; i < headers.length; ++i) {
            KeyValuePair header = headers[i];
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }

        return null;
    }

    static String getContentType() {
        return acceptTypes[0];
    }
}

package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpResponse;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.serialization.DataModelSerializer;
import com.bridato.serialization.PropertyInfo;

import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * Manages the HTTP interactions needed to interact with a REST-style 
 * XML web service.  
 * <ul>
 *   <li>Serializes and parses messages.  Responses whose expected type
 *   is not a parsable type are returned as an InputStream.</li>
 *   <li>Supports both streaming and non-streaming transfers</li>
 *   <li>Encapsulates asynchronous operations</li>
 * </ul>
 *
 */
public class RESTDispatcher {

    private static final String CLASS_TAG = "RESTDispatcher";

    HttpManager httpManager;

    String namespace;

    XmlPullParserFactory parserFactory;

    public DataModelSerializer serializer;

    private String[] allowedPrefixes;

    private Class errorType;

    private Log log;
    
    
    /**
     * dataTypes are handed to the serializer used for parsing responses and serializing request
     * objects; allowedPrefixes decides which expected types get parsed; a null errorType disables
     * the error-object check.
     */
    public RESTDispatcher(HttpManager httpManager, LCCObject[] dataTypes, Class errorType,
            XmlPullParserFactory parserFactory, String[] allowedPrefixes, String namespace, Log log) {
        this.errorType = errorType;
        this.serializer = new DataModelSerializer(dataTypes, log);
        this.httpManager = httpManager;
        this.parserFactory = parserFactory;
        this.allowedPrefixes = allowedPrefixes;
        this.namespace = namespace;
        this.log = log;
    }

    
    /**
     * Starts an HTTP post operation without streaming the content
     *  
     * @param secure use HTTPS if true
     * @param headers headers to send 
     * @param path if non-null, overrides the server root for this request
     * @param params HTTP parameters to send
     * @param contentType mime type of the request message body
     * @param accepts requested mime type of the response
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation post(final boolean secure, final KeyValuePair[] headers, 
            final String path, final KeyValuePair[] params, final String contentType, 
            final String accepts, final Object body, final RESTCallback callback) {
        // The callback is passed twice, once for failures while building or running the operation
        // and once for the HTTP result.
        return new RESTDispatcher$1(this, callback, secure, headers, path, params, contentType,
                accepts, body, callback);
    }

    /**
     * Starts an HTTP post operation with a streamable input
     *  
     * @param secure use HTTPS if true
     * @param stream message body to send
     * @param streamLength size of the message body to send
     * @param path if non-null, overrides the server root for this request
     * @param headers headers to send
     * @param accepts requested mime type of the response
     * @param params HTTP parameters to send
     * @param contentType mime type of the request message body
     * @param fileName if non-null, sets the filename header
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation postStream(final boolean secure, final InputStream stream, final int streamLength, 
            final String path, final KeyValuePair[] headers, final String accepts, final KeyValuePair[] params, 
            final String contentType, final String fileName, final Object body, final RESTCallback callback) {
        return new RESTDispatcher$2(this, callback, secure, stream, streamLength, path, contentType,
                headers, accepts, params, fileName, body, callback);
    }
    
    
    /**
     * Starts an HTTP post operation with non-streamable byte array input
     *  
     * @param secure use HTTPS if true
     * @param bytes message body to send
     * @param path if non-null, overrides the server root for this request
     * @param headers headers to send
     * @param accepts requested mime type of the response
     * @param params HTTP parameters to send
     * @param contentType mime type of the request message body
     * @param fileName if non-null, sets the filename header
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation postBytes(final boolean secure, final byte[] bytes, final String path,
            final KeyValuePair[] headers, final String accepts, final KeyValuePair[] params, 
            final String contentType, final String fileName, final Object body, final RESTCallback callback) {
        return new RESTDispatcher$3(this, callback, secure, bytes, path, contentType, headers, accepts,
                params, fileName, body, callback);
    }
    
    
    /**
     * Starts an HTTP post operation with a LCCObject as input
     *  
     * @param secure use HTTPS if true
     * @param object the object to serialize as the message body
     * @param headers headers to send 
     * @param acceptsContentType requested mime type of the response
     * @param params HTTP parameters to send
     * @param path request path, also used as the mime type of the request message body
     * @param accepts passed as the filename
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation postObject(final boolean secure, final LCCObject object, 
            final KeyValuePair[] headers, final String acceptsContentType, final KeyValuePair[] params, 
            final String path, final String accepts, final Object body, final RESTCallback callback) {
        return new RESTDispatcher$4(this, callback, object, secure, path, headers, acceptsContentType,
                params, accepts, body, callback);
    }    
    
    /**
     * Starts an HTTP put operation with a LCCObject as input, serialized when the operation runs
     *  
     * @param secure use HTTPS if true
     * @param object the object to serialize as the message body
     * @param headers query parameters to send
     * @param path the request URL
     * @param params headers to send
     * @param contentType mime type of the request message body and of the expected response
     * @param accepts the token for the authorization header
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation putObject(final boolean secure, final LCCObject object, 
            final KeyValuePair[] headers, final String path, final KeyValuePair[] params, 
            final String contentType, final String accepts, final Object body, final RESTCallback callback) {
        return new RESTDispatcher$9(this, callback, object, secure, headers, path, params,
                contentType, accepts, body, callback);
    }

    /**
     * Starts an HTTP get operation
     *  
     * @param secure use HTTPS if true
     * @param headers headers to send  
     * @param path if non-null, overrides the server root for this request
     * @param params HTTP parameters to send
     * @param contentType mime type of the request message body
     * @param accepts requested mime type of the response
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation get(final boolean secure, final KeyValuePair[] headers,
            final String path, final KeyValuePair[] params, final String contentType, final String accepts, 
            final Object body, final RESTCallback callback) {
        return new RESTDispatcher$5(this, callback, secure, headers, path, params, contentType,
                accepts, body, callback);
    }

    
    /**
     * Starts an HTTP put operation without streaming the content
     *  
     * @param secure use HTTPS if true
     * @param headers headers to send  
     * @param path if non-null, overrides the server root for this request
     * @param params HTTP parameters to send
     * @param contentType mime type of the request message body
     * @param accepts requested mime type of the response
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation put(final boolean secure, final KeyValuePair[] headers, 
            final String path, final KeyValuePair[] params, final String contentType, final String accepts, 
            final Object body, final RESTCallback callback) {
        return new RESTDispatcher$6(this, callback, secure, headers, path, params, contentType,
                accepts, body, callback);
    }

    
    /**
     * Starts an HTTP put operation with a streamable input
     *  
     * @param secure use HTTPS if true
     * @param stream message body to send
     * @param streamLength size of the message body to send
     * @param path if non-null, overrides the server root for this request
     * @param headers ignored, no headers are passed on
     * @param accepts requested mime type of the response
     * @param params HTTP parameters to send
     * @param contentType mime type of the request message body
     * @param fileName if non-null, sets the filename header
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation putStream(final boolean secure, final InputStream stream, final int streamLength, 
            final String path, final KeyValuePair[] headers, final String accepts, final KeyValuePair[] params, 
            final String contentType, final String fileName, final Object body, final RESTCallback callback) {
        // The headers argument is dropped here; null is passed in its place.
        return new RESTDispatcher$7(this, callback, secure, stream, streamLength, path, contentType,
                null, accepts, params, fileName, body, callback);
    }

    
    /**
     * Starts an HTTP put operation with a non-streamable byte array as input
     *  
     * @param secure use HTTPS if true
     * @param bytes message body to send
     * @param path if non-null, overrides the server root for this request
     * @param headers headers to send  
     * @param accepts requested mime type of the response
     * @param params HTTP parameters to send
     * @param contentType mime type of the request message body
     * @param fileName if non-null, sets the filename header
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation putBytes(final boolean secure, final byte[] bytes, 
            final String path, final KeyValuePair[] headers, final String accepts, final KeyValuePair[] params, 
            final String contentType, final String fileName, final Object body, final RESTCallback callback) {
        return new RESTDispatcher$8(this, callback, secure, bytes, path, contentType, headers, accepts,
                params, fileName, body, callback);
    }

    /**
     * Starts an HTTP delete operation
     *  
     * @param secure use HTTPS if true
     * @param headers headers to send  
     * @param path if non-null, overrides the server root for this request
     * @param params HTTP parameters to send
     * @param contentType mime type of the request message body
     * @param accepts requested mime type of the response
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation delete(final boolean secure, final KeyValuePair[] headers, 
            final String path, final KeyValuePair[] params, final String contentType, final String accepts, 
            final Object body, final RESTCallback callback) {
        return new RESTDispatcher$10(this, callback, secure, headers, path, params, contentType,
                accepts, body, callback);
    }

    
    /**
     * Starts an HTTP head operation
     *  
     * @param secure use HTTPS if true
     * @param headers ignored, no headers are passed on
     * @param path if non-null, overrides the server root for this request
     * @param params ignored, no parameters are passed on
     * @param contentType mime type of the request message body
     * @param accepts requested mime type of the response
     * @param body message body to send
     * @param callback invoked with the result of the HTTP operation 
     * @return an object representing the operation
     */
    public final RESTOperation head(final boolean secure, final KeyValuePair[] headers, final String path, 
            final KeyValuePair[] params, final String contentType, final String accepts, 
            final Object body, final RESTCallback callback) {
        // Headers and params are replaced with null, so a HEAD request carries neither.
        return new RESTDispatcher$11(this, callback, secure, null, path, null, contentType,
                accepts, body, callback);
    }

    private boolean matchesContentType(HttpResponse httpResponse, String expectedType) {
        boolean result = false;
        if ("*/*".equals(expectedType)) {
            result = true;
        } else {
            KeyValuePair[] headers = httpResponse.getHeaders();
            String actualType = findHeaderValue(headers, "Content-Type");
            result = (actualType != null) && (actualType.startsWith(expectedType));
        }
        return result;
    }

    
    /**
     * Converts an HttpResponse to a RESTResponse.  Throws
     * a RESTException if the HttpResponse could not be converted, 
     * if the parsed object is of the error type, or if the status
     * code is 400 or above.
     *  
     * @param httpResponse the HttpResponse to handle
     * @param expectedType the expected content type of the response; must not be null
     * @param method HTTP method
     * 
     * @return a RESTResponse containing all of the returned information
     */
    public final RESTResponse handleResponse(final HttpResponse httpResponse, final String expectedType, 
            final String method) throws RESTException {
        // Failures inside parsing are wrapped as RESTException; the error-type and status checks
        // run after the try block so their exceptions are thrown as they are.
        log.debug(CLASS_TAG, "handleResponse");
        if (expectedType == null) {
            throw new IllegalArgumentException("expectedType must not be null");
        }

        RESTResponse restResponse = new RESTResponse(httpResponse.getStatusCode(), httpResponse.getHeaders());

        try {
            //Get the inputStream from the HTTPResponse and parse
            //the data if we are able to.
            InputStream inputStream = httpResponse.getContent();
            if (inputStream != null) {
                boolean httpOK = true;
                int statusCode = httpResponse.getStatusCode();
                // A DELETE answered with any 2xx status skips body handling entirely, so its
                // RESTResponse never carries an object or stream.
                if ("DELETE".equalsIgnoreCase(method)
                        && (300 > statusCode && statusCode > 199)) {
                    httpOK = false;
                }
                if (httpOK) {
                    boolean rightLength = true;
                    //A zero Content-Length means there is no body unless the transfer is chunked
                    String clen = findHeaderValue(httpResponse.getHeaders(), "Content-Length");
                    // A non-numeric Content-Length throws NumberFormatException here, which the
                    // catch below turns into a RESTException.
                    if (clen != null && Integer.parseInt(clen)==0) {
                        String transferEncoding = findHeaderValue(httpResponse.getHeaders(),
                                "Transfer-Encoding"); 
                        if (transferEncoding == null
                                || !"chunked".equalsIgnoreCase(transferEncoding)) {
                            rightLength = false;
                        }
                    }
                    if (rightLength) {
                        //If the contentType is not recognizable, we will 
                        //just return the stream to the callback, otherwise
                        //we will attempt to parse it.
                        if (!startsWithAllowedPrefix(expectedType)) {
                            restResponse.setInputStream(inputStream);
                            if (!matchesContentType(httpResponse, expectedType)) {
                                throw new RESTException(restResponse, null);
                            }
                        } else {
                            //It is a parsable mime type.
                            if (parserFactory != null) {
                                if (matchesContentType(httpResponse, expectedType)) {
                                    //Mime type matched.  Parse the stream
                                    XmlPullParser pullParcer = parserFactory.newPullParser();
                                    // Namespace processing must be on so getNamespace below
                                    // returns the root element's namespace URI for the serializer.
                                    pullParcer.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces",true);
                                    pullParcer.setInput(inputStream, "UTF-8");
                                    // Moves to the root start tag, whose namespace and name tell
                                    // the serializer what to read.
                                    pullParcer.nextTag();
                                    PropertyInfo info = new PropertyInfo();
                                    Object responseObject = serializer.readObject(pullParcer, null, pullParcer.getNamespace(), 
                                            pullParcer.getName(), namespace);
                                    restResponse.setObject((LCCObject)responseObject);
                                    //Drain any bytes left after the document so the
                                    //stream is completely consumed, logging each one.
                                    int extraByte;
                                    // Reads to end of stream so the connection is left fully
                                    // drained; each leftover byte value is logged.
                                    while ((extraByte = inputStream.read()) != -1) {
                                        log.info(CLASS_TAG, "Extra byte read: " + extraByte);
                                    }
                                    
                                } else {
                                    //Mime type didn't match!  Throw a RESTException
                                    //with a descriptive RESTResponse object.
                                    log.warn(CLASS_TAG, "Unexpected mime type");
                                    throw new RESTException(restResponse, null);
                                }
                            } else {
                                //No parser factory, so just pass the InputStream through.
                                restResponse.setInputStream(inputStream);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Throwable is caught so even runtime errors reach the caller as a RESTException
            // holding the partial response.
            log.error(CLASS_TAG, t.getMessage(), t);
            //Ensure all exceptions end up as a RESTException
            if (t instanceof RESTException) {
                throw (RESTException)t;
            } else {
                throw new RESTException(restResponse, t);
            }
        }

        // A parsed body of the configured error type counts as failure even with a 2xx status.
        if (errorType != null && errorType.isInstance(restResponse.getObject())) {
            throw new RESTException(restResponse, null);
        }
        // Checked last, so a 4xx or 5xx response still has its parsed object or stream available
        // inside the exception.
        if (restResponse.getStatusCode() >= 400) {
            throw new RESTException(restResponse, null);
        }
        return restResponse;
    }
    
    /**
     * Plain prefix test with no case folding; a null allowedPrefixes array throws here.
     */
    private boolean startsWithAllowedPrefix(String expectedType) {
        boolean result = false;
        for (int i = 0; i < allowedPrefixes.length; ++i) {
            if (expectedType.startsWith(allowedPrefixes[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Key matching ignores case, and when a header repeats, the last occurrence wins.
     */
    private String findHeaderValue(KeyValuePair[] headers, String string) {
        Vector vect = new Vector();
        for (int i = 0; i < headers.length; i++) {
            if ((headers[i].getKey()).equalsIgnoreCase(string)) {
                vect.addElement(headers[i]);
            }
        }
        String value = null;
        if (!vect.isEmpty()) {
            value = ((KeyValuePair) vect.elementAt(vect.size() - 1)).getValue();
        }
        return value;
    }
}

/*
 * Holds the shared connection state for the request wrappers and creates several of them directly.
 * The constructor builds one namespace-aware XML parser factory, one RESTDispatcher and one
 * HttpUtils. Operations read these, along with userUid, repositoryUid and the configured default
 * server, through this object when their createOperation runs, not when they are created. So the
 * UID setters must be called before an operation runs, and a later change also affects operations
 * already handed out but not yet run. hashFile supplies the checksum for the checksum query.
 */
package com.bridato.lcc.dv;

import com.bridato.http.Hex;
import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.model.DVObject;
import com.bridato.lcc.dv.model.Errors;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.dv.repository.Sysattr;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DVOperationFactory {

    /**
     * The one media type, used both as the accepted type given to the dispatcher and as the
     * content type every request passes via getContentType().
     */
    static final String DV_CONTENT_TYPE_1_6 = "application/vnd.bridato.dv-1.6+xml";

    private Configuration configuration;
    RESTDispatcher restDispatcher;
    private XmlPullParserFactory xmlParserFactory;
    private Log log;
    /**
     * Both UIDs start null and are read at run time by each operation, so an unset UID is passed
     * to the request builders as null.
     */
    String repositoryUid = null;
    String userUid = null;

    HttpUtils httpUtils;

    Platform platform;

    public DVOperationFactory(Platform platform, Configuration configuration,
            String certificate, String ssoToken) {
        super();
        this.platform = platform;
        this.configuration = configuration;
        log = platform.getLog();
        log.debug("DVOperationFactory", "DVOperationFactory constructor");
        try {
            // The XmlPullParserException is rethrown unchecked with only its message, so the
            // factory cannot be built without a parser factory.
            xmlParserFactory = platform.getXmlPullParserFactory("xml");
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e.getMessage());
        }

        HttpManager httpManager = platform.getHttpManager();
        // This is the same object as xmlParserFactory, so the namespace setting made on the next
        // line still reaches the dispatcher.
        XmlPullParserFactory xpfParser = xmlParserFactory;

        xmlParserFactory.setNamespaceAware(true);
        // One DVObject as the response model array and the Errors class as the error type go to
        // the dispatcher, together with the single accepted media type and a namespace string.
        LCCObject[] response = new LCCObject[] { new DVObject()};
        Class<?> error = new Errors().getClass();
        this.restDispatcher =
                new RESTDispatcher(httpManager, response, error,
                        xpfParser,
                        new String[] { DV_CONTENT_TYPE_1_6 },
                        "http://dv.bridato.com/ns/1.0", log);

        this.httpUtils = new HttpUtils(platform);
    }

    public final void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    public final void setRepositoryUid(String repositoryUid) {
        this.repositoryUid = repositoryUid;
    }

    public final String getUserUid() {
        return userUid;
    }

    public final String getRepositoryUid() {
        return repositoryUid;
    }

    final String getDefaultServer() {
        // Read from the configuration on each call, so every operation built later uses the value
        // current at that moment.
        return configuration.getStringValue("defaultServer");
    }

    static String getContentType() {
        return DV_CONTENT_TYPE_1_6;
    }

    public final LCCOperation getRepository(final Object object,
            final LCCCallback callback) {

        // Anonymous wrapper whose createOperation reads restDispatcher, httpUtils, repositoryUid
        // and userUid from this factory when run() is called.
        return new DVOperationFactory$DVLCCOperation(this, callback) {

            @Override
            public final RESTOperation createOperation() {
                com.bridato.lcc.dv.user.useruid.Repository restRepository =
                        new com.bridato.lcc.dv.user.useruid.Repository(restDispatcher,
                                httpUtils,
                                getDefaultServer(),
                                null,
                                null,
                                repositoryUid);

                String isCompress = null;
                // Sends null as the extra object and null compress text, together with the user
                // UID and the shared content type.
                return restRepository.get(false, null,
                        new DVOperationFactory$DVRESTCallback(DVOperationFactory.this, callback),
                        userUid,
                        isCompress,
                        getContentType());
            }
        };
    }

    public final LCCOperation getFile(final String path,
            final String[] filters,
            final String accept,
            final Boolean compress,
            final Object extra,
            final LCCCallback callback) {

        return new DVOperationFactory$DVLCCOperation(this, callback) {
            @Override
            public final RESTOperation createOperation() {
                com.bridato.lcc.dv.user.useruid.repository.repository.File repository =
                        new com.bridato.lcc.dv.user.useruid.repository.repository.File(restDispatcher,
                                httpUtils,
                                getDefaultServer(),
                                null,
                                null,
                                path,
                                repositoryUid);
                // Unlike the other requests built here, the first argument is true. The reply
                // handler wraps a lone File model in a Files under "file", as
                // DVOperationFactory$14$1 does, and passes other replies through. A null compress
                // stays null, while Boolean.FALSE is sent as "false".
                return repository.getFiles(true, extra, new DVOperationFactory$DVRESTCallback(DVOperationFactory.this, callback) {
                    @Override
                    public final void handleResponse(RESTResponse response) {
                        Object restObj = response.getObject();
                        if (restObj instanceof com.bridato.lcc.dv.model.File) {
                            Files folder = new Files();
                            folder.addValue("file",
                                    response.getObject());
                            callback.onResponse(new LCCResponse(response.getStatusCode(),
                                    response.getHeaders(), folder, null));
                        } else {
                            callback.onResponse(new LCCResponse(response));
                        }
                    }
                }, userUid, filters, compress == null ? null :
                String.valueOf(compress), null, null, getContentType());
            }
        };

    }

    public final LCCOperation getChanges(final String path,
            final String token,
            final Object extra,
            final LCCCallback callback) {
        return new DVOperationFactory$DVLCCOperation(this, callback) {

            @Override
            protected final RESTOperation createOperation() {
                com.bridato.lcc.dv.user.useruid.repository.repository.Changes repository =
                        new com.bridato.lcc.dv.user.useruid.repository.repository.Changes(restDispatcher,
                                httpUtils,
                                getDefaultServer(),
                                null,
                                null,
                                path,
                                repositoryUid);

                // Compression flag false and a null limit; the token is the only narrowing value
                // passed with the user UID.
                boolean isCompress = false;
                String limit = null;
                return repository.getChanges(isCompress,
                        null,
                        new DVOperationFactory$DVRESTCallback(DVOperationFactory.this, callback),
                        userUid,
                        token,
                        limit,
                        getContentType());
            }
        };
    }

    public final LCCOperation getFullsync(final String path,
            final Object extra,
            final LCCCallback callback) {

        return new DVOperationFactory$DVLCCOperation(this, callback) {

            @Override
            protected final RESTOperation createOperation() {
                com.bridato.lcc.dv.user.useruid.repository.repository.Fullsync repository =
                        new com.bridato.lcc.dv.user.useruid.repository.repository.Fullsync(restDispatcher,
                                httpUtils,
                                getDefaultServer(),
                                null,
                                null,
                                path,
                                repositoryUid);

                // Same fixed settings as getChanges but without a token: the full sync request
                // carries only the user UID and a null limit.
                boolean isCompress = false;
                String limit = null;
                return repository.get(isCompress,
                        null,
                        new DVOperationFactory$DVRESTCallback(DVOperationFactory.this, callback),
                        userUid,
                        limit,
                        getContentType());
            }
        };
    }

    public final LCCOperation getSysattr(final String path,
            final String syncToken,
            final String[] filters,
            final boolean compress, final Object extra,
            final LCCCallback callback) {

        return new DVOperationFactory$DVLCCOperation(this, callback) {
            @Override
            public final RESTOperation createOperation() {

                Sysattr repository = new Sysattr(restDispatcher,
                        httpUtils,
                        getDefaultServer(),
                        null,
                        null,
                        repositoryUid);

                boolean isCompress = false;
                // Sends path, syncToken and filters with the flag text fixed at "false" and
                // compression off.
                return repository.get(isCompress,
                        null,
                        new DVOperationFactory$DVRESTCallback(DVOperationFactory.this, callback),
                        userUid,
                        path, syncToken, filters, String.valueOf(false), getContentType());

            }
        };
    }

    /**
     * Streams the file at path through SHA-256 in 8192-byte blocks and returns the digest via
     * Hex.toHexString. Any failure, checked or not, escapes unchanged through sneakyThrow, which
     * is why no throws clause is needed.
     */
    static String hashFile(final Platform platform, final String path) {
        try {
            FileInputStream in = null;

            try {
                in = platform.getFileStreamFactory().openInputStream(path);
                MessageDigest md = platform.getMessageDigest("SHA-256");
                byte[] block = new byte[8192];
                int read = 0;
                // Stops on a read of zero or less; e.g. a 20000-byte file read in full blocks
                // feeds 8192, 8192 and then 3616 bytes before the end.
                while ((read = in.read(block)) > 0) {
                    md.update(block, 0, read);
                }
                in.close();

                return Hex.toHexString(md.digest(), false);
            } catch (IOException e) {
                throw e;
            } finally {
                // Closes the stream if an exception left it open; it is still null if
                // openInputStream itself failed.
                if (in != null) {
                    in.close();
                }
            }
        } catch (Throwable t) {
            // sneakyThrow never returns; its RuntimeException return type only lets this line be
            // written as a throw, so the compiler sees the method end here.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never fails, and the original throwable
        // leaves with its own type.
        throw (T) thrown;
    }

}

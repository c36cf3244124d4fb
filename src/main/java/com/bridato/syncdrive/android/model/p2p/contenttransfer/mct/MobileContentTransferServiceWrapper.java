/*
 * Runs both ends of a peer-to-peer phone content transfer through one injected singleton. On the
 * source side, loadContent exports contacts and extracts media into mediaCollection. startServer
 * then serves that collection, item streams and a pin through an IServerCallback, while a checker
 * thread ends idle sessions. On the target side, connectToServer, generatePin, authenticate and
 * retrieveContent drive the shared Client. beginRestore then runs RestoreEngine on a background
 * thread and relays its events to observers, and back to the source as status posts. The flags
 * contentLoaded, serverActive and restoreRunning, the pin and the encryption key are all shared
 * across these threads.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.MctListener;
import com.bridato.syncdrive.android.model.nab.Util.DBMappingXmlParser;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.ClientProgressObserver;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.DbHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.ServerProgressObserver;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.messaging.Result;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.IMobileContentTransferUtils;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.IntervalTrip;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctContactsDebug;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctMessagesUtil;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.p2p.Client;
import com.minonia.p2p.Engine;
import com.minonia.p2p.Server;
import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.callbacks.RawContentResult;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Call;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.containers.IInstanceIdentity;
import com.minonia.p2p.containers.InstanceIdentity;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.discovery.Identity;
import com.minonia.p2p.discovery.UDPPairing;
import com.minonia.p2p.events.DeviceInfo;
import com.minonia.p2p.handlers.server.ChunkedResponse;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.utilities.WireStatistic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * One instance holds the Client from construction and the Server once startServer succeeds. State
 * such as pin, contentLoaded, itemCollection and the observer lists therefore outlives a single
 * transfer. It changes only when clearPin, prepareSource, loadContent or the setters replace it.
 */
@Singleton
public class MobileContentTransferServiceWrapper implements Constants, MobileContentTransfer {

    /**
     * TAG resolves to "MobileContentTransfer". createLogging builds the
     * "MobileContentTransfer_Service" tag from it for messages coming from the p2p library.
     */
    static final String TAG = MobileContentTransfer.class.getSimpleName();
    /**
     * Guards only the pin field. getOrCreatePin and clearPin both lock it, so one pin is generated
     * per session even when several server threads ask at once.
     */
    private final Object pinLock = new Object();
    Context context;
    DbHandler dbHandler;
    IMobileContentTransferUtils utils;
    String sessionId;
    String origin;
    String opco;
    String deviceSerial;
    final Log log;
    boolean dataCollectionEnabled;
    Result result;
    String encryptionKey;
    Server server;
    final MctMessagesUtil messagesUtil;
    final RestoreEngine restoreEngine;
    Client client;
    List<ClientProgressObserver> clientObservers;
    List<ServerProgressObserver> serverObservers;
    boolean sourceMode;
    /**
     * Filled by retrieveSourceDataCollection after a successful item fetch. It is passed alongside
     * the local collection into uploadDataCollection and stays null when that retrieval failed.
     */
    DataCollection sourceDataCollection;
    final DataCollectionWrapper dataCollectionWrapper;
    Analytics analytics;
    InstanceIdentity instanceIdentity;
    /**
     * A single UDPPairing serves both broadcast and discovery, so every start first stops whatever
     * was running. getOrCreatePin also stops it once a pin exists.
     */
    UDPPairing udpPairing = new UDPPairing();
    /**
     * False while loadContent is running. Until it turns true, the server's isAvailable reports
     * false and getItemCollection returns null.
     */
    boolean contentLoaded;
    final MctMediaCollection mediaCollection;
    boolean dataReceived;
    boolean contentFailed;
    /**
     * Set by each getItemCollection call once content is loaded. getItem looks names up in
     * whichever collection was returned last.
     */
    ItemCollection itemCollection;
    FilesTally filesTally = new FilesTally();
    String downloadsFolder;
    /**
     * Parsed on the target from the "contacts.sync.nonTransferrable" property. It keeps its
     * previous value when a collection lacks that property or the value cannot be parsed.
     */
    int nonTransferableCount;
    String vcardsJsonPath;
    /**
     * Makes getItemCollection launch the in-progress activity only on its first call per source
     * session. prepareSource resets it so the next session launches it again.
     */
    boolean serverTransferInProgress;
    /**
     * False while a served transfer is under way, which keeps the idle checker watching.
     * onServerStatus sets it true on complete or cancelled so the checker stops at its next wake.
     */
    private volatile boolean serverActive = false;
    boolean restoreRunning;
    /**
     * Remembers the last lifecycle status. Progress statuses reach observers only while this is
     * started, so progress arriving after complete (which resets it to none) is dropped.
     */
    Status.Statuses serverStatus = Status.Statuses.none;
    /**
     * Non-null while an idle checker is alive. handleServerStatus starts a new checker only when
     * this is null.
     */
    Thread timeoutThread = null;
    /**
     * Copied from startServer. A value of 0 or below means no idle checker is started at all.
     */
    int timeoutSeconds = 0;
    private MctContactsDebug contactsDebug;
    String pin = null;
    final boolean usePinMd5;
    final Appenrich appenrich;
    /**
     * Static, so it is shared by every Server and every temp file manager in the process. Each
     * access is wrapped in a lock on the class object.
     */
    static ArrayList<HttpEngine.DefaultTempFile> tempFiles = new ArrayList<>();
    boolean encryptionEnabled;
    boolean encryptMedia;
    boolean contactsTransfer;
    boolean callLogsTransfer;
    boolean messagesTransfer;
    RestoreDetails restoreDetails;
    Contact[] contacts;
    GetContactsInfo contactsInfo;

    @Inject
    public MobileContentTransferServiceWrapper(Context context, MctMediaCollection mediaCollection, DbHandler dbHandler,
                                               Log log, MctMessagesUtil messagesUtil, MctListener listener,
                                               final DataCollectionWrapper dataCollectionWrapper,
                                               DBMappingXmlParser mappingParser, MctContactsDebug contactsDebug,
                                               RestoreDetails restoreDetails, Appenrich appenrich,
                                               @Named("usePinMD5") final boolean usePinMd5,
                                               @Named("enableEncryption") boolean encryptionEnabled,
                                               @Named("encryptMedia") boolean encryptMedia,
                                               DefaultSmsAppUtils defaultSmsAppUtils) {
        this.context = context;
        this.mediaCollection = mediaCollection;
        this.dbHandler = dbHandler;
        this.log = log;
        this.result = new Result(context);
        this.utils = new MobileContentTransferUtils(this.context);
        this.messagesUtil = messagesUtil;
        this.usePinMd5 = usePinMd5;
        this.encryptionEnabled = encryptionEnabled;
        this.encryptMedia = encryptMedia;
        this.contactsDebug = contactsDebug;
        this.appenrich = appenrich;
        this.restoreDetails = restoreDetails;
        // The Client is built once here. The Server is built later in startServer with a fresh
        // configuration, but both obtain the same instance identity through
        // ensureInstanceIdentity.
        client = new Client(createConfiguration(), createLogging());
        // RestoreEngine receives the same Result object that the server callbacks use for
        // getFileForType and getExportFile.
        this.restoreEngine = new RestoreEngine(this.dbHandler, this.log, this.context, this.messagesUtil, result, listener, mappingParser, contactsDebug, this.restoreDetails, defaultSmsAppUtils);
        clientObservers = new ArrayList<ClientProgressObserver>();
        serverObservers = new ArrayList<ServerProgressObserver>();
        this.dataCollectionWrapper = dataCollectionWrapper;
    }

    // Temporary files created by the server, deleted by its temp file manager
    static synchronized ArrayList<HttpEngine.DefaultTempFile> getTempFiles() {
        // Because the method is static synchronized, it holds the class monitor. That is the same
        // lock the temp file managers take around add and removeAll, so callers that already hold
        // it can re-enter.
        return tempFiles;
    }

    /**
     * Called from both the cancelled and completed restore paths before uploadDataCollection, so
     * the uploaded data carries per-category transferred counts.
     */
    final void markCategoriesCompleted(RestoreResult result) {
        // mark the completed contact, call log and message categories
        markCategoryCompleted(result, "contacts.sync");
        markCategoryCompleted(result, "calllogs.sync");
        markCategoryCompleted(result, "messages.sync");
    }

    /**
     * Copies the completed-file count from restoreDetails into the result. A category that
     * restoreDetails does not know is skipped, so the result gets no content entry for it.
     */
    private void markCategoryCompleted(RestoreResult result, String categoryId) {
        ItemCategory category = restoreDetails.getCategory(categoryId);
        if (category != null) {
            result.getOrCreateContent(categoryId).setTransferredItems(category.getCompletedFiles());
        }
    }

    @Override
    public final void prepareSource() {
        // The data collection is cleared only on the source side, so a new source session starts
        // from an empty collection. prepareTarget keeps the existing contents and only changes the
        // origin.
        dataCollectionWrapper.getDataCollection().clear();
        dataCollectionWrapper.getDataCollection().setOrigin("source");
        sourceMode = true;
        // Resetting this lets the next first request from a client launch the in-progress activity
        // again.
        serverTransferInProgress = false;
    }

    @Override
    public final void prepareTarget() {
        dataCollectionWrapper.getDataCollection().setOrigin("target");
        sourceMode = false;
    }

    /**
     * Returns the current session pin, creating it on first use. Creation also sets the encryption
     * key, stops pairing and shows the pin activity, so all three happen exactly once until
     * clearPin.
     */
    private String getOrCreatePin(int numberOfDigit) {
        String originalPin;
        synchronized (pinLock) {
            if (this.pin == null) {
                // The pin is drawn below 10^n and zero-padded to n digits. For n = 4 the bound is
                // 10000, and a draw of 42 is formatted by "%04d" as "0042".
                int tempPin = new SecureRandom().nextInt((int) Math.pow(10, numberOfDigit));
                this.pin = String.format("%0" + String.valueOf(numberOfDigit) + "d", tempPin);
                log.debug(TAG, "A pin was generated for paired device");
                // Runs while pinLock is held, so client and server carry the key before any caller
                // receives the pin.
                applyEncryptionKey(pin);
                udpPairing.stop();
                // The activity is started off the locked section on its own thread. The pin extra
                // is read from the field when that thread runs.
                Thread pinThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("com.minonia.p2p.PinAction");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("pin", pin);
                        context.startActivity(intent);
                    }
                });
                pinThread.start();
            }
            // Taken under the lock, so the returned value is the pin that was current inside the
            // lock even if clearPin runs right after.
            originalPin = pin;
        }
        return originalPin;
    }

    /**
     * After this, the next getOrCreatePin produces a new pin, applies a new key and shows the pin
     * activity again.
     */
    public final void clearPin() {
        synchronized (pinLock) {
            this.pin = null;
        }
    }

    @Override
    public final void setDataCollectionDetails(boolean enable, String sessionId, String origin, String opco, String serial, final Analytics analytics) {
        this.dataCollectionEnabled = enable;
        this.sessionId = sessionId;
        this.origin = origin;
        this.opco = opco;
        this.deviceSerial = serial;
        this.analytics = analytics;
    }

    @Override
    public final void setDownloadsFolder(String downloadsFolder) {
        this.downloadsFolder = downloadsFolder;
        log.info(TAG, "Downloads folder is " + this.downloadsFolder);
    }

    @Override
    public final String getDownloadsFolder() {
        return downloadsFolder;
    }

    @Override
    public final int getNonTransferableContactsCount() {
        // Zero until extractNonTransferableContacts sees a collection that carries the property.
        return nonTransferableCount;
    }

    @Override
    public final void startPairingBroadcast(int serviceId, String serviceName, String serviceType, String localHostAddress, String broadcastAddress, int broadcastPort) {
        // Stopping first ensures that a running discovery or an earlier broadcast does not overlap
        // the new one. The value 10000 is passed straight to startBroadcast.
        udpPairing.stop();
        udpPairing.startBroadcast(
                new InetSocketAddress(broadcastAddress, broadcastPort),
                new Identity(serviceName, serviceType, localHostAddress, broadcastAddress, broadcastPort),
                10000);
    }

    @Override
    public final void startPairingDiscovery(int port, String filterName, String action, String localHostAddress, String broadcastAddress, final String callbackAction) {
        // Same stop-then-start order as startPairingBroadcast, with 10000 passed to
        // startDiscovery.
        udpPairing.stop();
        udpPairing.startDiscovery(
                new Identity(action, localHostAddress, broadcastAddress),
                10000,
                new UDPPairing.DiscoveryCallback() {
                    @Override
                    public final void onIdentityFound(Identity identity) {
                        Intent discoveredIntent = new Intent(callbackAction);
                        discoveredIntent.putExtra("result", identity);
                        context.sendBroadcast(discoveredIntent);
                        log.info(TAG, "Found server via discovery :" + identity.toString());
                    }
                });
    }

    @Override
    public final void stopPairing() {
        udpPairing.stop();
    }

    @Override
    public final boolean startServer(int listeningPort, int serverTimeout) {
        boolean running = false;
        if (this.server == null) {
            log.info(TAG, "Starting Server on the Source device[p2p] timeout: " + serverTimeout);
            // Stored before start so the idle checker armed by the started status uses this
            // session's timeout.
            this.timeoutSeconds = serverTimeout;
            server = new Server(createConfiguration(), createLogging());
            // Each TempFileManager the server creates tracks its own files and mirrors them into
            // the shared static list, so clearing one manager removes only its files.
            server.setTempFileManagerFactory(new HttpEngine.TempFileManagerFactory() {
                @Override
                public final HttpEngine.TempFileManager create() {
                    return new HttpEngine.TempFileManager() {
                        private final ArrayList<HttpEngine.DefaultTempFile> ownFiles = new ArrayList<>();

                        @Override
                        public final HttpEngine.TempFile createTempFile() throws IOException {
                            // Files are created under the app-private "temp" directory, with the
                            // path string passed to DefaultTempFile.
                            HttpEngine.DefaultTempFile tempFile = new HttpEngine.DefaultTempFile(context.getDir("temp", Context.MODE_PRIVATE).getAbsolutePath());
                            synchronized (MobileContentTransferServiceWrapper.class) {
                                getTempFiles().add(tempFile);
                            }
                            ownFiles.add(tempFile);
                            return tempFile;
                        }

                        @Override
                        public final void clear() {
                            for (HttpEngine.DefaultTempFile file : ownFiles) {
                                try {
                                    file.delete();
                                } catch (Exception e) {
                                    log.error(TAG, "Exception clearing the temp files");
                                }
                            }
                            synchronized (MobileContentTransferServiceWrapper.class) {
                                getTempFiles().removeAll(ownFiles);
                            }
                            ownFiles.clear();
                        }
                    };
                }
            });
            try {
                server.start(0, new IServerCallback() {
                    @Override
                    public final ItemCollection getItemCollection(Map<String, String> headers) {
                        String os = headers.get("os");
                        log.debug(TAG, "OS: " + (os == null ? "none set" : os));
                        // A missing "os" header also takes this branch, because
                        // equalsIgnoreCase(null) is false. Only a header equal to "android" in any
                        // case avoids cancelling mediaCollection.
                        if (!"android".equalsIgnoreCase(os)) {
                            log.debug(TAG, "only performing partial load of data - contacts, pictures and videos");
                            mediaCollection.cancel();
                        }
                        if (!serverTransferInProgress) {
                            serverTransferInProgress = true;
                            Intent i = new Intent();
                            i.setAction("com.minonia.p2p.ServerTransferInProgress");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(i);
                        }
                        // This check comes after the activity launch, so a client asking before
                        // loadContent finishes still triggers the in-progress screen but receives
                        // no collection.
                        if (!contentLoaded) {
                            return null;
                        }
                        itemCollection = mediaCollection.getItems();
                        // The count is written into the collection's additional properties. The
                        // target reads the same key back in extractNonTransferableContacts.
                        if (contactsInfo != null) {
                            itemCollection.getAdditional().getProperties().put(
                                    "contacts.sync.nonTransferrable", String.valueOf(contactsInfo.getUnavailableCount())
                            );
                        }
                        return itemCollection;
                    }

                    @Override
                    public final Item getItem(String name) {
                        return itemCollection.findItem(name);
                    }

                    @Override
                    public final String getErrorMessage(int status) {
                        // The status argument is ignored. Every call returns the 4-digit session
                        // pin, which is created on the first such call.
                        return getOrCreatePin(4);
                    }

                    @Override
                    public final void setStatus(final Status status) {
                        log.debug(TAG, "IServerCallback.message");
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Status.Statuses serverStatus = status.getStatus();
                                handleServerStatus(serverStatus);
                                onServerStatus(status);
                            }
                        }).start();
                    }

                    @Override
                    public final Contact[] getContacts() {
                        return contacts;
                    }

                    @Override
                    public final GetContactsInfo getContactsInfo(Map<String, String> headers) {
                        if (contactsInfo == null) {
                            Contact[] currentContacts = contacts;
                        }
                        // contactsInfo is null until loadContent has run, and is returned as it
                        // stands.
                        return contactsInfo;
                    }

                    @Override
                    public final Call[] getCalls() {
                        return new Call[0];
                    }

                    @Override
                    public final DeviceInfo getDeviceInfo() {
                        return null;
                    }

                    @Override
                    public final InputStream getAttachmentStream() {
                        return null;
                    }

                    @Override
                    public final InputStream getItemStream(String messageType) {
                        InputStream inputStream = null;
                        // Result maps the message type to a file. An unknown type or a file that
                        // cannot be opened both yield a null stream, with only a log entry.
                        File file = result.getFileForType(messageType);
                        if (file == null) {
                            log.error(TAG, "MessageType " + messageType + " is unknown");
                        } else {
                            try {
                                inputStream = new FileInputStream(file);
                            } catch (FileNotFoundException fnfe) {
                                log.debug(TAG, "Cannot open json file");
                            }
                        }
                        return inputStream;
                    }

                    @Override
                    public final InputStream getThumbStream() {
                        InputStream inputStream = null;
                        try {
                            // Streams Result's export file. Any IOException, including a missing
                            // file, is logged and null is returned.
                            inputStream = new FileInputStream(result.getExportFile());
                        } catch (IOException ioe) {
                            log.errorWithThrowable(TAG, "Cannot zip attachments", ioe, new Object[0]);
                        }
                        return inputStream;
                    }

                    @Override
                    public final RawContentResult getRawContent() {
                        return null;
                    }

                    @Override
                    public final InputStream getChunkStream() {
                        // vcardsJsonPath is set by loadContent, so before the first load this
                        // returns null. A missing file also gives null after printing the stack
                        // trace.
                        if (vcardsJsonPath != null) {
                            try {
                                return new FileInputStream(vcardsJsonPath);
                            } catch (FileNotFoundException fnf) {
                                fnf.printStackTrace();
                            }
                        }
                        return null;
                    }

                    @Override
                    public final InputStream getMessageStream() {
                        return null;
                    }

                    @Override
                    public final void cancel() {

                    }

                    @Override
                    public final DataCollection getDataCollection() {
                        return dataCollectionWrapper.getDataCollection();
                    }

                    @Override
                    public final boolean isAvailable() {
                        // Mirrors contentLoaded, so the server reports availability only after
                        // loadContent has finished.
                        return contentLoaded;
                    }

                    @Override
                    public final ChunkedResponse getChunkedResponse() {
                        return null;
                    }

                    @Override
                    public final Content getContent(String id) {
                        // Every id gets a Content built from an IOException with the message
                        // "unavailable".
                        return new Content(new IOException("unavailable"));
                    }
                });

                // The listening port is read back from the server after start rather than taken
                // from the listeningPort argument.
                log.info(TAG, "Actual address is " + utils.getLocalIpAddress() + ":" + String.valueOf(server.getPort()));
                running = true;
            } catch (P2PException pe) {
                // Clearing the field lets a later startServer call build and start a fresh server
                // instead of reporting true.
                server = null;
            }
        } else { // Server already started
            running = true;
        }
        return running;
    }

    @Override
    public final void stopServer() {
        if (server != null) {
            log.debug(TAG, "Stopping server on the Source device[p2p]");
            // Once server is null, the idle checker sees no server at its next wake and exits.
            server.stop();
            server = null;
            log.debug(TAG, "Stopping server...Success[p2p]");
        }
    }

    @Override
    public final void connectToServer(final String address, final int port) {
        // Only records the peer on the shared Client. No connection is attempted here, and later
        // generatePin, authenticate, getItems and status calls use this peer.
        IPeer peerToConnect = new IPeer() {
            @Override
            public String getAddress() {
                return address;
            }

            @Override
            public int getPort() {
                return port;
            }
        };
        client.setPeer(peerToConnect);
    }

    public final void addClientObserver(ClientProgressObserver obs) {
        // Duplicate registrations are ignored, so an observer is notified once per event. Both
        // lists are iterated from restore and server threads without locking.
        if (!this.clientObservers.contains(obs)) {
            this.clientObservers.add(obs);
        }
    }

    public final void removeClientObserver(ClientProgressObserver obs) {
        this.clientObservers.remove(obs);
    }

    public final void addServerObserver(ServerProgressObserver obs) {
        if (!this.serverObservers.contains(obs)) {
            this.serverObservers.add(obs);
        }
    }

    public final void removeServerObserver(ServerProgressObserver obs) {
        this.serverObservers.remove(obs);
    }

    @Override
    public final void generatePin(String address, String action, int index) {
        final String pinAction = action;
        final int serverIndex = index;
        final String host = address;
        // The pin request runs on its own thread with a 40000 timeout. The outcome is reported
        // only by broadcast through sendPinResult, carrying the caller's action and server index.
        Thread generatePinThread = new Thread(new Runnable() {
            @Override
            public void run() {
                client.generatePin(40000, host, new IGeneratePinCallback() {

                    @Override
                    public final void onPinGenerated() {
                        // On success the result is true and no client refresh is requested.
                        sendPinResult(pinAction, true, false, serverIndex);
                    }

                    @Override
                    public final void onError(P2PException pe) {
                        log.errorWithThrowable(TAG, "generatePin", pe, new Object[0]);
                        sendPinResult(pinAction, false, true, serverIndex); //Refresh the client
                    }

                    @Override
                    public final void onUnauthorized() {

                    }
                });
            }
        });
        generatePinThread.start();
    }

    /**
     * Reads the count the source attached under "contacts.sync.nonTransferrable". Missing
     * additional data, missing properties or a missing key leave nonTransferableCount unchanged,
     * and a non-numeric value is logged and ignored.
     */
    final void extractNonTransferableContacts(ItemCollection itemCollection) {
        if (itemCollection.getAdditional() != null && itemCollection.getAdditional().getProperties() != null &&
                itemCollection.getAdditional().getProperties().containsKey("contacts.sync.nonTransferrable")) {
            String nonTransferrableStr = itemCollection.getAdditional().getProperties().get("contacts.sync.nonTransferrable");
            try {
                this.nonTransferableCount = Integer.parseInt(nonTransferrableStr);
                log.info(TAG, "extractNonTransferableContacts, found " + nonTransferrableStr);
            } catch (Exception e) {
                log.errorWithThrowable(TAG, "extractNonTransferableContacts", e, new Object[0]);
            }
        }
    }

    @Override
    public final boolean retrieveContent(int conTimeout, int serverPort, boolean requestAsJson) {
        // Each call starts from a clean state: dataReceived false, restore progress reset and the
        // local database cleared before the fetch.
        dataReceived = false;
        this.restoreDetails.reset();
        dbHandler.clearAll();
        client.getItems(40000, 0, false, new IItemCollectionCallback() {
            @Override
            public final void onItemCollectionReceived(ItemCollection result) {
                log.debug(TAG, "Retrieving content...success");
                // If storing the items fails, dataReceived stays false and the non-transferable
                // count is not read.
                if (!dbHandler.insertItems(result)) {
                    log.debug(TAG, "Retrieving content...not stored");
                    return;
                }
                extractNonTransferableContacts(result);
                dataReceived = true;
            }

            @Override
            public final void onItemCollectionComplete() {
                log.debug(TAG, "Retrieving content...not ready");
            }

            @Override
            public final void onError(P2PException pe) {
                log.debug(TAG, "Retrieving content...error");
                pe.printStackTrace();
                // contentFailed is set here and on unauthorized. dataReceived is not touched, so
                // it stays false.
                contentFailed = true;
            }

            @Override
            public final void onUnauthorized() {
                log.debug(TAG, "Retrieving content...unAuthorized");
                contentFailed = true;
            }
        });
        // dataReceived is read right after getItems returns, so only a callback that has already
        // run by then counts. A success also fetches the source's data collection for the later
        // upload.
        if (dataReceived) {
            retrieveSourceDataCollection(40000);
        }
        return dataReceived;
    }

    @Override
    public final void authenticate(int port, String authKeyHash, String action) {
        final String pinAction = action;
        final String authKey = authKeyHash;
        // Authentication runs on its own thread with a 10000 timeout. The outcome is broadcast
        // under the caller's action with a boolean "result".
        final int timeout = 10000;
        Thread authenticateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                client.authenticate(timeout, authKey, new IAuthCallback() {

                    @Override
                    public final void onAuthenticated() {
                        sendResult(pinAction, true);
                    }

                    @Override
                    public final void onAuthFailed() {
                        sendResult(pinAction, false);
                    }

                    // No broadcast is sent for unauthorized or error callbacks, so listeners hear
                    // only authenticated or failed.
                    @Override
                    public final void onUnauthorized() {

                    }

                    @Override
                    public final void onError(P2PException pe) {

                    }
                });
            }
        });
        authenticateThread.start();
    }

    @Override
    public final void loadContent(String path, String content, long downloadLimit, String messageIds) {
        // Setting the cancelled flag for the whole load makes a second call during loading return
        // without work. The flag is cleared only after contentLoaded turns true.
        if (!mediaCollection.isCancelled()) {
            mediaCollection.reset();
            mediaCollection.setCancelled(true);
            contentLoaded = false;
            log.info(TAG, "Loading Contacts...");
            ContactsHandler contactsHandler = new ContactsHandler(context);
            // Both export files live in the app cache directory. vcardsJsonPath is kept for
            // getChunkStream, while the vcf path travels inside contactsInfo.
            String vcfPath = context.getCacheDir().getAbsolutePath() + "/vcards.vcf";
            vcardsJsonPath = context.getCacheDir().getAbsolutePath() + "/vcards.json";
            contactsHandler.exportContacts(vcfPath, vcardsJsonPath);
            contacts = contactsHandler.getContacts();
            // The total count is exported plus skipped contacts. For example, 120 exported and 5
            // skipped give a total of 125 with 120 exported.
            contactsInfo = new GetContactsInfo(
                    contactsHandler.getExportedCount() + contactsHandler.getSkippedCount(),
                    contactsHandler.getExportedCount(),
                    vcfPath
            );
            contactsDebug.cloneVcfToExternalStorage(vcfPath);
            mediaCollection.setCategoryCount("contacts.sync", contactsInfo.getContactCount());
            log.info(TAG, "Loading Content...");
            ContentExtractor contentExtractor = new ContentExtractor(context, mediaCollection, messagesUtil, filesTally, result, log);
            // Media extraction runs after contacts, so the contacts.sync count is already set on
            // mediaCollection when the extractor fills the other categories.
            contentExtractor.extract(path, content, downloadLimit, messageIds);
            log.info(TAG, "unavailable contacts : " + String.valueOf(contactsInfo.getUnavailableCount()));
            log.info(TAG, "Loading content...complete");
            contentLoaded = true;
            mediaCollection.setCancelled(false);
        }
    }

    @Override
    public final int getServerPort() {
        // Returns -1 when no server is running, because server.getPort on a null server throws and
        // the exception is caught.
        int port = -1;
        try {
            port = server.getPort();
        } catch (Exception e) {
            log.errorWithThrowable(TAG, "getServerPort", e, new Object[0]);
        }
        return port;
    }

    /**
     * Both accessors lock the instance, so beginRestore's check and the worker thread's updates
     * see each other's writes.
     */
    synchronized private boolean isRestoreRunning() {
        return restoreRunning;
    }

    final synchronized void setRestoreRunning(boolean restoreRunning) {
        this.restoreRunning = restoreRunning;
    }

    public final void postGlobalStatus(String status, long retryDelay) {
        // A one-element array lets the anonymous callback record success, since a local boolean
        // could not be assigned from inside it.
        boolean success[] = {false};
        int attempt = 0;
        // attempt++ < 3 allows attempts numbered 1 through 3 in the log. The loop also ends early
        // once onMessageSent has set success before setGlobalStatus returns.
        while (attempt++ < 3 && !success[0]) {
            log.debug(TAG, "postGlobalStatus attempt #" + attempt + " status " + status);
            try {
                client.setGlobalStatus(
                        new Status(status, null, "", 0),
                        40000,
                        new IMessageCallback() {
                            @Override
                            public final void onMessageSent() {
                                success[0] = true;
                                log.debug(TAG, "postGlobalStatus : Success : ");
                            }

                            @Override
                            public final void onUnauthorized() {
                            }

                            @Override
                            public final void onError(P2PException pe) {
                                pe.printStackTrace();
                            }

                        }
                );

            } catch (P2PException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a progress status on a fresh thread without waiting. All callbacks are empty, so a
     * failed post is neither retried nor reported.
     */
    private void postProgressStatus(String category) {
        try {
            // The status is built on the calling thread with the categories and remaining time at
            // that moment. A P2PException from construction is caught here.
            final Status status = new Status("progress", restoreDetails.getCategories(), category,
                    restoreDetails.getRemainingTimeMillis());
            new Thread(new Runnable() {

                @Override
                public void run() {
                    log.debug(TAG, "Posting status to server " + status.toString());
                    client.setGlobalStatus(status, 40000, new IMessageCallback() {
                        @Override
                        public final void onMessageSent() {

                        }

                        @Override
                        public final void onError(P2PException pe) {

                        }

                        @Override
                        public final void onUnauthorized() {

                        }
                    });
                }
            }).start();

        } catch (P2PException e) {
            e.printStackTrace();
        }
    }

    final void startRestore(long statusInterval, final String folder) {
        // The trip limits how often per-item events post status. beginRestore passes 1000, so at
        // most about one post per elapsed second comes from onItemEnd, onProgress and onItemStart.
        final IntervalTrip statusTrip = new IntervalTrip(statusInterval);
        restoreEngine.startRestore(client, folder, 2097152, 40000,
                new RestoreEngine.Callback() {
                    @Override
                    public final void onRequestFailed() {
                        for (ClientProgressObserver observer : clientObservers) {
                            observer.onCancel();
                        }
                    }

                    @Override
                    public final void onItemEnd(String category) {
                        // Observer updates and the status post both happen only when the interval
                        // has elapsed. Otherwise an item end is silent.
                        if (statusTrip.isIntervalElapsed()) {
                            for (ClientProgressObserver observer : clientObservers) {
                                observer.onItemComplete(category);
                            }
                            postProgressStatus(category);
                        }
                    }

                    @Override
                    public final void onItemComplete(String category) {
                        // SMS and MMS items are reported to observers under the single
                        // "messages.sync" category.
                        if ("mms".equals(category) || "sms".equals(category)) {
                            category = "messages.sync";
                        }
                        for (ClientProgressObserver observer : clientObservers) {
                            observer.onItemComplete(category);
                        }
                    }

                    @Override
                    public final void onCategoryStart(String category) {
                        // Category boundaries always post status, unthrottled, and both start and
                        // end call onComplete on observers.
                        for (ClientProgressObserver observer : clientObservers) {
                            observer.onComplete();
                        }
                        postProgressStatus(category);
                    }

                    @Override
                    public final void onCategoryEnd(String category) {
                        for (ClientProgressObserver observer : clientObservers) {
                            observer.onComplete();
                        }
                        postProgressStatus(category);
                    }

                    @Override
                    public final void onProgress(String category) {
                        // Observers hear every progress event, but the status post to the source
                        // is throttled by the interval trip.
                        for (ClientProgressObserver observer : clientObservers) {
                            observer.onItemComplete(category);
                        }
                        if (statusTrip.isIntervalElapsed()) {
                            postProgressStatus(category);
                        }
                    }

                    @Override
                    public final void onItemStart(String category) {
                        if (statusTrip.isIntervalElapsed()) {
                            postProgressStatus(category);
                        }
                    }

                    @Override
                    public final void onFinished() {
                        for (ClientProgressObserver observer : clientObservers) {
                            observer.onItemStart("transfer.complete");
                        }
                        // The transfer end is stamped here, separately from the restore-finished
                        // time set in onCancelled and onComplete.
                        dataCollectionWrapper.getDataCollection().getApplication().setTransferEnd(new Date());
                    }

                    @Override
                    public final void onCountReady() {
                        for (ClientProgressObserver observer : clientObservers) {
                            observer.onStart();
                        }
                    }

                    @Override
                    public final void onCancelled(RestoreResult result, String category) {
                        for (ClientProgressObserver observer : clientObservers) {
                            // Order matters: the finish time and the error record are written and
                            // categories marked before uploadDataCollection, so the upload
                            // includes them. Observers get onError last.
                            observer.onItemStart("restore.cancelled");
                        }
                        dataCollectionWrapper.getDataCollection().getApplication().setRestoreFinished(new Date());
                        result.recordError(category, 1, 0, 205);
                        markCategoriesCompleted(result);
                        uploadDataCollection(result);
                        for (ClientProgressObserver observer : clientObservers) {
                            observer.onError();
                        }
                    }

                    @Override
                    public final void onComplete(RestoreResult result) {
                        for (ClientProgressObserver observer : clientObservers) {
                            observer.onItemStart("restore.complete");
                        }
                        // An empty category posts a final status so the source sees the end of the
                        // restore.
                        postProgressStatus("");
                        dataCollectionWrapper.getDataCollection().getApplication().setRestoreFinished(new Date());
                        markCategoriesCompleted(result);
                        uploadDataCollection(result);
                        // The app event is emitted only when the result has no error counts at
                        // all.
                        if (result.getErrorCounts().isEmpty()) {
                            appenrich.emitAppEvent("MCT_COMPLETED");
                        }
                        for (ClientProgressObserver observer : clientObservers) {
                            observer.onError();
                        }
                    }

                    @Override
                    public final void onItemFailed() {
                    }
                });
    }

    @Override
    public final void beginRestore(final String folder, long statusInterval) {
        // The running check happens here, but the flag is set true only inside the new thread. Two
        // calls close together can both pass this check.
        if (!isRestoreRunning()) {
            final long timeInterval = 1000L;
            Thread backgroundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The restore thread raises its own priority before stamping the transfer
                    // start.
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    dataCollectionWrapper.getDataCollection().getApplication().setTransferStart(new Date());
                    setRestoreRunning(true);
                    log.debug(TAG, "Beginning restore to " + folder);
                    // The per-category switches are copied from the setters at restore start, so
                    // later setter calls do not affect a running restore.
                    restoreEngine.setContactsTransfer(contactsTransfer);
                    restoreEngine.setCallLogsTransfer(callLogsTransfer);
                    restoreEngine.setMessagesTransfer(messagesTransfer);
                    // startRestore runs on this thread, so restoreRunning goes back to false only
                    // once the restore engine returns.
                    startRestore(timeInterval, folder);
                    setRestoreRunning(false);
                }
            });
            backgroundThread.start();
        }
    }

    @Override
    public final void cancelRestore() {
        log.debug(TAG, "Cancelling restore..");
        // Only sets the engine's cancelled flag. The running restore observes it and reports
        // through onCancelled.
        restoreEngine.setCancelled(true);
        log.debug(TAG, "Restore cancelled");
    }

    @Override
    public final int getMessagesToRestoreCount() {
        ItemCategory category = restoreDetails.getCategory("messages.sync");
        // Remaining messages are total minus completed. For example, 100 total and 80 completed
        // give 20 left.
        return category.getTotalFiles() - category.getCompletedFiles();
    }

    @Override
    public final void resumeMessageRestore() {
        log.debug(TAG, "Resuming message restore..");
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The message split comes from the total in restoreDetails and the local SMS
                // count, with MMS as the difference.
                int messagesTotal = restoreDetails.getCategory("messages.sync").getTotalFiles();
                int toRestore = getMessagesToRestoreCount();
                log.debug(TAG, "getMessagesToRestoreCount: " + toRestore);
                int smsCount = messagesUtil.getSmsCount();
                int mmsCount = messagesTotal - smsCount;
                log.debug(TAG, "smsCount: " + smsCount + " - mmsCount: " + mmsCount);
                // A remaining count within the MMS count is treated as all SMS done. For total 100
                // and SMS 70, MMS is 30: 20 left resumes MMS at offset 10, while 50 left gives
                // restoredSmsCount 70 - (50 - 30) = 50.
                if (toRestore <= mmsCount) { // we were in mms section
                    restoreEngine.resumeMessageRestore(-1, mmsCount - toRestore, messagesTotal);
                } else { // we were in sms section
                    int restoredSmsCount = smsCount - (toRestore - mmsCount);
                    restoreEngine.resumeMessageRestore(restoredSmsCount, 0, messagesTotal);
                }
            }
        });
        backgroundThread.start();
        log.debug(TAG, "Message restore resumed");
    }

    @Override
    public final void testBandwidth(int iterations, double growthRate, int startBytes) {
        // The log and loop use fixed values: five pings starting at 524288 bytes and growing by
        // 1.4.
        log.debug(TAG, "testBandwidth(%d, %f, %d)", 524288, 1.4, 5);
        int bytesToRead = 524288;
        WireStatistic wireStats = new WireStatistic();
        for (int attempt = 0; attempt < 5; attempt++) {
            log.debug(TAG, "Pinging with %d bytes", bytesToRead);
            wireStats.beginOperation();
            // The current millis makes each ping file name unique within the sync folder.
            File pingFile = new File(utils.getSyncFolder().getAbsolutePath() + "/MobileContentDemo" + System.currentTimeMillis());
            String filename = pingFile.getAbsolutePath();

            client.ping(40000, bytesToRead, filename, new IRequestCallback() {
                @Override
                public final void onRequestComplete() {

                }

                @Override
                public final void onUnauthorized() {

                }

                @Override
                public final void onError(P2PException pe) {

                }
            });

            if (pingFile.exists() && bytesToRead == pingFile.length()) {
            }
            // Each attempt commits its byte count whether or not the file arrived. The sizes run
            // 524288, 734003, 1027604, 1438645 and 2014103, each truncated to an int.
            wireStats.commitOperation(bytesToRead);
            bytesToRead = (int) (bytesToRead * 1.4);
        }
        // The measured rate feeds restoreDetails, which supplies the remaining time posted in
        // progress statuses.
        this.restoreDetails.setBytesPerSecond(wireStats.getBytesPerSecond());
        // The whole sync folder, including the ping files written above, is removed after
        // measuring.
        deleteRecursively(new File(utils.getSyncFolder().getAbsolutePath()));
        log.debug(TAG, "Bytes per second is %d", this.restoreDetails.getBytesPerSecond());
    }

    @Override
    public final void setContactsTransfer(boolean enabled) {
        contactsTransfer = enabled;
    }

    @Override
    public final void setCallLogsTransfer(boolean enabled) {
        callLogsTransfer = enabled;
    }

    @Override
    public final void setMessagesTransfer(boolean enabled) {
        messagesTransfer = enabled;
    }

    /**
     * Created lazily once and then reused, so client and server report the same identity, stamped
     * with the millis of the first call.
     */
    final InstanceIdentity ensureInstanceIdentity() {
        if (instanceIdentity == null) {
            instanceIdentity = new InstanceIdentity(Os.android, "P2PAndroid", String.valueOf(System.currentTimeMillis()));
        }
        return instanceIdentity;
    }

    private IConfiguration createConfiguration() {
        // Each call returns a new configuration object. Its values are fixed except the pin-MD5
        // and media-encryption flags injected at construction.
        return new IConfiguration() {

            @Override
            public IInstanceIdentity getInstanceIdentity() {
                return ensureInstanceIdentity();
            }

            @Override
            public HashMap<String, String> getExtraHeaders() {
                return null;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public boolean isPinMd5Enabled() {
                return usePinMd5;
            }

            @Override
            public boolean isMediaEncrypted() {
                return encryptMedia;
            }

            @Override
            public String getVersion() {
                return "1.0";
            }

            @Override
            public int getBufferSize() {
                // A buffer size of 131072 bytes, that is 128 KiB.
                return 131072;
            }
        };
    }

    private ILogging createLogging() {
        String prefix = TAG + "_";
        final String serviceTag = prefix + "Service";

        // Library messages and warnings both go to the app log at debug level. Exceptions go to
        // both the platform log and the app log.
        return new ILogging() {

            @Override
            public void logMessage(String msg) {
                log.debug(serviceTag, msg);
            }

            @Override
            public void logWarning(String msg) {
                log.debug(serviceTag, msg);
            }

            @Override
            public void logException(Exception e) {
                android.util.Log.e(serviceTag, e.getMessage(), e);
                log.error(serviceTag, e.getMessage());
            }

            @Override
            public void logError(String message, Exception e) {
                log.errorWithThrowable(serviceTag, message, e, new Object[0]);
            }
        };
    }

    synchronized private void handleServerStatus(Status.Statuses serverStatus) {
        // A checker is armed only for a started status while no checker thread is set. Comparing
        // enum names has the same effect as comparing the values.
        if (serverStatus != null && serverStatus.name().equals(Status.Statuses.started.name()) && this.timeoutThread == null) {
            // Marking the server inactive keeps the checker loop running until complete or
            // cancelled flips the flag.
            setServerActive(false);
            if (this.timeoutSeconds > 0) {
                log.debug(TAG, "startTimeoutChecker - started");

                this.timeoutThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Every iteration sleeps for the full timeout before checking. The only
                        // way to continue is a recent client request, and every other outcome
                        // reaches the break below.
                        while (!isServerActive()) {
                            try {
                                Thread.sleep(timeoutSeconds * 1000L);

                                if (isServerActive()) {
                                    log.debug(TAG, "Transfer finished exiting startTimeoutChecker");
                                } else {
                                    long currentTime = System.currentTimeMillis();
                                    log.debug(TAG, "checking time of last request from client");
                                    Server currentServer = server;
                                    if (currentServer == null) {
                                        // A stopped server ends the checker without notifying
                                        // observers.
                                        break;
                                    }
                                    // With a 60-second timeout, a last request 45 seconds ago
                                    // keeps the checker sleeping for another round. A request 75
                                    // seconds ago falls through to connection-lost.
                                    if (currentTime - currentServer.getLastRequestTime() <= timeoutSeconds * 1000L) {
                                        continue;
                                    }
                                    log.debug(TAG, "no request from client in " + timeoutSeconds + " secs - exiting source");
                                    log.debug(TAG, "notifyOnServerConnectionLost");
                                    // Each server observer hears onServerConnectionLost once, and
                                    // the checker then exits.
                                    for (ServerProgressObserver obs : serverObservers) {
                                        obs.onServerConnectionLost();
                                        timeoutThread = null;
                                    }
                                }
                            } catch (InterruptedException e) {
                                // an interrupt ends the checker
                            }
                            break;
                        }
                        // Clearing the field lets the next started status arm a new checker.
                        timeoutThread = null;
                    }
                });
                this.timeoutThread.start();
            }
        }
    }

    final synchronized boolean isServerActive() {
        return serverActive;
    }

    synchronized private void setServerActive(boolean serverActive) {
        this.serverActive = serverActive;
    }

    final void onServerStatus(Status status) {
        // Translates server statuses into observer calls. complete and cancelled mark the server
        // active so the idle checker stops, and userFinished resets the gate without touching that
        // flag.
        switch (status.getStatus()) {
            case started: {
                serverStatus = Status.Statuses.started;
                log.debug(TAG, "notifyOnServerStarted");
                for (ServerProgressObserver obs : serverObservers) {
                    obs.onServerStarted();
                }
            }
            break;
            case progress:
                // Progress reaches observers only after a started status and before complete or
                // userFinished resets serverStatus to none.
                if (serverStatus == Status.Statuses.started) {
                    log.debug(TAG, "notifyOnServerProgress");
                    for (ServerProgressObserver obs : serverObservers) {
                        obs.onServerProgress(status);
                    }
                }
                break;
            case complete: {
                setServerActive(true);
                serverStatus = Status.Statuses.none;
                log.debug(TAG, "notifyOnServerComplete");
                for (ServerProgressObserver obs : serverObservers) {
                    obs.onServerComplete();
                }
            }
            break;
            case cancelled: {
                setServerActive(true);
                serverStatus = Status.Statuses.cancelled;
                log.debug(TAG, "notifyOnServerCancelled");
                for (ServerProgressObserver obs : serverObservers) {
                    obs.onServerCancelled();
                }
            }
            break;
            case userFinished: {
                serverStatus = Status.Statuses.none;
                log.debug(TAG, "notifyOnServerUserFinished");
                for (ServerProgressObserver obs : serverObservers) {
                    obs.onServerUserFinished();
                }
            }
            break;
            default:
                break;
        }
    }

    final void sendPinResult(String action, boolean result, boolean attempted, int index) {
        // The extras are "result" for the outcome, "refresh_mct_client_adapter" for whether the
        // client list should refresh, and "mct_server_index" for the server entry concerned.
        Intent intent = new Intent(action);
        intent.putExtra("result", result);
        intent.putExtra("refresh_mct_client_adapter", attempted);
        intent.putExtra("mct_server_index", index);
        context.sendBroadcast(intent);
    }

    final void sendResult(String action, boolean result) {
        Intent intent = new Intent(action);
        intent.putExtra("result", result);
        context.sendBroadcast(intent);
    }

    /**
     * Deletes files depth-first and then the directory itself. It returns true without deleting
     * when the listing is null, and returns the directory's own delete result otherwise.
     */
    private boolean deleteRecursively(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return true;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    boolean deleted = file.delete();
                    log.debug(TAG, "Deleting ping file " + file.getAbsolutePath() + " - " + (deleted ? "true" : "false"));
                }
            }
        }
        return dir.delete();
    }

    final void uploadDataCollection(RestoreResult result) {
        // Only runs when enabled through setDataCollectionDetails. It hands the session id,
        // restore result, local and source collections, client and downloads folder to
        // DataCollectorHandler.
        if (dataCollectionEnabled) {
            log.info(TAG, "Uploading data collection...");
            DataCollectorHandler dataCollectorHandler = new DataCollectorHandler(
                    sessionId,
                    result,
                    dataCollectionWrapper.getDataCollection(),
                    sourceDataCollection,
                    client,
                    context,
                    downloadsFolder,
                    40000,
                    analytics,
                    log);
            dataCollectorHandler.prepareDataCollection();
        } else {
            log.info(TAG, "Data collection is disabled");
        }
    }

    private boolean retrieveSourceDataCollection(int timeout) {
        try {
            // Reset first so the result reflects only this call. The check after getDataCollection
            // returns counts only a callback that has already run by then.
            sourceDataCollection = null;
            log.debug(TAG, "Retrieving source data collection");
            client.getDataCollection(timeout, new IGetDataCollectorCallback() {

                @Override
                public final void onDataCollected(DataCollection dataCollection) {
                    sourceDataCollection = dataCollection;
                    log.debug(TAG, "Retrieving source data collection...success");
                    log.debug(TAG, dataCollection.toString());
                }

                @Override
                public final void onError(P2PException pe) {
                    log.errorWithThrowable(TAG, "Retrieving source data collection...failed", pe, new Object[0]);
                }

                @Override
                public final void onUnauthorized() {
                    log.error(TAG, "Retrieving source data collection...unauthorized");
                }
            });
        } catch (Exception e) {
            log.errorWithThrowable(TAG, "Retrieving source data collection...failed", e, new Object[0]);
        }
        boolean succeeded = (sourceDataCollection != null);
        log.debug(TAG, "Retrieving source data collection..." + (succeeded ? "successful" : "failed"));
        return succeeded;
    }

    @Override
    public final void applyEncryptionKey(String password) {
        StringBuilder passwordBuilder = new StringBuilder(password);
        while (passwordBuilder.length() < 16) {
            passwordBuilder.append("0");
        }
        String hexKey = passwordBuilder.toString();

        // encrypted connectivity
        if (encryptionEnabled) {
            // The key is applied only when encryption is enabled, and only to the endpoints that
            // exist now. A server started later does not get it from this call.
            if (client != null) {
                ((Engine) client).setEncryptionKey(hexKey);
            }
            if (server != null) {
                ((Engine) server).setEncryptionKey(hexKey);
            }
            encryptionKey = hexKey;
            log.info(TAG, "Encryption key set");
        }
    }

}

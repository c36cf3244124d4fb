/*
 * Drives a SyncML client session as a state machine in startSync. Each loop pass dispatches on
 * state and builds an outbound document with startDocument, addHeader and then commands. When
 * pendingSend is set, the loop's finally block calls exchangeWithServer, which sends the document
 * from a worker thread and stores the reply in responseDocument. ClientCoreImpl$ElementProcessor
 * then visits that reply, and what it does depends on the current state. Outgoing sync commands,
 * pending statuses and Map commands are packed up to the device MaxMsgSize using sizeEstimator.
 * Items too large for one message are split by sendChunk, and every failure is recorded in the
 * SyncResult that startSync returns.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.database.DatabaseTimeoutException;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLResult;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ClientCoreImpl implements ClientCore {

    /**
     * These values are dispatched in startSync and passed to setPercent as the progress value.
     * ElementProcessor also switches on six of them and throws IllegalStateException for any
     * other, so a new state that processes replies needs a case there too.
     */
    static final int STATE_STARTUP = 1;
    static final int STATE_EXIT = 2;
    static final int STATE_AUTH = 3;
    static final int STATE_MGTINIT = 4;
    static final int STATE_SENDCHANGE = 5;
    static final int STATE_SYNCRESP = 6;
    static final int STATE_COMMAND_PROCESS = 7;
    static final int STATE_LAST_RESPONSE = 8;
    static final int STATE_MAP_LOOP = 10;
    static final int STATE_STATUS_LOOP = 11;
    /**
     * Numbered 9 although it is declared last, so the numbers do not follow the order in which the
     * states run.
     */
    static final int STATE_RBATCH = 9;
    /**
     * Settings controlling the session.
     */
    final SyncSettings settings;
    /**
     * Configuration used by the stack.
     */
    final Configuration configuration;

    /**
     * Session state.
     */
    SessionState session;
    /**
     * Current state of the synchronization process.
     */
    int state;
    /**
     * When this is true at the end of a loop pass, startSync's finally block sends outDocument and
     * then clears the flag. It is set by states that finish a message, and by the cancel paths
     * that queue a 224 alert.
     */
    private boolean pendingSend;
    /**
     * Object used to report sync progress.
     */
    ProgressListener progressListener;
    /**
     * outbound document.
     */
    SyncMLDocument outDocument;
    /**
     * codec for reading/writing documents.
     */
    ProtocolCodec codec;
    /**
     * inbound document.
     */
    SyncMLDocument responseDocument;
    /**
     * Loaded in STATE_STARTUP. It supplies the MaxMsgSize that every batching method compares
     * against, and the device id used in headers and alerts.
     */
    private DeviceInformation deviceInfo;
    /**
     * Created in STATE_STARTUP from the session content type. Its estimates are summed and
     * compared with MaxMsgSize, and the limit counts as reached at equality.
     */
    private SizeEstimation sizeEstimator;
    /**
     * synchronization results.
     */
    final SyncResult result;
    /**
     * mappings per database that still have to be sent to the server.
     */
    Hashtable<String, SyncMLMap> databaseMaps;
    /**
     * map commands sent and waiting for status.
     */
    Hashtable<String, SyncMLMap> pendingMaps;
    /**
     * buffer for accumulating chunked items.
     */
    ByteArrayOutputStream chunkBuffer;
    /**
     * expected item size.
     */
    int chunkExpectedSize;
    /**
     * current command used to chunk-out data.
     */
    private SyncMLModificationCommand chunkedCommand;

    /**
     * Timer for connection timeouts.
     */
    Timer timer;

    /**
     * Indicates whether device specific information should be sent in the next
     * exchange with the server.
     */
    private boolean sendDeviceInfo = true;
    /**
     * Set before a response is processed; cleared when the response carried
     * sync commands or when statuses or maps are still to be sent.
     */
    boolean moreItems = false;

    /**
     * True for the whole of exchangeWithServer, including retries and redirects. sendSyncCommands
     * polls it before emitting the next slice of a chunked item.
     */
    private boolean sendingChunk;
    /**
     * Set by addAlerts when a database target URI contains accountDomain. processRemoteChanges
     * then goes to STATE_EXIT without reading the header status, and clears the flag.
     */
    private boolean domainAlerted = false;
    private String accountDomain = "@gmail";
    /**
     * Holds the HTTP 301 seen by exchangeWithServer. After the session, startSync overwrites the
     * result with SyncResult.MOVED, replacing any failure recorded earlier.
     */
    private HttpException movedException = null;
    private String clientId;

    /**
     * Statuses for the server's modification commands, queued by ElementProcessor after batch
     * processing. sendPendingStatuses drains them from the front; statuses that do not fit stay
     * queued for the next message.
     */
    Vector<SyncMLStatus> pendingStatuses = new Vector<SyncMLStatus>();

    /**
     * Builds a client core.
     *
     * @param config   configuration used by the stack.
     * @param settings settings controlling the synchronization session.
     * @param clientId client identifier.
     */
    public ClientCoreImpl(Configuration config, SyncSettings settings,String clientId) {
        // The constructor only stores collaborators. The codec, deviceInfo, sizeEstimator and
        // timer are created in STATE_STARTUP, so the document-building methods work only inside
        // startSync.
        this.settings = settings;
        this.configuration = config;
        this.result = new SyncResult();
        this.clientId = clientId;
    }

    /**
     * Writes to standard output. ElementProcessor uses it to report how long each batch commit
     * took.
     */
    public static void logMessage(String msg) {
        System.out.println("Contact Batch:- ClientCoreImp:" + msg);
    }

    @Override
    public final void setProgressListener(ProgressListener progressListener) {
        // The listener may stay null; every use in this class checks for null first.
        this.progressListener = progressListener;
    }

    /**
     * @see ClientCore#startSync(java.lang.String)
     */
    @Override
    public final SyncResult startSync(String url) {

        // An earlier startSync that failed inside exchangeWithServer can leave this true, which
        // would make the first loop pass send a stale document.
        pendingSend = false;

        try {
            // A new SessionState is built for every call. Redirects later change its connection
            // URL, which startSync reports as the subcode at the end.
            session = new SessionState(settings, configuration, url);
            boolean loop = true;
            state = STATE_STARTUP;

			/*
              Keep processing state changes until done
			 */
            while (loop) {
				/*
              Check to see if we have been cancelled
				 */
                if (progressListener != null) {
                    try {
                        // Reports the numeric state as the progress value. With delayed mapping, a
                        // cancellation here is swallowed so the session can go on and deliver its
                        // maps; otherwise it leaves the loop and is recorded.
                        progressListener.setPercent(state);
                    } catch (OperationCancelledException ex) {
                        if (!settings.isDelayedMapping()) {
                            throw ex;
                        }
                    }
                }

				/*
              hand off to the appropriate state to process
				 */
                try {
                    switch (state) {
						/*
						  STATE_STARTUP - set up the session and send the alerts
						 */
                        case STATE_STARTUP:
                            // The helpers are created before any document is built, because
                            // addHeader needs deviceInfo and the batching methods need
                            // sizeEstimator.
                            codec = configuration.getProtocolCodecFactory().createCodec(settings.getContentType(), settings.getProtocolVersion());
                            deviceInfo = configuration.getDeviceInfo();
                            sizeEstimator = new SimpleSizeEstimation(settings.getContentType());
                            timer = new Timer();

                            if (settings.isDelayedMapping()) {
                                // With delayed mapping, maps that an earlier session did not get
                                // acknowledged are reloaded so that sendMapsBatch can offer them
                                // again.
                                databaseMaps = session.getDelayedMaps();
                            }

                            startDocument();
                            addHeader();
                            addAlerts();

                            // With a reference, the device info Result is always added and
                            // authentication is skipped. No send is queued here, so SENDCHANGE
                            // appends the sync commands to this same document and alerts and
                            // changes travel in one message.
                            if (settings.getReference() != null) {
                                outDocument.getBody().addChild(buildResult(null));
                                state = STATE_SENDCHANGE;
                            } else {
                                if (settings.isDevInfoRequested()) {
                                    outDocument.getBody().addChild(buildResult(null));
                                }
                                // Without a reference, the alerts (and device info if requested)
                                // go out alone with the body flag set true. The reply is checked
                                // in STATE_AUTH.
                                outDocument.getBody().setMoreData(true);

                                pendingSend = true;
                                state = STATE_AUTH;
                            }
                            break;

						/*
						  STATE_EXIT - clean up and leave
						 */
                        case STATE_EXIT:
                            session.getActiveDatabase();
                            // The resume marker goes back to 0 on a normal end. Without a
                            // reference, the session is also asked to reset.
                            session.setResumeState(0);
                            if (settings.getReference() == null) {
                                session.requestReset();
                            }

                            /*
							  we are done
							 */
                            loop = false;
                            break;

						/*
						  STATE_AUTH - check the status code and retry if needed
						 */
                        case STATE_AUTH:
                            // The header status of the reply to the alerts decides the next step.
                            // While the session is not authenticated, the alerts are rebuilt under
                            // a new header, which applyAuthentication fills again, and then
                            // resent.
                            session.handleHeaderStatus(responseDocument.getHeader(), responseDocument.getBody().getStatus());

                            if (!session.isAuthenticated()) {
                                startDocument();
                                addHeader();
                                addAlerts();

                                outDocument.getBody().setMoreData(true);

                                pendingSend = true;
                                state = STATE_AUTH;
                            } else {
                                state = STATE_MGTINIT;
                            }
                            break;

						/*
						  check the managed databases, then move to sending changes
						 */
                        case STATE_MGTINIT:

                            // checkManagedDatabases leaves its new document unsent, so the header
                            // acknowledgment it builds is carried into the message that SENDCHANGE
                            // fills.
                            checkManagedDatabases();
                            break;

                        /*
                            STATE_RBATCH - build the sync commands while the previous message is exchanged
                         */
                        case STATE_RBATCH: {
                            // ClientCoreImpl$1 builds the next message on another thread while the
                            // current one is sent. exchangeWithServer captures outDocument before
                            // starting that thread, so the callback's new document does not
                            // replace the one on the wire.
                            exchangeWithServer(new ClientCoreImpl$1(this));
                            state = STATE_SYNCRESP;
                            break;
                        }

                        // Runs while cached maps need more than one message. Each round
                        // acknowledges the reply and sends the next batch. Once sendMapsBatch
                        // reports everything sent, the message is flagged true and LAST_RESPONSE
                        // takes the final reply.
                        case STATE_MAP_LOOP: {
                            new ClientCoreImpl$ElementProcessor(this).processElements();
                            startDocument();
                            addHeader();
                            if (sendMapsBatch()) {
                                outDocument.getBody().setMoreData(true);
                                state = STATE_LAST_RESPONSE;
                            } else {
                                outDocument.getBody().setMoreData(false);
                                state = STATE_MAP_LOOP;
                            }

                            pendingSend = true;

                            break;
                        }

						/*
						  STATE_SENDCHANGE - build the sync command
						 */
                        case STATE_SENDCHANGE:
                            if (settings.isDelayedMapping()) {
                                if (session.getResumeState() == 0) {
                                    // Resume state 1 marks that sending changes has started. It is
                                    // set only when no later phase is recorded.
                                    session.setResumeState(1);
                                }

                                databaseMaps = session.getDelayedMaps();
                                // The cached maps are placed ahead of the sync commands in the
                                // same message.
                                sendMapsBatch();
                            }

                            sendSyncCommands();
                            // sendSyncCommands sets the body flag only when every database is
                            // drained. With async send and changes left, pendingSend stays false
                            // because RBATCH will perform this exchange while building the next
                            // message. Otherwise the message is sent now and SYNCRESP reads the
                            // reply.
                            if (settings.isAsyncSend() && !outDocument.getBody().isMoreData()) {
                                state = STATE_RBATCH;
                            } else {
                                if (outDocument.getBody().isMoreData()) {
                                    session.markFinalSeen();
                                }

                                state = STATE_SYNCRESP;
                                pendingSend = true;
                            }

                            break;

						/*
						  STATE_SYNCRESP - response to our sync, responses from sync commands or status
						 */
                        case STATE_SYNCRESP:

                            handleSyncResponse();
                            break;

						/*
						  STATE_COMMAND_PROCESS - process all the items in server sync commands
						 */
                        case STATE_COMMAND_PROCESS:
                            processRemoteChanges();
                            break;

                        // Handles the reply to a message flagged true and then exits. pendingSend
                        // is not set, so the statuses processElements adds here are never sent.
                        case STATE_LAST_RESPONSE: {
                            new ClientCoreImpl$ElementProcessor(this).processElements();
                            state = STATE_EXIT;

                            break;
                        }

                        case STATE_STATUS_LOOP: {
                            // Runs while pending statuses need more than one message. Maps are
                            // offered only once every status is out, and the same flag logic as
                            // MAP_LOOP then picks LAST_RESPONSE or MAP_LOOP.
                            new ClientCoreImpl$ElementProcessor(this).processElements();
                            startDocument();
                            addHeader();
                            if (sendPendingStatuses()) {
                                if (sendMapsBatch()) {
                                    outDocument.getBody().setMoreData(true);
                                    state = STATE_LAST_RESPONSE;
                                } else {
                                    outDocument.getBody().setMoreData(false);
                                    state = STATE_MAP_LOOP;
                                }
                            } else {
                                outDocument.getBody().setMoreData(false);
                                state = STATE_STATUS_LOOP;
                            }

                            pendingSend = true;

                            break;
                        }
                        default:
                            throw new IllegalStateException("unknown core state");
                    }
                } finally {
                    // This runs even when a state throws. A cancel alert that processRemoteChanges
                    // or sendSyncCommands queued before rethrowing is therefore still sent before
                    // the exception leaves the loop.
                    if (pendingSend) {
                        exchangeWithServer(null);
                        pendingSend = false;
                    }
                }
            }
        } catch (ConfigurationException e) {
            // Checked failures and SecurityException end the loop and are recorded in result
            // instead of being thrown. Other runtime exceptions propagate after closeSession has
            // run.
            e.printStackTrace();
            result.recordConfigurationException(e);
        } catch (HttpException e) {
            result.recordHttpException(e);
        } catch (TransportException e) {
            e.printStackTrace();
            result.recordTransportException(e);
        } catch (SynchronizationException e) {
            e.printStackTrace();
            result.recordSynchronizationException(e);
        } catch (OperationCancelledException e) {
            e.printStackTrace();
            result.recordCancellation(e);
        } catch (DatabaseException e) {
            e.printStackTrace();
            result.recordDatabaseException(e);
        } catch (SecurityException e) {
            e.printStackTrace();
            result.recordSecurityException(e);
        } finally {
            closeSession();
        }

        // This overwrites any subcode set from a Sync element's reference id with the session's
        // final URL, which may differ from the url argument after a redirect.
        if (session != null) {
            result.setSubcode(session.getConnectionInfo().getUrl());
        }
        if (movedException != null) {
            result.setResult(SyncResult.MOVED, movedException);
        }

		/*
		  return the result object
		 */
        return result;
    }

    /**
     * Both fields can be null if the session failed before or during startup. Cancelling the Timer
     * also ends its background thread.
     */
    private void closeSession() {
        if (session != null) {
            session.finishSession();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    private void processRemoteChanges() throws OperationCancelledException, SynchronizationException {
        // Resume state 2 marks that remote changes are being processed.
        session.setResumeState(2);

        // On the first round only, each database ends its batch with the batch-mode setting.
        // markAborted then stops later rounds from repeating this.
        if (!session.isAborted()) {
            Enumeration databases = session.getDatabaseEnumeration();
            while (databases.hasMoreElements()) {
                ((SyncDatabase) databases.nextElement()).endBatch(settings.isBatchMode());
            }

            session.markAborted();
        }

        // A finished session, or one that sent a domain alert, exits without replying. Otherwise
        // the header status of the server's message is checked before its commands are handled.
        if (!session.isFinished() && !domainAlerted) {
            session.handleHeaderStatus(responseDocument.getHeader(), responseDocument.getBody().getStatus());
        } else {
            domainAlerted = false;
            state = STATE_EXIT;
            return;
        }

        // The active database is cleared so that it stays null when the server's message carries
        // no Sync element, which the check after processing relies on.
        session.setActiveDatabase((String) null);

        // This new document receives the header acknowledgment from processElements, then the
        // pending statuses and maps.
        startDocument();
        addHeader();

		/*
		  cleared again while the response is processed
		 */
        moreItems = true;

		/*
		  process the elements in the body
		 */
        try {
            new ClientCoreImpl$ElementProcessor(this).processElements();
        } catch (OperationCancelledException oce) {
            // The 224 alert and markStatusSeen make exchangeWithServer skip adding a second cancel
            // alert. The finally block in startSync sends this message before the rethrown
            // exception ends the session.
            if (!settings.isDelayedMapping()) {
                SyncMLAlert alert = new SyncMLAlert();

                alert.setCommandId(session.nextCommandId());
                alert.setData(Integer.toString(224));
                alert.setSource(deviceInfo.getDeviceId());
                alert.setTarget(session.getConnectionInfo().getUrl());
                outDocument.getBody().addChild(alert);
                outDocument.getBody().setMoreData(true);

                pendingSend = true;
                state = STATE_LAST_RESPONSE;

                session.markStatusSeen();
            }

            throw oce;
        }

		/*
		  server sent its final message but no database is active, so we are done
		 */
        if (responseDocument.getBody().isMoreData() && session.getActiveDatabase() == null) {
            // pendingSend stays false on this path, so nothing more is sent and the next pass
            // exits.
            state = STATE_EXIT;
        } else {
			/*
			 * Send any pending status reports for commands that do not have their own
			 * request. We need to honor the server MaxMsgSize when building the
			 * batch.
			 */
            if (sendPendingStatuses()) {
                // If statuses and maps both fit, the body flag copies the server's: a final server
                // message leads to LAST_RESPONSE, otherwise COMMAND_PROCESS handles the next batch
                // of server changes. If something overflowed and the server is done, MAP_LOOP or
                // STATUS_LOOP drains the rest. If the server is not done, leftovers wait in
                // pendingStatuses and databaseMaps for the next round.
                if (sendMapsBatch()) {
                    outDocument.getBody().setMoreData(responseDocument.getBody().isMoreData());

                    if (responseDocument.getBody().isMoreData()) {
                        state = STATE_LAST_RESPONSE;
                    } else {
                        state = STATE_COMMAND_PROCESS;
                    }
                } else {
                    if (responseDocument.getBody().isMoreData()) {
                        state = STATE_MAP_LOOP;
                    } else {
                        state = STATE_COMMAND_PROCESS;
                    }
                }
            } else {
                if (responseDocument.getBody().isMoreData()) {
                    state = STATE_STATUS_LOOP;
                } else {
                    state = STATE_COMMAND_PROCESS;
                }
            }

            if (moreItems) {
                // The reply carried no Sync element and there was nothing queued to send, so the
                // resume marker returns to 0.
                session.setResumeState(0);
            }

            pendingSend = true;
        }
    }

    /**
     * Adds a Map command for each cached database map while the estimate stays under MaxMsgSize.
     * It returns true only when every cached map went out whole. Each Map is a copy sharing the
     * cached item objects and is kept in pendingMaps until handleMapStatus removes the
     * acknowledged items. The cache is not changed here, so the next call starts again at the
     * first item of each map still cached.
     */
    private boolean sendMapsBatch() throws OperationCancelledException {
        /*
          Send all map commands for delayed mapping.
         */
		if (databaseMaps == null || databaseMaps.isEmpty()) {
			// An empty or absent cache counts as fully sent, so callers move to their next step.
			return true;
		}

        moreItems = false;
        int sizeEstimate = sizeEstimator.estimateDocument(outDocument);

        boolean result = true;
        Enumeration enumeration = databaseMaps.elements();
        while (enumeration.hasMoreElements()) {
            SyncMLMap map = (SyncMLMap) enumeration.nextElement();
            SyncMLMap localMap = new SyncMLMap();
            localMap.setSource(map.getSource());
            localMap.setTarget(map.getTarget());
            int mapEstimate = sizeEstimator.estimateMap(localMap);
            // With MaxMsgSize 1000, a document estimate of 900 and a map header estimate of 120,
            // the total is 1020, which is at least 1000. The method stops with false before this
            // map is added.
            if ((sizeEstimate + mapEstimate) >= deviceInfo.getMaxMsgSize()) {
                result = false;
                break;
            }

            sizeEstimate += mapEstimate;
            Enumeration itemsEnum = map.getItems().elements();
            while (itemsEnum.hasMoreElements()) {
                SyncMLMapItem item = (SyncMLMapItem) itemsEnum.nextElement();
                int itemEstimate = sizeEstimator.estimateMapItem(item);
                if ((sizeEstimate + itemEstimate) >= deviceInfo.getMaxMsgSize()) {
                    result = false;
                    break;
                }

                sizeEstimate += itemEstimate;
                localMap.addItem(item);
            }

            // A map whose first item does not fit is not sent at all and ends the batch with
            // false.
            if (localMap.getItems().isEmpty()) {
                result = false;
                break;
            }

            if (pendingMaps == null) {
                pendingMaps = new Hashtable<String, SyncMLMap>();
            }
            // Keyed by source URI, so only one sent Map per database is tracked and a later batch
            // replaces the earlier entry.
            pendingMaps.put(map.getSource(), localMap);

            localMap.setCommandId(session.nextCommandId());
            outDocument.getBody().addChild(localMap);
            // A map cut short is still sent with the items that fit, but no further map follows it
            // in this message.
            if (!result) {
                break;
            }
        }

        return result;
    }

    /**
     * Moves statuses from the front of the queue into outDocument in order while the estimate
     * stays under MaxMsgSize. It returns true when the queue ends up empty, including when it was
     * empty from the start.
     */
    private boolean sendPendingStatuses() throws OperationCancelledException {
        if (!pendingStatuses.isEmpty()) {
            moreItems = false;
        }

		/*
          Send all pending status reports.
         */
        int sizeEstimate = sizeEstimator.estimateDocument(outDocument);
        int pendingSize = pendingStatuses.size();
        while (pendingSize > 0) {
            SyncMLStatus status = pendingStatuses.elementAt(0);
            int statusEstimate = sizeEstimator.estimateStatus(status);
            // With MaxMsgSize 2000, a document estimate of 1800 and statuses of 150 each, the
            // first fits at 1950. The second would reach 2100, so one status is sent and false is
            // returned.
            if ((sizeEstimate + statusEstimate) >= deviceInfo.getMaxMsgSize()) {
                break;
            }

            outDocument.getBody().addChild((SyncMLCommand) status);
            pendingStatuses.removeElementAt(0);

            sizeEstimate += statusEstimate;
            --pendingSize;
        }

        return pendingStatuses.isEmpty();
    }

    private void handleSyncResponse() throws OperationCancelledException, SynchronizationException {
		/*
		  get the headers from the response process them
		 */
        session.handleHeaderStatus(responseDocument.getHeader(), responseDocument.getBody().getStatus());

        int nextState;
        // outDocument is still the message this reply answers, and its flag shows whether every
        // change has gone out. If so, reference sessions end and others move to COMMAND_PROCESS.
        // With async send, the first such reply triggers one more exchange of the current document
        // and SYNCRESP again, and markFinalSeen prevents a second repeat.
        if (outDocument.getBody().isMoreData()) {
            if (settings.getReference() != null) {
                nextState = STATE_EXIT;
            } else {
                if (settings.isAsyncSend() && !session.isFinalSeen()) {
                    session.markFinalSeen();

                    pendingSend = true;
                    nextState = STATE_SYNCRESP;
                } else {
                    nextState = STATE_COMMAND_PROCESS;
                }
            }
        } else {
            // Changes remain. A new document is started before processing, so the header
            // acknowledgment and statuses from processElements go into the message that SENDCHANGE
            // fills next.
            if (settings.isAsyncSend()) {
                nextState = STATE_RBATCH;
            } else {
                /*
                  not all changes have been sent yet, so start the next message
                 */
                startDocument();
                addHeader();
                nextState = STATE_SENDCHANGE;
            }
        }

		/*
		  process the body again; the elements are handled in the current state
		 */
        try {
            // The elements are processed while state is still SYNCRESP. The Sync status sets the
            // active database, and modification statuses go to that database unless batch mode is
            // on.
            new ClientCoreImpl$ElementProcessor(this).processElements();
        } catch (OperationCancelledException oce) {
            if (!settings.isDelayedMapping()) {
                throw oce;
            }
        }

        // The state switches only after processing, because processing depends on the current
        // state.
        state = nextState;
    }

    private void checkManagedDatabases() throws OperationCancelledException, SynchronizationException,
            DatabaseException {
        // The header acknowledgment and alert statuses go into this new document, which SENDCHANGE
        // then fills with changes.
        startDocument();
        addHeader();
        new ClientCoreImpl$ElementProcessor(this).processElements();

        // Stays true only when the session enumerates no databases. Any database clears it,
        // whatever its sync mode.
        boolean mgtFailed = true;

        Enumeration databases = session.getDatabaseEnumeration();
        while (databases.hasMoreElements()) {
            SyncDatabase database = (SyncDatabase) databases.nextElement();
            if (database.isRefreshSync()) {
                database.resetDatabase();
            }

            mgtFailed = false;
        }

        if (mgtFailed) {
            throw new SynchronizationException("no managed databases", 4);
        }

        state = STATE_SENDCHANGE;
    }

    /**
     * Builds sync commands for the active databases. Sync command generation
     * stops either if there are no more databases left, or if the MaxMsgSize
     * negotiated with the server has been reached.
     */
    final void sendSyncCommands() throws OperationCancelledException, SynchronizationException, DatabaseException {
        // Running estimate of outDocument plus the sync commands built here, which are added to
        // the body only when each one is complete.
        int sizeEstimate = sizeEstimator.estimateDocument(outDocument);

        // Counts the items added in this call across databases. The first item always goes in even
        // past the limit, so an item too large for any message is chunked instead of being
        // deferred forever.
        int txCount = 0;
        // A call resumes at the session's current database, and advanceDatabase moves past it only
        // once it has no items left.
        SyncDatabase database = session.getCurrentDatabase();
        while (database != null) {
            SyncMLSync sync = new SyncMLSync();
            sync.setCommandId(session.nextCommandId());
            sync.setTarget(database.getTargetUri());
            sync.setSource(database.getSourceUri());

            // Each database's Sync wrapper is counted once, even if no item follows.
            sizeEstimate += sizeEstimator.estimateSync(sync);

            database.setTimeout(settings.getDatabaseTimeout());
            if (settings.getReference() != null) {
                sync.setReferenceId(settings.getReference().getId());
            }

            try {
				/*
				  an item that is still being chunked out goes first, once the
				  current exchange with the server is over
				 */
                if (chunkedCommand != null) {
                    synchronized (this) {
                        try {
                            while (sendingChunk) {
                                // Polls every 100 ms on this object's monitor. An interruption
                                // just ends the wait.
                                wait(100);
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }

                    boolean done;
                    try {
                        // With no command, sendChunk emits the next slice. False means slices
                        // remain: sendChunk has already put the sync into the body, and this
                        // message carries nothing else.
                        done = sendChunk(sync, null);
                    } catch (IOException e) {
                        throw new SynchronizationException("failed to process chunked item", e);
                    }
                    if (!done) {
                        return;
                    }
                }

                // Modification type of the current command. In batch mode, consecutive items of
                // that type share it, so its overhead is estimated only once.
                int cmd_type = 0;

                SyncMLModificationCommand command = null;
                boolean commandAdded = false;
                while (database.hasMoreItems()) {
                    DatabaseItem item = database.nextItem();

                    // get modification for this item
                    int modification;
                    if (database.isRefreshSync()) {
                        // Refresh sync sends every item as an Add.
                        modification = 1;
                    } else {
                        modification = item.modification();
                    }

                    int testEstimate;
                    boolean added;
                    if (settings.isBatchMode() && command != null && modification == cmd_type) {
                        // the item joins the current command
                        added = commandAdded;
                        testEstimate = sizeEstimate;
                    } else {
                        // Type 1 becomes an Add, 2 and 3 become a Replace, and 4 becomes a Delete.
                        // Any other value throws a DatabaseException that the catches in this
                        // method do not handle, so it leaves sendSyncCommands.
                        switch (modification) {
                            case 1:
                                command = new SyncMLAdd();
                                break;
                            case 2:
                            case 3:
                                command = new SyncMLReplace();
                                break;
                            case 4:
                                command = new SyncMLDelete();
                                break;
                            default:
                                throw new DatabaseException("unknown modification type " + modification);
                        }
                        // Each new command takes a command id even if its item is later pushed
                        // back.
                        command.setCommandId(session.nextCommandId());
                        testEstimate = sizeEstimator.estimateModificationCommand(command) + sizeEstimate;
                        cmd_type = modification;
                        added = false;
                    }

                    try {
                        boolean hierarchical = database.isHierarchical();
                        SyncMLItem cmdItem = new SyncMLItem();
                        cmdItem.setSource(item.getId());
                        if (modification != 4) {
                            // Delete items carry only the id. Other items carry parent, type,
                            // field-level flag and data. A null parent becomes "/" only in
                            // hierarchical databases and stays null otherwise.
                            cmdItem.setSourceParent(hierarchical && (item.getParentId() == null) ? "/" : item.getParentId());

                            cmdItem.setType(item.getContentType());

                            cmdItem.setFieldLevel(item.isFieldLevel());
                            cmdItem.setData(item.getBinaryValue());
                        }

                        testEstimate += sizeEstimator.estimateItem(cmdItem);
                        // With MaxMsgSize 10000, a running estimate of 9500 and an 800-byte item
                        // after 3 items, the total is 10300. The item is pushed back, the sync is
                        // closed into the body, and the flag stays false so another message
                        // follows.
                        if (testEstimate >= deviceInfo.getMaxMsgSize() && (txCount != 0)) {
                            database.pushBackItem();
                            outDocument.getBody().addChild(sync);

                            return;
                        }

                        if (settings.isBatchMode()) {
                            item.mark(false);
                        }
                        command.addItem(cmdItem);

                        // Handling chunking
                        if (testEstimate >= deviceInfo.getMaxMsgSize()) {
                            try {
                                if (sendChunk(sync, command)) {
                                    outDocument.getBody().addChild(sync);
                                }
                                return;
                            } catch (IOException e) {
                                throw new SynchronizationException("failed to process chunked item", e);
                            }
                        }

                        // A command is added to the sync once, at its first accepted item.
                        if (!added) {
                            sync.addChild(command);
                            added = true;
                        }

                        ++txCount;
                        if (progressListener != null) {
                            // Reports each queued item through the listener's onError callback. It
                            // passes item.modification(), not the Add substituted for refresh
                            // sync.
                            progressListener.onError(database.getSourceUri(), item.getId(), item.modification());
                        }

                        sizeEstimate = testEstimate;
                        commandAdded = added;
                    } catch (DatabaseTimeoutException e) {
                        // A database timeout closes the sync with the items read so far. The
                        // message ends with the flag false, so sending resumes next time.
                        outDocument.getBody().addChild(sync);
                        return;
                    } catch (DatabaseException e) {
						/*
						  we'll skip this item, but continue with whatever is next
						 */
                        sizeEstimate = testEstimate;
                        commandAdded = added;
                    }
                }

				/*
				  no more changes in this database, move on to the next one
				 */
                outDocument.getBody().addChild(sync);
                // Once a database is drained, its sync is closed and the same message continues
                // with the next database, keeping the running estimate.
                database = session.advanceDatabase();
                continue;
            } catch (DatabaseTimeoutException e) {
                // A timeout outside the per-item try, such as from hasMoreItems or nextItem,
                // closes the sync and ends this message.
                outDocument.getBody().addChild(sync);
            } catch (OperationCancelledException oce) {
                if (!settings.isDelayedMapping()) {
					/*
					  signal the server that we are stopping, and wait for
					  that response before exiting
					 */
                    SyncMLAlert alert = new SyncMLAlert();

                    alert.setCommandId(session.nextCommandId());
                    alert.setData(Integer.toString(224));
                    alert.setSource(deviceInfo.getDeviceId());
                    alert.setTarget(session.getConnectionInfo().getUrl());
                    outDocument.getBody().addChild(alert);
                    outDocument.getBody().setMoreData(true);

                    // Marking the status as seen keeps exchangeWithServer from queuing its own
                    // cancel alert. pendingSend has startSync's finally block send this alert
                    // before the exception ends the loop.
                    session.markStatusSeen();
                    pendingSend = true;
                }

                throw oce;
            }

            return;
        }

        // Reached only when no database is left. SENDCHANGE and handleSyncResponse read this flag
        // as all changes sent.
        outDocument.getBody().setMoreData(true);
    }

    /**
     * Sends the last item of chunkedCommand in slices, keeping the unsent bytes in chunkBuffer. It
     * returns true when the remaining bytes fit and the command is complete. It returns false
     * while slices remain, leaving chunkedCommand set for the next sendSyncCommands call.
     */
    private boolean sendChunk(SyncMLSync sync, SyncMLModificationCommand cmd) throws OperationCancelledException,
            IOException {
		/*
          with a command this is the start of an item that is to be chunked
          over several request/response; without one the next chunk of the
          pending item is sent
         */

        boolean result = true;
        SyncMLItem chunkItem;
        if (cmd != null) {
            chunkedCommand = cmd;
            if (chunkBuffer == null) {
                chunkBuffer = new ByteArrayOutputStream();
            }
            chunkItem = (SyncMLItem) chunkedCommand.getItems().lastElement();
            chunkBuffer.write(chunkItem.getData());
            // The first slice declares the item's total size, and later slices send size 0.
            chunkItem.setSize(chunkBuffer.size());

            if (progressListener != null) {
                // Passes 1 for an Add, 2 for a Replace and 0 otherwise, as the modification type
                // given to onError.
                progressListener.onError(sync.getSource(), chunkItem.getSource(), (chunkedCommand instanceof SyncMLAdd) ? 1 : ((chunkedCommand instanceof SyncMLReplace) ? 2 : 0));
            }
        } else {
            if (chunkedCommand == null) {
                throw new IllegalArgumentException("chunked command processing has not been properly initialized");
            }

            // Start a new command ID since the chunk represents a separate command
            // and not just a part of the already processed one.
            chunkedCommand.setCommandId(session.nextCommandId());
            chunkItem = (SyncMLItem) chunkedCommand.getItems().lastElement();
            // The item's data is reset to the whole remainder, so the size estimates below see all
            // unsent bytes.
            chunkItem.setData(chunkBuffer.toByteArray());
            chunkItem.setSize(0);
        }

		/*
          work out how much of the buffered data fits into the message
         */
        int avail = deviceInfo.getMaxMsgSize();
        avail -= sizeEstimator.estimateDocument(outDocument);
        avail -= sizeEstimator.estimateSync(sync);
        // The item data equals chunkBuffer in both branches, so the command estimate minus the
        // buffer size is the command's overhead. With MaxMsgSize 8000, a document of 1200, a sync
        // of 300, 500 overhead and 20000 buffered bytes, avail is 6000: 6000 bytes go now and
        // 14000 remain.
        avail -= sizeEstimator.estimateModificationCommand(chunkedCommand) - chunkBuffer.size();
		/*
              always send at least a small chunk
             */
        if (avail <= 0) {
            avail = 10;
        }

        if (avail >= chunkBuffer.size()) {
            // Final slice: the buffer is emptied and chunkedCommand is cleared, so true is
            // returned and the caller adds the sync to the body.
            chunkItem.setMoreData(false);
            sync.addChild(chunkedCommand);

			/*
			  reset the stream buffer
			 */
            chunkBuffer.reset();
            chunkedCommand = null;
        } else {
            byte[] data = chunkBuffer.toByteArray();
            byte[] b = new byte[avail];
            System.arraycopy(data, 0, b, 0, avail);
            chunkItem.setData(b);

            // The bytes past avail become the new buffer contents for the next call.
            byte[] tail = new byte[data.length - avail];
            System.arraycopy(data, avail, tail, 0, data.length - avail);
            chunkBuffer.reset();
            chunkBuffer.write(tail);
            chunkItem.setMoreData(true);
            sync.addChild(chunkedCommand);
            // The sync is added to the body here, because callers that get false return without
            // adding it.
            outDocument.getBody().addChild(sync);
        }

        if (chunkedCommand != null) {
            result = false;
        }

        return result;
    }

    private void addAlerts() throws ConfigurationException, DatabaseException {
        // initDatabases runs on every call, including each retry in STATE_AUTH, before the
        // databases are enumerated.
        session.initDatabases();

        Enumeration databases = session.getDatabaseEnumeration();

        /*
          add a sync alert for each database.
         */
        while (databases.hasMoreElements()) {
            SyncMLAlert alert = new SyncMLAlert();

            SyncDatabase database = (SyncDatabase) databases.nextElement();

            alert.setCommandId(session.nextCommandId());
            // The alert data is the database's sync mode. With a reference, the target comes from
            // the reference instead of the database.
            alert.setData(String.valueOf(database.getSyncMode()));
            alert.setSource(database.getSourceUri());
            if (settings.getReference() != null) {
                alert.setTarget(settings.getReference().getTarget());
            } else {
                alert.setTarget(database.getTargetUri());
            }
            if (database.getTargetUri().contains(accountDomain)) {
                domainAlerted = true;
            }

			/*
			  insert the last anchor too except for sync mode 225
			 */
            if (database.getSyncMode() != 225) {
                alert.setLastAnchor(database.getLastAnchor());
            }

            alert.setNextAnchor(database.getNextAnchor());

            alert.setMaxObjSize(database.getMaxObjSize());
			/*
              Conflict resolution metatag for this sync alert goes here.
             */
            switch (settings.getConflictResolution()) {
                case 1:
                    alert.setMeta("conflictres=client_wins");
                    break;

                case 2:
                    alert.setMeta("conflictres=server_wins");
                    break;

                case 3:
                    alert.setMeta("conflictres=no_action");
                    break;
            }

            outDocument.getBody().addChild(alert);
        }
    }

    /**
     * Start a new outbound document.
     */
    final void startDocument() {
        // Every caller follows this with addHeader. The old document is simply replaced, so it
        // must already have been sent or copied.
        outDocument = new SyncMLDocument();

        SyncMLBody body = new SyncMLBody();
        outDocument.setBody(body);

    }

    /**
     * build the header for an outbound document.
     */
    final void addHeader() {
        // Each call takes a new message id from the session, so rebuilding a header for an auth
        // retry or a redirect renumbers the message.
        SyncMLHeader h = new SyncMLHeader();

        h.setMaxMsgSize(deviceInfo.getMaxMsgSize());

        h.setSessionId(session.getSessionId());

        h.setMessageId(session.nextMessageId());

        h.setSource(deviceInfo.getDeviceId());
        h.setTarget(session.getConnectionInfo().getUrl());

        if (settings.getMeta() != null) {
            h.setMeta(settings.getMeta());
        }

        deviceInfo.isDeviceTabletType();
        // The session adds its current credentials to the header.
        session.applyAuthentication(h);

		/*
		 * Send ERP and/or SIRP tags to the server, if those are available
		 */
        if (settings.getInfoERP() != null || settings.getInfoSIRP() != null) {
            // The ERP and SIRP texts are joined by a newline when both exist. Both settings are
            // then cleared, so the tags appear in only one header.
            StringBuilder payload = new StringBuilder();
            if (settings.getInfoERP() != null) {
                payload.append(settings.getInfoERP().format(deviceInfo));
            }

            if (settings.getInfoSIRP() != null) {
                if (payload.length() > 0) {
                    payload.append('\n');
                }

                payload.append(settings.getInfoSIRP().format(deviceInfo));
            }

            h.setInfoTags(payload.toString());
            settings.setInfoERP((SyncSettings.InfoERP) null);
            settings.setInfoSIRP((SyncSettings.InfoSIRP) null);
        }

        // This flag starts true and is cleared only here, so the loc name string goes only into
        // the first header this object ever builds.
        if (sendDeviceInfo) {
            h.setLocName(deviceInfo.getSoftwareVersion() + ":" + deviceInfo.getPlatformVersion() + ":" + deviceInfo.getManufacturer() + " " + deviceInfo.getAndroidDeviceModel());

            sendDeviceInfo = false;
        }

        outDocument.setHeader(h);
    }

    /**
     * Sends outDocument and waits for the reply, checking for cancellation every 100 ms. Each
     * attempt runs a new NetworkOperation on its own thread. Timeouts and IO failures are retried
     * up to getRetryCount times, while redirects resend without using a retry. An optional
     * callback runs in parallel, is awaited after the reply, and its failure becomes a
     * TransportException.
     */
    private void exchangeWithServer(ClientCoreImpl$AsynchronousCallback cb) throws OperationCancelledException, TransportException {
		/*
          get the initial retry value, we'll decrement it everytime we go to retry
         */
        ClientCoreImpl$NetworkOperation op;
        int retryValue = settings.getRetryCount();
        boolean gotResponse = false;
        // The document is captured before the callback thread starts, so a callback that replaces
        // outDocument does not change what is sent.
        SyncMLDocument networkDoc = outDocument;

        try {
            sendingChunk = true;
            if (cb != null) {
                Thread thread = new Thread(cb);
                thread.start();
            }

            while (!gotResponse) {
                // A fresh operation per attempt takes its transport from the configuration again.
                op = new ClientCoreImpl$NetworkOperation(this, networkDoc);

                Thread opThread = new Thread(op);
                opThread.start();

                while (!op.finished) {
                    synchronized (op) {
                        try {
                            op.wait(100);
                        } catch (InterruptedException ignored) {
                            throw new TransportException("interrupted", ignored);
                        }
                    }

					/*
					  if we're intentionally stopping the sync, tell the server
					  and wait for its response
					 */
                    if (progressListener != null) {
                        try {
                            progressListener.checkCancelled();
                        } catch (OperationCancelledException oce) {
                            // Once the cancel alert has been sent, further cancellations are
                            // ignored until the exchange finishes.
                            if (session.isStatusSeen()) {
                                continue;
                            }

                            // The first cancellation replaces outDocument with a 224 alert, and
                            // startSync's finally block sends it after the exception. The running
                            // attempt's thread is left to finish on its own.
                            startDocument();
                            addHeader();
                            SyncMLAlert alert = new SyncMLAlert();

                            alert.setCommandId(session.nextCommandId());
                            alert.setData(Integer.toString(224));
                            alert.setSource(deviceInfo.getDeviceId());
                            alert.setTarget(session.getConnectionInfo().getUrl());
                            outDocument.getBody().addChild(alert);
                            outDocument.getBody().setMoreData(true);

                            pendingSend = true;
                            state = STATE_LAST_RESPONSE;
                            session.markStatusSeen();

                            throw oce;
                        }
                    }
                }

				/*
				  no exceptions, no timeout then get out
				 */
                if (op.failure == null && !op.timedOut) {
                    // If the transport returned no stream, the response stays null with no
                    // failure, so responseDocument becomes null.
                    responseDocument = op.response;
                    gotResponse = true;
                } else {
                    session.getActiveDatabase();
                    // A timeout is retried while retries remain. When none are left it becomes a
                    // ConnectionTimeoutException.
                    if (op.timedOut && retryValue <= 0) {
                        throw new ConnectionTimeoutException();
                    }
                    if (op.failure instanceof SecurityException) {
                        // The new SecurityException carries no message or cause from the original
                        // failure.
                        throw new SecurityException();
                    }
                    if (op.failure instanceof HttpException) {

                        HttpException httpException = (HttpException) op.failure;
                        // HTTP errors other than 301 and 302 are thrown at once, without retry.
                        if ((httpException.getStatusCode() != HttpURLConnection.HTTP_MOVED_TEMP)
                                && (httpException.getStatusCode() != HttpURLConnection.HTTP_MOVED_PERM)) {
                            throw (HttpException) op.failure;
                        }

                        if (httpException.getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                            movedException = httpException;
                        }

                        // The Location header is resolved against the current URL and stored in
                        // the session, in the settings for later sessions, and back into the
                        // exception. The loop repeats without decrementing retryValue.
                        String newUrl = Utils.resolveUrl(session.getConnectionInfo().getUrl(), (String) httpException.getHeader("Location"));
                        session.getConnectionInfo().setUrl(newUrl);
                        settings.setServerUrl(newUrl);

                        httpException.putHeader("Location", newUrl);

                        // close the previous transport
                        op.transport.close();

                        // Redraw the headers to account for the new URL
                        addHeader();

                        continue;
                    }

                    if (retryValue == 0) {
                        // With no retries left, the failure becomes a TransportException. An
                        // F1Exception keeps its detail, and an IOException wrapping a
                        // TransportException is unwrapped.
                        if (op.failure != null && op.failure instanceof F1Exception) {
                            System.out.println("ClientCoreImpl::" + "op.failure instanceof F1Exception " + op.failure + " detail = " + ((F1Exception) op.failure).getExceptionDetail());
                            throw new TransportException(op.failure.getMessage(), op.failure.getCause(),((F1Exception)op.failure).getExceptionDetail());
                        } else if (op.failure != null && op.failure instanceof IOException && op.failure.getCause() instanceof TransportException) {
                            throw (TransportException) op.failure.getCause();
                        } else if (op.failure != null) {
                            throw new TransportException(op.failure.getMessage(), op.failure);
                        } else {
                            throw new TransportException("Unknown Reason for Transport Esception");
                        }
                    }

                    // Only timeouts and IO failures, direct or as the cause of an F1Exception, are
                    // retried; anything else is thrown now.
                    if (!op.timedOut && !(op.failure instanceof IOException)
                            && !(op.failure instanceof F1Exception && op.failure.getCause() instanceof IOException)) {
                        if (op.failure instanceof F1Exception) {
                            throw new TransportException(op.failure.getMessage(), op.failure.getCause());
                        } else {
                            throw new TransportException(op.failure.getMessage(), op.failure);
                        }
                    }

                    retryValue--;
                    // The delay is retryDelay times two waits of 500 ms, which is retryDelay
                    // seconds. For example, a retryDelay of 5 gives 10 waits over 5 s, with a
                    // cancellation check after each.
                    int retryCount = settings.getRetryDelay() * 2;
                    while (retryCount > 0) {
                        synchronized (op) {
                            try {
                                op.wait(500);
                            } catch (InterruptedException ignored) {
                                throw new TransportException("interrupted", ignored);
                            }
                        }

                        if (progressListener != null) {
                            try {
                                progressListener.checkCancelled();
                            } catch (OperationCancelledException oce) {
                                if (!session.isStatusSeen()) {
                                    // A cancellation during the delay is thrown only if no cancel
                                    // alert has been sent yet.
                                    throw oce;
                                }
                            }
                        }
                        retryCount--;
                    }
                }
            }
        } finally {
            // Cleared even when an exception leaves, so a sendSyncCommands waiting for the chunk
            // gate is released.
            sendingChunk = false;
        }

		/*
		  did we get a callback object?
		 */
        if (cb != null) {
            // The callback is awaited only after a reply arrives. With delayed mapping and a
            // cancel alert already sent, further cancellations are ignored during this wait.
            while (!cb.done) {
                synchronized (cb) {
                    try {
                        cb.wait(100);
                    } catch (InterruptedException ignored) {
                        throw new TransportException("interrupted", ignored);
                    }
                }

                if (progressListener != null) {
                    try {
                        progressListener.checkCancelled();
                    } catch (OperationCancelledException oce) {
                        if (!settings.isDelayedMapping() || !session.isStatusSeen()) {
                            throw oce;
                        }
                    }
                }
            }

            if (cb.failure != null) {
                throw new TransportException(cb.failure.getMessage(), cb.failure);
            }
        }

    }

    /**
     * Builds the device information Result. For a Get it refers to that command, while a null
     * command at startup leaves cmdRef unset. msgRef is set only when a response exists, and one
     * datastore is added per session database.
     */
    SyncMLResult buildResult(SyncMLCommand command) {
        SyncMLResult result = new SyncMLResult();
        result.setCommandId(session.nextCommandId());

        if (responseDocument != null) {
            result.setMsgRef(responseDocument.getHeader().getMessageId());
        }

        if (command != null) {
            result.setCmdRef(command.getCommandId());
        }

        result.setDeviceId(deviceInfo.getDeviceId());
        result.setDeviceType(deviceInfo.getDeviceType());
        result.setManufacturer(deviceInfo.getManufacturer());
        result.setModel(deviceInfo.getModel());
        result.setSoftwareVersion(deviceInfo.getSoftwareVersion());
        result.setHardwareVersion(deviceInfo.getHardwareVersion());
        result.setUtcSupported(deviceInfo.isUTCSupported());

        Enumeration databases = session.getDatabaseEnumeration();

        while (databases.hasMoreElements()) {
            SyncMLDevInfoDatastore datastore = new SyncMLDevInfoDatastore();

            SyncDatabase database = (SyncDatabase) databases.nextElement();

            Vector types = database.getContentTypes();
            Hashtable<ContentType, Vector<DatabaseSupportedField>> typeFields = new Hashtable<ContentType, Vector<DatabaseSupportedField>>();

            datastore.setSource(database.getSourceUri());

            datastore.setContentTypes(types);
            datastore.setDisplayName(database.getDisplayName());
            datastore.setSyncCapabilities(database.getSyncCapabilities());
            datastore.setHierarchical(database.isHierarchical());

            try {
                Enumeration tenum = types.elements();
                while (tenum.hasMoreElements()) {
                    ContentType ct = (ContentType) tenum.nextElement();
                    typeFields.put(ct, database.getSupportedFields(ct));
                }
            } catch (DatabaseException e) {
            }
            datastore.setSupportedFields(typeFields);

            result.addDatastore(datastore);
        }

        return result;
    }

    /**
     * Consumes the map entries that the server acknowledged with the given
     * status from the map cache.
     */
    void handleMapStatus(SyncMLStatus status) {
        // pendingMaps is keyed by source URI in sendMapsBatch, so the status's source reference
        // serves as that key.
        String cmdId = status.getSourceRef();
        SyncMLMap pm = pendingMaps.get(cmdId);
        if (pm != null) {
            SyncMLMap map = databaseMaps.get(pm.getSource());
            if (map != null) {
                Vector mapItems = map.getItems();
                Vector pendingItems = pm.getItems();
                // Both loops run backwards so that removeElementAt does not shift entries that are
                // still to be visited.
                for (int i = pendingItems.size() - 1; i >= 0; --i) {
                    String spid = ((SyncMLMapItem) pendingItems.elementAt(i)).getSource();
                    for (int j = mapItems.size() - 1; j >= 0; --j) {
                        // the sent map shares its item instances with the cache
                        if (((SyncMLMapItem) mapItems.elementAt(j)).getSource() == spid) {
                            mapItems.removeElementAt(j);
                            break;
                        }
                    }
                }

                // A fully acknowledged map leaves the cache, so sendMapsBatch stops offering that
                // database.
                if (mapItems.size() == 0) {
                    databaseMaps.remove(pm.getSource());
                }
            }

            // The sent map is dropped even if its database has no cached map left.
            pendingMaps.remove(cmdId);
        }
    }
}

/*
 * Tracks one SyncML client session: session id, message and command counters, the credentials put
 * in each header, the authentication outcome, and the set of databases being synced. When session
 * resume is enabled, it also keeps a persisted resume state and a delayed map for each database.
 * Header and alert statuses from the server become exceptions or state changes. Incoming Add,
 * Delete and Replace items are applied to the active database and answered with ModificationResult
 * status codes. initDatabases must run before the database methods, and finishSession saves resume
 * data, commits anchors and closes every database and the settings storage.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFullException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableInt;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Base64;

class SessionState {

	private static final String logTag = SessionState.class.getSimpleName();
	
	
    private String sessionId;

    private int messageCount;

    private int commandCount;

    /**
     * Scheme for the next header's credentials. It starts as basic, switches to MD5 on a server
     * challenge, and becomes empty after status 212, after which no credentials are sent.
     */
    private String authType = "syncml:auth-basic";

    /**
     * Nonce text from the last server challenge; it is base64-decoded and mixed into the MD5
     * credential.
     */
    private String nonce;

    /**
     * Databases keyed by URI; alert statuses and setActiveDatabase look databases up here by
     * source or target URI.
     */
    private Hashtable<String,SyncDatabase> databasesByUri;

    /**
     * Assigned only in initDatabases and moved only by advanceDatabase, so the databases are
     * walked once per session.
     */
    private Enumeration databaseIterator;

    /**
     * Database that processAdds, processDeletes and processReplaces write to; set by
     * setActiveDatabase, initDatabases or an alert with status 410.
     */
    private SyncDatabase activeDatabase;

    /**
     * Position of databaseIterator; null once the iterator is exhausted.
     */
    private SyncDatabase currentDatabase;

    private ConnectionInfo connectionInfo;

    private boolean authenticated;


    private SettingsStorage settingsStorage;

    /**
     * Persisted under key resume in the SRSTATE storage. Any non-zero value puts every database in
     * mode 225 in initDatabases, and the value 2 also sets sync type 204.
     */
    private int resumeState;  

    /**
     * Set by requestReset; makes finishSession end each database's batch and commit its next
     * anchor even without session resume.
     */
    private boolean resetRequested;
    
    /**
     * Set once by markStatusSeen and markFinalSeen and never cleared; nothing in this class acts
     * on either flag.
     */
    private boolean statusSeen = false;
    private boolean finalSeen = false;

    /**
     * Set by markAborted; finishSession then skips endBatch but still commits anchors.
     */
    private boolean aborted = false;
    /**
     * Pending SyncMLMap for each database URI. When resume is on, it is restored from and saved to
     * settings storage under delayedMap followed by the URI's hash code.
     */
    private Hashtable<String, SyncMLMap> delayedMaps;

    private final SyncSettings syncSettings;    
    private final Configuration configuration;
    private String clientId;
    
    /**
     * With session resume enabled, opens the SRSTATE store and reads the saved resume state,
     * passing StorableInt(0) as the default; a storage failure ends construction with
     * SynchronizationException. Without resume, settingsStorage stays null and resumeState stays
     * 0.
     */
    public SessionState(SyncSettings syncSettings, Configuration configuration, String clientId) throws SynchronizationException
    {
        this.syncSettings = syncSettings;
        this.configuration = configuration;
        this.clientId = clientId;
        
        if (this.syncSettings.isSessionResumeEnabled())
        {
            this.settingsStorage = this.configuration.getSettings();
            try
            {
                this.settingsStorage.open("SRSTATE");        
                this.resumeState = ((StorableInt) this.settingsStorage.get("resume", new StorableInt(0))).getValue();      
            }
            catch (SettingsStorageException settingsStorageException)
            {
            	throw new SynchronizationException("failed to open sessionManagement state", settingsStorageException);
                
            }

        }
 
    }

    public final String getSessionId()
    {
        if (sessionId == null)
        {
            // Created once from the clock: the cast keeps the low 32 bits and abs makes them
            // non-negative, e.g. low bits reading as -1234 give session id 1234. A result of 0 is
            // bumped to 1.
            int sessionId = Math.abs((int) System.currentTimeMillis());
            if (sessionId == 0) sessionId++;
            this.sessionId = Integer.toString(sessionId);
        }
        return this.sessionId;
    }

    public final int nextMessageId()
    {
        // Starting a message restarts command numbering. For example, after three commands in
        // message 1, nextMessageId returns 2 and the next nextCommandId returns 1.
        this.commandCount = 0;
        return ++this.messageCount;
    }

    public final int nextCommandId()
    {
        return ++this.commandCount;
    }

    public final void applyAuthentication(SyncMLHeader syncHeader)
    {
        // An empty authType, set after header status 212, leaves the header without credentials.
        if (this.authType.equals(""))
        {
            return;
        }

        SyncMLCred cred = new SyncMLCred();

        // Basic: base64 of "user:password".
        if (this.authType.equals("syncml:auth-basic") || this.authType.equals("app_token") )
        {
            byte[] userPassBytes = (this.syncSettings.getUserName() + ":" + this.syncSettings.getAuthToken())
                    .getBytes();

            // The type field carries authType unchanged, so app_token and basic credentials differ
            // only in this field.
            cred.setType(this.authType);
            cred.setFormat("b64");
            cred.setData(new String(Base64.encode(userPassBytes)));
            syncHeader.setCred(cred);
            
        }
        else if (this.authType.equals("syncml:auth-md5"))
        {
            // MD5 credential is base64(MD5(base64(MD5(user:token)) + ':' + decoded nonce)), built
            // in two passes with one MD5Digest, which doFinal resets between passes.
            MD5Digest digest = new MD5Digest();

            byte[] userPassBytes = (this.syncSettings.getUserName() + ":" + this.syncSettings.getAuthToken())
                    .getBytes();
            cred.setType(this.authType);
            cred.setFormat("b64");
            digest.update(userPassBytes, 0, userPassBytes.length);
            byte[] buf = new byte[digest.getDigestSize()];
            digest.doFinal(buf, 0);
            buf = Base64.encode(buf);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try
            {
                // Writing to a ByteArrayOutputStream cannot fail, but write(byte[]) is declared
                // with IOException, hence the empty catch.
                bos.write(buf);
            }
            catch (IOException e)
            {          
            }

            bos.write(':');

            // With no nonce yet, the second digest covers only the first hash and the colon.
            if (this.nonce != null)
            {
                try
                {
                    // Base64.decode writes the decoded nonce bytes straight into bos after the
                    // colon.
                    Base64.decode(this.nonce, bos);
                }
                catch (IOException e)
                {       
                }
            }

            userPassBytes = bos.toByteArray();
            digest.update(userPassBytes, 0, userPassBytes.length);
            buf = new byte[digest.getDigestSize()];
            digest.doFinal(buf, 0);
            buf = Base64.encode(buf);

            cred.setData(new String(buf));

            syncHeader.setCred(cred);
        }
        else
        {
            throw new IllegalStateException("unknown authentication type");
        }
    }

    public final ConnectionInfo getConnectionInfo()
    {
        // Built once from the sync settings and then reused, so a RespURI later stored by
        // handleHeaderStatus stays in effect for the rest of the session.
        if (this.connectionInfo == null)
        {
            this.connectionInfo = new ConnectionInfo();
            this.connectionInfo.setMdn(syncSettings.getDeviceId());
            this.connectionInfo.setUrl(syncSettings.getServerUrl());
            this.connectionInfo.setContentType(syncSettings.getContentType());
            this.connectionInfo.setTimeout(syncSettings.getTimeout());
        }
        return this.connectionInfo;
    }

    public final void handleHeaderStatus(SyncMLHeader header, SyncMLStatus syncMLStatus) throws SynchronizationException
    {
        
        // Uses connectionInfo directly, so getConnectionInfo must have run first; a RespURI
        // replaces the URL that getConnectionInfo returns from then on.
        if (header.getRespUri() != null)
        {
            this.connectionInfo.setUrl(header.getRespUri());
        }

        // The status data must be numeric; otherwise Integer.parseInt throws
        // NumberFormatException.
        int headerStatus = Integer.parseInt(syncMLStatus.getData());

        // Each failure status maps to a SynchronizationException with its own code, e.g. 410 gives
        // 10 and 500 gives 15. Statuses 434 and 433 reuse the status itself as the code, and 401
        // and 451 share code 17.
        if (headerStatus == 101)
        	throw new SynchronizationException("server is busy", 8);

        else if (headerStatus == 410)
        	throw new SynchronizationException("expired", 10);

        else if (headerStatus == 418)
        	throw new SynchronizationException("item exists", 11);

        else if (headerStatus == 402)
        	throw new SynchronizationException("payment required", 12);

        else if (headerStatus == 500)
        	throw new SynchronizationException("server failure", 15);

        else if (headerStatus == 514)
        	throw new SynchronizationException("data sync failure", 16);

        else if (headerStatus == 425)
        	throw new SynchronizationException("permission denied", 13);

        else
        {
            if (headerStatus == 401)
            	throw new SynchronizationException("unauthorized", 17);

            else if (headerStatus == 403)
            	throw new SynchronizationException("forbidden", 18);

            else if (headerStatus == 450)
            	throw new SynchronizationException("x-f1-mdn header missing", 5);
            

            else if (headerStatus == 451)
            	throw new SynchronizationException("sso unauthorized", 17);

            else if (headerStatus == 426)
            	throw new SynchronizationException("spc unreachable", 21);

            else if (headerStatus == 430)
            	throw new SynchronizationException("spc unreachable", 22);
            
            else if (headerStatus == 434)
            	throw new SynchronizationException("Nab Token Invalid" , 434);

            else if (headerStatus == 433)
            	throw new SynchronizationException("Nab Token Invalid" , 433);
            
            else if (headerStatus == 200)
            {
                // 200 marks the session authenticated and keeps the current credentials for later
                // headers.
                this.authenticated = true;
            }
            else if (headerStatus == 212)
            {
                // 212 also marks the session authenticated, and clearing authType stops
                // applyAuthentication from sending credentials again.
                this.authenticated = true;
                this.authType = "";
            }
            else if (syncMLStatus.getChal() == null)
            {
            	// Any status not handled above and carrying no challenge is treated as unknown and
            	// ends the sync with code 6.
            	throw new SynchronizationException("unknown status for SyncHdr: " + headerStatus,
                            6);
            }
            else if (syncMLStatus.getChal().getType().equals(this.authType))
            {
            	// A challenge naming the scheme already in use means those credentials were
            	// refused, so this fails with code 2 instead of retrying.
            	throw new SynchronizationException("authentication failed",
                            2);
            }
            else
            {
                // A challenge switches to MD5 for the retry, with the challenge's next nonce.
                this.authType = "syncml:auth-md5";
                // Whatever type the challenge names, the retry uses MD5, and applyAuthentication
                // folds this nonce into the next header's credential.
                this.nonce = syncMLStatus.getChal().getNextNonce();
            }
        }
    }

    public final boolean isAuthenticated()
    {
        return this.authenticated;
    }

    public final void initDatabases() throws ConfigurationException, DatabaseException
    {
        // Runs once. It builds a SyncDatabase for each configured dataclass, applies overrides,
        // fills databasesByUri and positions the iterator on the first database. A dataclass whose
        // construction throws ConfigurationException is silently left out, and if none remain,
        // ConfigurationException is thrown.
        if (this.databasesByUri == null)
        {
            this.databasesByUri = new Hashtable<String,SyncDatabase>();
            for (Enumeration enumeration = this.syncSettings.getDataclasses().elements(); enumeration.hasMoreElements();)
            {
                SyncSettings.SyncDataclass syncDataclass = (SyncSettings.SyncDataclass) enumeration.nextElement();
                try
                {
                    SyncDatabase database = new SyncDatabase(syncDataclass, this.configuration.getDatabaseFactory(), this.clientId);
                    // A refresh override puts each database into sync type 204 and mode 260.
                    if (this.syncSettings.getRefreshOverride() != null)
                    {
                        database.setSyncType(204);
                        database.setCurrentMode(260);
                    }
                    // Resume is applied after the refresh override, so with both, mode 225
                    // replaces 260. State 2 then forces type 204; otherwise a database reporting
                    // isRefreshSync with sync state other than 205 drops to type 200.
                    if (this.syncSettings.isSessionResumeEnabled() && (this.resumeState != 0))
                    {                   
                        database.setCurrentMode(225);
                        if (this.resumeState == 2)
                        {
                            database.setSyncType(204);
                        }
                        else
                        {
                            if (database.isRefreshSync() && (database.getSyncState()!= 205))
                            {
                                database.setSyncType(200);
                            }
                        }
                        if (this.delayedMaps == null)
                        {
                            this.delayedMaps = new Hashtable<String,SyncMLMap>();
                        }
                        try
                        {
                        	// The key is delayedMap followed by the URI's hashCode, e.g. a URI
                        	// whose hashCode is -42 uses delayedMap-42. A read failure just leaves
                        	// that database without a delayed map.
                        	StorableSyncMLMap storableSyncMLMap = (StorableSyncMLMap) this.settingsStorage.get("delayedMap" + database.getUri().hashCode(), new StorableSyncMLMap(null));
                        	SyncMLMap mapItem = storableSyncMLMap.getMap();
                            if (mapItem != null)
                            {
                                this.delayedMaps.put(database.getUri(), mapItem);
                            }
                        }
                        catch (SettingsStorageException settingsStorageException)
                        {
                           
                        }
                    }
                    // Keyed by URI, so when two dataclasses have the same URI, only the last one
                    // is kept.
                    this.databasesByUri.put(database.getUri(), database);
                }
                catch (ConfigurationException e)
                {
                    
                }
            }
            if (this.databasesByUri.isEmpty())
            {
                throw new ConfigurationException("no databases configured for sync");
            }
            // The iterator is created after all puts. activeDatabase and currentDatabase both
            // start at the first element the Hashtable enumeration yields, whose order is
            // unspecified and need not match the configuration.
            this.databaseIterator = this.getDatabaseEnumeration();
            this.activeDatabase = this.advanceDatabase();
        }
    }

    public final Enumeration getDatabaseEnumeration()
    {
        // Null until initDatabases has run; finishSession uses this to skip cleanup entirely.
        return this.databasesByUri != null ? this.databasesByUri.elements() : null;
    }

    public final void finishSession()
    {
        // For each database, ends its batch (unless aborted) and commits its next anchor when a
        // reset was requested or resume is on, rewrites its stored delayed map, and closes it.
        // Each database's failures are swallowed, so the remaining databases are still processed.
        if (this.getDatabaseEnumeration() != null)
        {
            if (this.syncSettings.isSessionResumeEnabled())
            {                                
                try
                {
                    // Writes the in-memory resumeState, including any value set through
                    // setResumeState during the session.
                    this.settingsStorage.set("resume", new StorableInt(this.resumeState));
                }
                catch (SettingsStorageException settingsStorageException)
                {
                   
                }
            }
            for (Enumeration enumeration = this.getDatabaseEnumeration(); enumeration.hasMoreElements();)
            {
                SyncDatabase database = (SyncDatabase) enumeration.nextElement();
                try
                {
                    if (this.resetRequested || this.syncSettings.isSessionResumeEnabled())
                    {
                        if (!this.aborted)
                        {
                            database.endBatch(false);
                        }
                        // The anchor is committed even when the session was aborted; only endBatch
                        // is skipped.
                        database.commitNextAnchor();
                    }
                    if (this.syncSettings.isSessionResumeEnabled() && (this.delayedMaps != null))
                    {
                        try
                        {                                
                            // The stored map is deleted first, so a database whose delayed map was
                            // dropped, e.g. by alert 508, leaves no old entry behind.
                            this.settingsStorage.delete("delayedMap" + database.getUri().hashCode());
                            SyncMLMap mapItem = this.delayedMaps.get(database.getUri());
                            if (mapItem != null)
                            {                                    
                            	StorableSyncMLMap storableSyncMLMap = new StorableSyncMLMap(mapItem);
                            	this.settingsStorage.set("delayedMap" + database.getUri().hashCode(), storableSyncMLMap);
                                
                            }
                        }
                        catch (SettingsStorageException settingsStorageException)
                        {
                           
                        }
                    }
                }
                catch (DatabaseException createException)
                {
                   
                }
                // close runs even when the anchor or map steps failed for this database.
                try
                {
                    database.close();
                }
                catch (DatabaseException closeException)
                {
                   
                }
            }
            if (this.syncSettings.isSessionResumeEnabled())
            {
                try
                {
                    // The storage is closed only after every database has written its map.
                    this.settingsStorage.close();
                }
                catch (SettingsStorageException removeException)
                {

                }
            }
        }
    }

    public final void handleAlert(SyncMLStatus syncMLStatus)
    {
        // The status's SourceRef is a database URI; an unknown URI raises RuntimeException.
        SyncDatabase database = this.databasesByUri.get(syncMLStatus.getSourceRef());
        if (database == null)
        {
            throw new RuntimeException("database not supported: " + syncMLStatus.getSourceRef());
        }
        int alertStatus = Integer.parseInt(syncMLStatus.getData());
        // 508 switches the database to sync type 201 and discards its delayed map.
        if (alertStatus == 508)
        {
            database.setSyncType(201);
            if (this.syncSettings.isSessionResumeEnabled() && (this.delayedMaps != null))
            {
                this.delayedMaps.remove(database.getUri());
            }
        }
        else if (alertStatus == 410)
        {
            // 410 drops the database from the session: its delayed map and table entry are
            // removed, the iterator advances to become the active database, and the removed
            // database is closed.
            if (this.syncSettings.isSessionResumeEnabled() && (this.delayedMaps != null))
            {
                this.delayedMaps.remove(database.getUri());
            }
            this.databasesByUri.remove(syncMLStatus.getSourceRef());        
            this.activeDatabase = this.advanceDatabase();
            try
            {
                database.close();
            }
            catch (DatabaseException closeException)
            {
               
            }
        }
        else if (alertStatus != 200)
        {
            // 200 needs no change, and any other code throws IllegalStateException.
            throw new IllegalStateException("unknown status for Alert: " + syncMLStatus.getData());
        }
        return;
    }

    public final SyncDatabase getActiveDatabase()
    {
        return this.activeDatabase;
    }

    public final SyncDatabase getCurrentDatabase()
    {
        return this.currentDatabase;
    }

    public final SyncDatabase advanceDatabase()
    {
        // Clearing first makes the result null once the iterator is exhausted.
        this.currentDatabase = null;
        if (this.databaseIterator.hasMoreElements())
        {
            this.currentDatabase = (SyncDatabase) this.databaseIterator.nextElement();
        }
        return this.currentDatabase;
    }

    public final void setActiveDatabase(String targetUri)
    {
        // The process methods use activeDatabase without a null check, so this must name a URI
        // present in databasesByUri before they run.
        if (targetUri != null)
        {
            this.activeDatabase = this.databasesByUri.get(targetUri);
        }
        else
        {
            this.activeDatabase = null;
        }
    }

    /**
     * Creates a DatabaseItem for each incoming item, adds them in one batch, then returns one
     * ModificationResult per incoming item in the same order.
     */
    public final Vector processAdds(Vector syncItems)
    {
        // databaseItems holds only the created items for the batch. itemsByIndex keeps one slot
        // per incoming item, null where creation failed, so results line up with syncItems.
        Vector<DatabaseItem> databaseItems = new Vector<DatabaseItem>();
        Vector<DatabaseItem> itemsByIndex = new Vector<DatabaseItem>();
        for (Enumeration enumeration = syncItems.elements(); enumeration.hasMoreElements();)
        {
            SyncMLItem syncItem = (SyncMLItem) enumeration.nextElement();
            try
            {
                // The new item gets a null target id and the local id that the database resolves
                // from the SyncMLItem.
                DatabaseItem databaseItem = this.activeDatabase.addItem(
                		null, syncItem.getData(),
                        syncItem.getType(), this.activeDatabase.resolveLocalId(syncItem));
                databaseItems.add(databaseItem);
                itemsByIndex.add(databaseItem);
            }
            catch (DatabaseException exCreate)
            {
            	exCreate.printStackTrace();
            	itemsByIndex.add(null);
            }
        }

        // addError is the status for items left without a usable id: 510 when addItems succeeds or
        // fails generally, 420 when the database is full.
        int addError;
        try
        {
            this.activeDatabase.addItems(databaseItems);
            addError = 510;
        }
        catch (DatabaseFullException databaseFullException)
        {
            addError = 420;
        }
        catch (DatabaseException databaseException)
        {
            addError = 510;
        }
        
        Vector<ModificationResult> modificationResults = new Vector<ModificationResult>();
        int iCounter = 0;
        // Results are paired with the incoming items by index; items that failed to be created
        // are null here.
        for (int len = syncItems.size(); iCounter < len; iCounter++)
        {
            DatabaseItem databaseItem = itemsByIndex.get(iCounter);
            SyncMLItem syncItem = (SyncMLItem) syncItems.get(iCounter);

            ModificationResult modificationResult = new ModificationResult();
            // An item counts as added only if it now has a non-blank id. For example, with three
            // items where the second could not be created and addItems succeeds, the results are
            // 201, 510, 201.
            if ((databaseItem != null) && (databaseItem.getId() != null) && (databaseItem.getId().trim().length() > 0))
            {
                modificationResult.setItemId(databaseItem.getId());
                modificationResult.setStatus(201);
            }
            else
            {
                modificationResult.setStatus(addError);
            }
            // Hierarchical databases record the mapping from source id to new local id, which is
            // null for a failed add.
            if (this.activeDatabase.isHierarchical())
            {
                this.activeDatabase.addIdMapping(syncItem.getSource(), modificationResult.getItemId());
            }            
            modificationResults.add(modificationResult);
        }
        databaseItems.clear();
        return modificationResults;
    }

    public final Vector processDeletes(Vector syncMLSourceItems)
    {
        int deleteError;
        Vector<DatabaseItem> databaseItems = new Vector<DatabaseItem>();
        for (Enumeration enumeration = syncMLSourceItems.elements(); enumeration.hasMoreElements();)
        {
            SyncMLItem syncItem = (SyncMLItem)enumeration.nextElement();
            // Deletes carry no data. Each target becomes an empty item typed as a contact group or
            // a vCard, with the item's meta as the last argument.
            try
            {
            	// group ids contain "g"
            	if(syncItem.getTarget().contains("g"))
            		databaseItems.add(this.activeDatabase.addItem( syncItem.getTarget(),null, "text/x-f1-mobilecontactgroup", syncItem.getMeta()));
            	else 
            		databaseItems.add(this.activeDatabase.addItem( syncItem.getTarget(), null, "text/x-vcard", syncItem.getMeta()));
            }
            catch (DatabaseException createException)
            {
            	// An item whose creation fails is left out of the batch and gets no result, so the
            	// returned list can be shorter than the input.
            	createException.printStackTrace();
            }
        }
        
        // deleteError is 510 after success or a generic failure, 404 when an item was not found,
        // and 420 when the database is full.
        try
        {
            this.activeDatabase.deleteItems(databaseItems);
            deleteError = 510;
        }
        catch (ItemNotFoundException notFoundException)
        {
            deleteError = 404;
        }
        catch (DatabaseFullException fullException)
        {
            deleteError = 420;
        }
        catch (DatabaseException databaseException)
        {
            deleteError = 510;
        }

        Vector<ModificationResult> modificationResults = new Vector<ModificationResult>();
        for (Enumeration enumeration = databaseItems.elements(); enumeration.hasMoreElements();)
        {
            DatabaseItem databaseItem = (DatabaseItem) enumeration.nextElement();
            ModificationResult modificationResult = new ModificationResult();
            // Success is judged for each item by a non-blank id after deleteItems. For example, if
            // the batch throws ItemNotFoundException, items left without an id report 404 and the
            // rest report 200.
            if (databaseItem.getId() != null && databaseItem.getId().trim().length() > 0)            
            {
                modificationResult.setStatus(200);
            }
            else
            {
                modificationResult.setStatus(deleteError);
            }
            modificationResults.add(modificationResult);
        }                         
        databaseItems.clear();
        return modificationResults;

    }

    public final Vector processReplaces(Vector syncItems)
    {
        int replaceError;
        Vector<DatabaseItem> vector = new Vector<DatabaseItem>();
        for (Enumeration enumeration = syncItems.elements(); enumeration.hasMoreElements();)
        {
            SyncMLItem syncItem = (SyncMLItem) enumeration.nextElement();
            try
            {
                // The item is built from the target id, new data, type and meta. An item whose
                // creation fails is omitted from the batch and from the results.
                vector.add(this.activeDatabase.addItem(syncItem.getTarget(),
                        syncItem.getData(), syncItem.getType(), syncItem.getMeta()));
            }
            catch (DatabaseException exCreate)
            {
            	exCreate.printStackTrace();
            }
        }                                   
        try
        {
            // replaceError follows the same mapping as in processDeletes: 404 for a missing item,
            // 420 when full, otherwise 510.
            this.activeDatabase.replaceItems(vector);
            replaceError = 510;
        }
        catch (ItemNotFoundException notFoundException)
        {
            replaceError = 404;
        }
        catch (DatabaseFullException fullException)
        {
            replaceError = 420;
        }
        catch (DatabaseException databaseException)
        {
            replaceError = 510;
        }

        Vector<ModificationResult> modificationResults = new Vector<ModificationResult>();
        for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
        {
            DatabaseItem databaseItem = (DatabaseItem) enumeration.nextElement();
            ModificationResult modificationResult = new ModificationResult();
            // A non-blank id after replaceItems counts as replaced and is returned in the result;
            // a blank or null id gets replaceError, e.g. 420 if the database filled up.
            if (databaseItem.getId() != null && databaseItem.getId().trim().length() > 0)
            {
                modificationResult.setItemId(databaseItem.getId());
                modificationResult.setStatus(databaseItem.getId().equals(
                        modificationResult.getItemId()) ? 200 : 201);
            }
            else
            {
                modificationResult.setStatus(replaceError);
            }
                             
            modificationResults.add(modificationResult);
        }

        vector.clear();
        return modificationResults;
    }

    public final boolean isFinished()
    {
        boolean finished = true;

        // Requires initDatabases to have run, since the enumeration is otherwise null. It stops at
        // the first database whose state is neither 202 nor 203, and returns true when every
        // database has been removed by alert 410.
        for (Enumeration e = this.getDatabaseEnumeration(); e.hasMoreElements();)
        {
            SyncDatabase database = (SyncDatabase) e.nextElement();
            if (!(database.getSyncState()== 202 || database.getSyncState()== 203))
            {
                finished = false;
                break;
            }
        }
        return finished;
    }

    /**
     * Held in memory until finishSession saves it under resume; initDatabases only sees the value
     * loaded at construction.
     */
    public final void setResumeState(int resumeState)
    {
        this.resumeState = resumeState;
    }

    public final int getResumeState()
    {
        return this.resumeState;
    }
    
    public final void requestReset() 
    {
        this.resetRequested = true;
    }
    
    public final Hashtable<String, SyncMLMap> getDelayedMaps()
    {
        return this.delayedMaps;
    }
    
    /**
     * Replaces the table that alert handling and finishSession use; with resume on, finishSession
     * persists whatever map this table holds for each database URI.
     */
    public final void setDelayedMaps(Hashtable<String, SyncMLMap> delayedMaps) 
    {
        this.delayedMaps = delayedMaps;
    }

    public final boolean isStatusSeen() {
		return statusSeen;
	}

	public final void markStatusSeen() {
		this.statusSeen = true;
	}

	public final boolean isFinalSeen() {
		return finalSeen ;
	}

	public final void markFinalSeen() {
		this.finalSeen = true;
	}

	public final boolean isAborted() {
		return aborted;
	}

	public final void markAborted() {
		this.aborted = true;
	}

}

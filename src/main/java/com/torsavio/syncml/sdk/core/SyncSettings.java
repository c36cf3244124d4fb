/*
 * Mutable container that the caller fills through setters before a session starts and that the
 * sync core reads back through getters. Most values are stored as given; the header meta
 * information is derived only when prepare runs, from the log level set at that moment.
 * Dataclasses are appended to one vector in the order they are added. The nested classes carry the
 * sync initiator and error report data, and each formats a tag with values taken from the device
 * information.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.configurator.DeviceInformation;

import java.util.Vector;

/**
 * Settings of one sync session: server, credentials, the dataclasses to sync, network retries
 * and timeouts, and the report tags (SIRP, ERP) sent once in the next header. Call prepare after
 * the last setter.
 */
public class SyncSettings {
    private String serverUrl;
    private String userName;
    private String authToken;
    private String deviceId;
    private boolean devInfoRequested;
    /**
     * Defaults are three tries, five seconds apart, with a 110-second network timeout; they apply
     * when the setters are not called.
     */
    private int retryCount = 3;
    private int retryDelay = 5;
    private int timeout = 110;
    private int sessionTimeout;
    private int databaseTimeout;
    private SyncSettings.InfoSIRP infoSIRP;
    private SyncSettings.InfoERP infoERP;
    private int conflictResolution;
    private final Vector<SyncSettings.SyncDataclass> dataclasses = new Vector<SyncSettings.SyncDataclass>();
    private int logLevel;
    /**
     * XML is the default encoding; setContentType switches to WBXML.
     */
    private String contentType = "application/vnd.syncml+xml";
    private String meta;
    private final int protocolVersion = 2;
    private SyncSettings.Reference reference;
    private boolean delayedMapping;
    private boolean batchMode;
    private boolean asyncSend;
    private boolean sessionResumeEnabled;
    private String refreshOverride;

    public SyncSettings() {
    }

    /**
     * Derives the header meta information from the settings: the client's log level, sent as
     * extended meta information so the server can match its own logging.
     */
    public void prepare() {
        // Log level 3 gives "loglevel=3", and 0 or a negative level gives null; a level set after
        // prepare changes meta only when prepare runs again.
        meta = logLevel > 0 ? "loglevel=" + logLevel : null;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** The token sent as password of the credentials. */
    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /** The device's MDN, sent to the server with every request. */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /** Asks for the device information to go out with the first message. */
    public void sendDevInfo() {
        // No method sets the flag back to false, so a request lasts for the life of this settings
        // object.
        devInfoRequested = true;
    }

    public boolean isDevInfoRequested() {
        return devInfoRequested;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        // No range check is made; zero or a negative count is stored as is.
        this.retryCount = retryCount;
    }

    /** Seconds between two tries. */
    public int getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    /** Network timeout in seconds. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Seconds one exchange with the server may take; 0 means no limit. */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /** Seconds a database operation may take; 0 means no limit. */
    public int getDatabaseTimeout() {
        return databaseTimeout;
    }

    public SyncSettings.InfoSIRP getInfoSIRP() {
        return infoSIRP;
    }

    public void setInfoSIRP(SyncSettings.InfoSIRP infoSIRP) {
        this.infoSIRP = infoSIRP;
    }

    public SyncSettings.InfoERP getInfoERP() {
        return infoERP;
    }

    public void setInfoERP(SyncSettings.InfoERP infoERP) {
        this.infoERP = infoERP;
    }

    /** 1 client wins, 2 server wins, 3 no action; other values send no preference. */
    public int getConflictResolution() {
        return conflictResolution;
    }

    public void setConflictResolution(int conflictResolution) {
        this.conflictResolution = conflictResolution;
    }

    public void addDataclass(SyncSettings.SyncDataclass dataclass) {
        // The order of addition is kept, and neither duplicates nor null entries are rejected.
        dataclasses.addElement(dataclass);
    }

    public Vector<SyncSettings.SyncDataclass> getDataclasses() {
        // The live vector is returned, so a caller's changes alter these settings.
        return dataclasses;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /** application/vnd.syncml+xml or application/vnd.syncml+wbxml. */
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** Extended meta information for the message header, or null. */
    public String getMeta() {
        return meta;
    }

    /** SyncML major version: 2 is SyncML 1.2. */
    public int getProtocolVersion() {
        // Always 2, because the field is final and has no setter.
        return protocolVersion;
    }

    /** Server-alerted sync this session answers, or null for a client-started sync. */
    public SyncSettings.Reference getReference() {
        return reference;
    }

    public boolean isDelayedMapping() {
        return delayedMapping;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    public boolean isAsyncSend() {
        return asyncSend;
    }

    public boolean isSessionResumeEnabled() {
        return sessionResumeEnabled;
    }

    public String getRefreshOverride() {
        return refreshOverride;
    }

    /**
     * Sync initiator report: which part of the client started this sync.
     */
    public static class InfoSIRP {
        private final int initiatorId;

        /**
         * The initiator id is stored as given and appears only in the formatted tag.
         */
        public InfoSIRP(int initiatorId) {
            this.initiatorId = initiatorId;
        }

        public String format(DeviceInformation deviceInfo) {
            // Initiator 2 with device id D gives "SIRP:initiator=2;device=D"; a null deviceInfo
            // throws NullPointerException.
            return "SIRP:initiator=" + initiatorId + ";device=" + deviceInfo.getDeviceId();
        }
    }

    /**
     * Error report: the error the previous sync ended with, and its report class.
     */
    public static class InfoERP {
        private final int errorAnchor;
        private final int lastError;

        /**
         * Both numbers are stored as given and appear only in the formatted tag.
         */
        public InfoERP(int errorAnchor, int lastError) {
            this.errorAnchor = errorAnchor;
            this.lastError = lastError;
        }

        public String format(DeviceInformation deviceInfo) {
            // errorAnchor fills the class value: errorAnchor 1, lastError 500 and software version
            // V give "ERP:class=1;error=500;swv=V".
            return "ERP:class=" + errorAnchor + ";error=" + lastError + ";swv=" + deviceInfo.getSoftwareVersion();
        }
    }

    /**
     * One dataclass to sync: the sync type to alert (200 two-way, 201 slow...), the local
     * database name, which is also the source URI, and the server's URI for it.
     */
    public static class SyncDataclass {
        /**
         * All three values are fixed at construction, and no setter exists.
         */
        private final int syncMode;
        private final String name;
        private final String uri;

        public SyncDataclass(int syncMode, String name, String uri) {
            this.syncMode = syncMode;
            this.name = name;
            this.uri = uri;
        }

        public int getSyncMode() {
            return syncMode;
        }

        public String getName() {
            return name;
        }

        public String getUri() {
            return uri;
        }
    }

    /**
     * A server-alerted sync: its reference id and the server URI it targets.
     */
    public static class Reference {
        /**
         * Both values are fixed when the reference is built.
         */
        private final String id;
        private final String target;

        public Reference(String id, String target) {
            this.id = id;
            this.target = target;
        }

        public String getId() {
            return id;
        }

        public String getTarget() {
            return target;
        }
    }
}

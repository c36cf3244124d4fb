package com.bridato.syncdrive.android.model.configuration;

/**
 * Per-carrier settings. String fields default to empty, never null, unless a setter is given null.
 */
public class CarrierDetails {

    public enum SelfReg {
        SMS, WEB, NATIVE
    }

    private boolean sendEnabled = false;

    private SelfReg selfReg = SelfReg.SMS;

    private boolean receiveEnabled = false;

    private boolean visible = true;

    private boolean locked = true;

    private boolean pinRequired = true;

    private boolean pushEnabled = true;

    private boolean syncEnabled = true;

    private boolean trackingEnabled = true;

    private boolean cacheEnabled = true;

    private String id = "";

    private String carrierName = "";

    private String carrierCode = "";

    private boolean active = false;

    private String selfRegUrl = "";

    private int priority = 0;

    private String region = "";

    private String networkCode = "";

    private String apn = "";

    private String token = "";

    private String note = "";

    private String proxy = "";

    private String host = "";

    private String port = "";

    private String path = "";

    public final String getId() {
        return id;
    }

    public final void setId(final String id) {
        this.id = id;
    }

    public final String getCarrierName() {
        return carrierName;
    }

    public final void setCarrierName(final String carrierName) {
        this.carrierName = carrierName;
    }

    public final String getCarrierCode() {
        return carrierCode;
    }

    public final void setCarrierCode(final String carrierCode) {
        this.carrierCode = carrierCode;
    }

    public final void setSelfRegUrl(String selfRegUrl) {
        this.selfRegUrl = selfRegUrl;
    }

    /**
     * @return the priority
     */
    public final int getPriority() {
        return priority;
    }

    /**
     * @param priority the priority to set
     */
    public final void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * @return the region
     */
    public final String getRegion() {
        return region;
    }

    /**
     * @param region the region to set
     */
    public final void setRegion(String region) {
        this.region = region;
    }

    /**
     * @return the active
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    public final void setActive(String active) {
        // Any value other than "true" (case-insensitive), including null, yields false.
        this.active = Boolean.parseBoolean(active);
    }

    /**
     * @param networkCode the networkCode to set
     */
    public final void setNetworkCode(String networkCode) {
        this.networkCode = networkCode;
    }

    /**
     * @return the networkCode
     */
    public final String getNetworkCode() {
        return networkCode;
    }

    /**
     * @param apn the apn to set
     */
    public final void setApn(String apn) {
        this.apn = apn;
    }

    /**
     * @return the apn
     */
    public final String getApn() {
        return apn;
    }

    /**
     * @param proxy the proxy to set
     */
    public final void setProxy(String proxy) {
        this.proxy = proxy;
    }

    /**
     * @return the proxy
     */
    public final String getProxy() {
        return proxy;
    }

    /**
     * @param host the host to set
     */
    public final void setHost(String host) {
        this.host = host;
    }

    /**
     * @return the host
     */
    public final String getHost() {
        return host;
    }

    /**
     * @param port the port to set
     */
    public final void setPort(String port) {
        this.port = port;
    }

    /**
     * @return the port
     */
    public final String getPort() {
        return port;
    }

    /**
     * @param path the path to set
     */
    public final void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the path
     */
    public final String getPath() {
        return path;
    }

    /**
     * @param token the token to set
     */
    public final void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the token
     */
    public final String getToken() {
        return token;
    }

    /**
     * @param sendEnabled the sendEnabled to set
     */
    public final void setSendEnabled(final String sendEnabled) {
        // Parsed with Boolean.parseBoolean, so null or unknown text gives false.
        this.sendEnabled = Boolean.parseBoolean(sendEnabled);
    }

    /**
     * @return the sendEnabled
     */
    public final boolean isSendEnabled() {
        return this.sendEnabled;
    }

    /**
     * @param receiveEnabled the receiveEnabled to set
     */
    public final void setReceiveEnabled(final String receiveEnabled) {
        this.receiveEnabled = Boolean.parseBoolean(receiveEnabled);
    }

    /**
     * @return the receiveEnabled
     */
    public final boolean isReceiveEnabled() {
        return this.receiveEnabled;
    }

    /**
     * @param note the note to set
     */
    public final void setNote(final String note) {
        this.note = note;
    }

    /**
     * @return the note
     */
    public final String getNote() {
        return note;
    }

    /**
     * @param selfReg the selfReg to set
     */
    public final void setSelfReg(final String selfReg) {
        // Matching is case-sensitive. Unknown values and null leave the previous value, which is
        // SMS by default.
        if ("sms".equals(selfReg)) {
            this.selfReg = SelfReg.SMS;
        } else if ("web".equals(selfReg)) {
            this.selfReg = SelfReg.WEB;
        } else if ("native".equals(selfReg)) {
            this.selfReg = SelfReg.NATIVE;
        }
    }

    /**
     * @return the selfReg
     */
    public final SelfReg getSelfReg() {
        return selfReg;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public final boolean isPinRequired() {
        return pinRequired;
    }

    public final void setPinRequired(final boolean pinRequired) {
        this.pinRequired = pinRequired;
    }

    public final boolean isPushEnabled() {
        return pushEnabled;
    }

    public final void setPushEnabled(final boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public final boolean isSyncEnabled() {
        return syncEnabled;
    }

    public final void setSyncEnabled(final boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public final boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public final void setTrackingEnabled(final boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public final boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public final void setCacheEnabled(final boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

}

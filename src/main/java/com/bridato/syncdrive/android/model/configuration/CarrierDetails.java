/*
 * Holds the settings of one carrier as set from the carrier config: its names and OpCo code,
 * registration and information URLs, self-registration mode, authentication flags and which
 * content types are enabled. String fields start empty, content flags start true and
 * self-registration starts as SMS, so values that are never set keep these defaults. Several
 * setters take strings and parse them, and several getters are named differently from the field
 * they return.
 */
package com.bridato.syncdrive.android.model.configuration;

public class CarrierDetails {

    /**
     * Chosen by setSelfRegistrationAndroid from an exact lowercase string.
     */
    public enum SelfReg {
        SMS, WEB, NATIVE
    }

    /**
     * Like browseRegistration and disableRegistrationPassword, this is set from text through
     * Boolean.parseBoolean.
     */
    private boolean allowMsisdnEnrichedAuth = false;

    private SelfReg selfReg = SelfReg.SMS;

    private boolean disableRegistrationPassword = false;

    /**
     * These content-type flags stay true unless a setter is called with false.
     */
    private boolean photos = true;

    private boolean videos = true;

    private boolean music = true;

    private boolean documents = true;

    private boolean contacts = true;

    private boolean messages = true;

    private boolean calls = true;

    /**
     * Empty rather than null until set, though setters store whatever they are given, null
     * included.
     */
    private String name = "";

    private String opCo = "";

    private String registrationUrl = "";

    private boolean browseRegistration = false;

    private String country = "";

    /**
     * Stays 0 until setMcc is called; read through getId.
     */
    private int mcc = 0;

    private String icc = "";

    private String service = "";

    private String grantType = "";

    private String atpUrl = "";

    private String helpUrl = "";

    private String tandcUrl = "";

    private String privpolUrl = "";

    private String forgotPasswordUrl = "";

    private String tenantId = "";

    public final String getCarrierName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final String getOpcoCode() {
        return opCo;
    }

    public final void setOpCo(final String opCo) {
        this.opCo = opCo;
    }

    public final String getCreateAccountUrl() {
        return registrationUrl;
    }

    public final void setRegistrationUrl(final String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final String getCountryName() {
        return country;
    }

    /**
     * @return the mcc
     */
    public final int getId() {
        // Returns mcc.
        return mcc;
    }

    /**
     * @param mcc the mcc to set
     */
    public final void setMcc(int mcc) {
        this.mcc = mcc;
    }

    /**
     * @return the icc
     */
    public final String getCarrierPrefix() {
        // Returns icc.
        return icc;
    }

    /**
     * @param icc the icc to set
     */
    public final void setIcc(String icc) {
        this.icc = icc;
    }

    /**
     * @return the browseRegistration
     */
    public final boolean isLinkify() {
        // Returns browseRegistration.
        return browseRegistration;
    }

    /**
     * @param browseRegistration the browseRegistration to set
     */
    public final void setBrowseRegistration(String browseRegistration) {
        // Only "true" in any letter case gives true; "yes", an empty string or null give false.
        this.browseRegistration = Boolean.parseBoolean(browseRegistration);
    }

    /**
     * @param service the service to set
     */
    public final void setService(String service) {
        this.service = service;
    }

    /**
     * @return the service
     */
    public final String getService() {
        return service;
    }

    /**
     * @param grantType the grantType to set
     */
    public final void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    /**
     * @return the grantType
     */
    public final String getGrantType() {
        return grantType;
    }

    /**
     * @param tandcUrl the tandcUrl to set
     */
    public final void setTandcUrl(String tandcUrl) {
        this.tandcUrl = tandcUrl;
    }

    /**
     * @return the tandcUrl
     */
    public final String getTandcUrl() {
        return tandcUrl;
    }

    /**
     * @param privpolUrl the privpolUrl to set
     */
    public final void setPrivpolUrl(String privpolUrl) {
        this.privpolUrl = privpolUrl;
    }

    /**
     * @return the privpolUrl
     */
    public final String getPrivpolUrl() {
        return privpolUrl;
    }

    /**
     * @param forgotPasswordUrl the forgotPasswordUrl to set
     */
    public final void setForgotPasswordUrl(String forgotPasswordUrl) {
        this.forgotPasswordUrl = forgotPasswordUrl;
    }

    /**
     * @return the forgotPasswordUrl
     */
    public final String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    /**
     * @param tenantId the tenantId to set
     */
    public final void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * @return the tenantId
     */
    public final String getCarrierGroup() {
        // Returns tenantId.
        return tenantId;
    }

    /**
     * @param atpUrl the atpUrl to set
     */
    public final void setAtpUrl(String atpUrl) {
        this.atpUrl = atpUrl;
    }

    /**
     * @return the atpUrl
     */
    public final String getAtpUrl() {
        return atpUrl;
    }

    /**
     * @param allowMsisdnEnrichedAuth the allowMsisdnEnrichedAuth to set
     */
    public final void setAllowMsisdnEnrichedAuth(final String allowMsisdnEnrichedAuth) {
        // Same parsing as setBrowseRegistration: "TRUE" gives true, "1" gives false.
        this.allowMsisdnEnrichedAuth = Boolean.parseBoolean(allowMsisdnEnrichedAuth);
    }

    /**
     * @return the allowMsisdnEnrichedAuth
     */
    public final boolean isMsisdnEnrichmentEnabled() {
        return this.allowMsisdnEnrichedAuth;
    }

    /**
     * @param disableRegistrationPassword the disableRegistrationPassword to set
     */
    public final void setDisableRegistrationPassword(final String disableRegistrationPassword) {
        this.disableRegistrationPassword = Boolean.parseBoolean(disableRegistrationPassword);
    }

    /**
     * @return the disableRegistrationPassword
     */
    public final boolean isReadOnly() {
        // Returns disableRegistrationPassword.
        return this.disableRegistrationPassword;
    }

    /**
     * @param helpUrl the helpUrl to set
     */
    public final void setHelpUrl(final String helpUrl) {
        this.helpUrl = helpUrl;
    }

    /**
     * @return the helpUrl
     */
    public final String getHelpUrl() {
        return helpUrl;
    }

    /**
     * @param selfReg the selfReg to set
     */
    public final void setSelfRegistrationAndroid(final String selfReg) {
        // Matching is exact and case-sensitive: "SMS", null or unknown text leave the previous
        // mode in place, so "web" followed by "Web" leaves WEB.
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

    public final boolean isPhotos() {
        return photos;
    }

    public final void setPhotos(final boolean photos) {
        this.photos = photos;
    }

    public final boolean isVideos() {
        return videos;
    }

    public final void setVideos(final boolean videos) {
        this.videos = videos;
    }

    public final boolean isMusic() {
        return music;
    }

    public final void setMusic(final boolean music) {
        this.music = music;
    }

    public final boolean isDocuments() {
        return documents;
    }

    public final void setDocuments(final boolean documents) {
        this.documents = documents;
    }

    public final boolean isContacts() {
        return contacts;
    }

    public final void setContacts(final boolean contacts) {
        this.contacts = contacts;
    }

    public final boolean isMessages() {
        return messages;
    }

    public final void setMessages(final boolean messages) {
        this.messages = messages;
    }

    public final boolean isCalls() {
        return calls;
    }

    public final void setCalls(final boolean calls) {
        this.calls = calls;
    }

}

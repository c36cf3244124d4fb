package com.torsavio.android.wsgModel;

@SuppressWarnings("UnusedDeclaration")
public class Tokens {

    /**
     * Separate Status object, so token results carry their own code and message.
     */
    private Status tokenStatus;
    /**
     * The *Code fields and the *Token fields are distinct values; setting one leaves its partner
     * unchanged.
     */
    private String accessCode;
    private String refreshCode;
    private String sessionCode;
    private String tokenType;
    private String accessToken;
    private String refreshToken;
    private String sessionKey;
    private String deviceToken;
    private String pushToken;
    /**
     * Stored like the other tokens, with no checking in this class.
     */
    private String csrfToken;

    public final String getAccessCode() {
        return accessCode;
    }

    public final void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public final String getRefreshCode() {
        return refreshCode;
    }

    public final void setRefreshCode(String refreshCode) {
        this.refreshCode = refreshCode;
    }

    public final String getSessionCode() {
        return sessionCode;
    }

    public final void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    public final String getTokenType() {
        return tokenType;
    }

    public final void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public final String getRefreshToken() {
        return refreshToken;
    }

    public final void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public final String getSessionKey() {
        return sessionKey;
    }

    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public final Status getTokenStatus() {
        return tokenStatus;
    }

    public final void setTokenStatus(Status tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public final String getDeviceToken() {
        return deviceToken;
    }

    public final void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public final String getPushToken() {
        return pushToken;
    }

    public final void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public final String getCsrfToken() {
        return csrfToken;
    }

    public final void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }
}

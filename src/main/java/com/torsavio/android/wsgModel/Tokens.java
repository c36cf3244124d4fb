/*
 * Holds login and token state for one session: login username and password, a location URI, a user
 * ID, several token strings, an auth type, lcid and lobIndicator codes, and a Status for the token
 * outcome. Every field goes through a final getter and setter pair that stores and returns the
 * value unchanged, so this class only carries data and makes no requests or checks.
 */
package com.torsavio.android.wsgModel;

@SuppressWarnings("UnusedDeclaration")
public class Tokens {

    /**
     * Null until setTokenStatus is called; a caller checking the token outcome must handle that
     * case before reading the code.
     */
    private Status tokenStatus;
    private String loginUsername;
    private String loginPassword;
    private String locationUri;
    private String userId;
    private String nabToken;
    private String dvToken;
    /**
     * Stored beside the other token strings with no link between them; replacing one token does
     * not clear or update the rest.
     */
    private String refreshToken;
    private String authType;
    private String lcid;
    private String lobIndicator;

    public final String getLoginUsername() {
        return loginUsername;
    }

    public final void setLoginUsername(String loginUsername) {
        this.loginUsername = loginUsername;
    }

    public final String getLoginPassword() {
        return loginPassword;
    }

    public final void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public final String getLocationUri() {
        return locationUri;
    }

    public final void setLocationUri(String locationUri) {
        this.locationUri = locationUri;
    }

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getNabToken() {
        return nabToken;
    }

    public final void setNabToken(String nabToken) {
        this.nabToken = nabToken;
    }

    public final String getDvToken() {
        return dvToken;
    }

    public final void setDvToken(String dvToken) {
        this.dvToken = dvToken;
    }

    public final String getRefreshToken() {
        return refreshToken;
    }

    public final void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public final Status getTokenStatus() {
        return tokenStatus;
    }

    public final void setTokenStatus(Status tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public final String getAuthType() {
        return authType;
    }

    public final void setAuthType(String authType) {
        this.authType = authType;
    }

    public final String getLcid() {
        return lcid;
    }

    public final void setLcid(String lcid) {
        this.lcid = lcid;
    }

    public final String getLobIndicator() {
        return lobIndicator;
    }

    public final void setLobIndicator(String lobIndicator) {
        this.lobIndicator = lobIndicator;
    }
}

/*
 * Groups endpoint configuration: a base URL, an enabled flag, a status and five string-to-string
 * maps for auth, service, primary and fallback URLs and custom headers. Setters store the given
 * reference and getters hand the same map back, so any change a caller makes to a returned map is
 * seen by every other holder of this object.
 */
package com.torsavio.android.wsgModel;

import java.util.HashMap;

@SuppressWarnings("UnusedDeclaration")
public class Endpoints {

    /**
     * Set from the value passed to enable(boolean).
     */
    private boolean enabled;
    private String baseUrl;
    /**
     * Each map is null until its setter runs, so callers of the getters must handle null.
     */
    private HashMap<String, String> authUrls;
    private HashMap<String, String> serviceUrls;
    private HashMap<String, String> customHeaders;
    private HashMap<String, String> primaryEndpoints;
    private HashMap<String, String> fallbackUrls;
    private Status status;

    public final void setCustomHeaders(HashMap<String, String> customHeaders) {
        this.customHeaders = customHeaders;
    }

    public final void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Sets enabled to the value passed in.
     */
    public final void enable(boolean enable) {
        // Passing false turns the flag off, so this one call controls it in both directions.
        this.enabled = enable;
    }

    public final HashMap<String, String> getServiceUrls() {
        return serviceUrls;
    }

    public final void setServiceUrls(HashMap<String, String> serviceUrls) {
        this.serviceUrls = serviceUrls;
    }

    public final HashMap<String, String> getAuthUrls() {
        return authUrls;
    }

    public final void setAuthUrls(HashMap<String, String> authUrls) {
        this.authUrls = authUrls;
    }

    public final HashMap<String, String> getFallbackUrls() {
        return fallbackUrls;
    }

    public final void setFallbackUrls(HashMap<String, String> fallbackUrls) {
        this.fallbackUrls = fallbackUrls;
    }

    public final void setStatus(Status status) {
        this.status = status;
    }

    public final HashMap<String, String> getPrimaryEndpoints() {
        return primaryEndpoints;
    }

    public final void setPrimaryEndpoints(HashMap<String, String> primaryEndpoints) {
        this.primaryEndpoints = primaryEndpoints;
    }
}

/*
 * A mutable holder for an account's summary: identifiers, a status, a list of user events, date
 * fields held as raw strings, owner and locale details and an untyped payload. Every field is set
 * and read through final accessors that store and return values as given, with no validation or
 * copying, so the object carries whatever its filler put in.
 */
package com.torsavio.android.wsgModel;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class AccountSummary {

    private String accountNumber;
    private String sessionToken;
    /**
     * Set and returned by reference, so a caller that edits the list from getEvents changes the
     * list held here too; it is null until setEvents is called.
     */
    private List<WSGUserEvent> events;
    private Status status;
    /**
     * The date fields below are plain strings; nothing here parses or checks their format, so
     * comparing or ordering them is up to the caller.
     */
    private String lastLogin;
    private String createDate;
    private String updateDate;
    private String expiryDate;
    private String ownerName;
    private String summaryText;
    /**
     * Defaults to true, unlike the other fields, so a fresh summary counts as active until
     * setActive(false) is called.
     */
    private boolean active = true;
    /**
     * Typed as Object, so readers of getPayload must cast to whatever type the setter was given.
     */
    private Object payload;
    private String region;
    private String locale;
    private String email;
    private String description;

    public final String getAccountNumber() {
        return accountNumber;
    }

    public final void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public final void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public final Status getStatus() {
        return status;
    }

    public final void setStatus(Status status) {
        this.status = status;
    }

    public final Object getPayload() {
        return payload;
    }

    public final void setPayload(final Object payload) {
        this.payload = payload;
    }

    public final String getLastLogin() {
        return lastLogin;
    }

    public final void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public final String getCreateDate() {
        return createDate;
    }

    public final void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public final String getUpdateDate() {
        return updateDate;
    }

    public final void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public final String getExpiryDate() {
        return expiryDate;
    }

    public final void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public final String getOwnerName() {
        return ownerName;
    }

    public final void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public final String getSummaryText() {
        return summaryText;
    }

    public final void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public final void setEvents(List<WSGUserEvent> events) {
        this.events = events;
    }

    public final List<WSGUserEvent> getEvents() {
        return events;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final String getRegion() {
        return region;
    }

    public final void setRegion(String region) {
        this.region = region;
    }

    public final String getLocale() {
        return locale;
    }

    public final void setLocale(String locale) {
        this.locale = locale;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }
}

/*
 * Mutable holder for one summary group, filled through setters while an answer is read and then
 * read back. Unset strings and the alternate link stay null, and the count stays 0.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of a summary query (an album, artist, genre or timeline month): its value, how many
 * items it holds, the token of its cover and its links.
 */
public class SummaryResult {

    private String value;
    private int count;
    private String contentToken;
    private String contentPermission;
    private String contentPermissionDetail;
    private Link contentAlternateLink;
    /**
     * Created once with the object and never replaced, so getLinks never returns null. It is the
     * live list, and addLink appends without checking for duplicates.
     */
    private final List<Link> links = new ArrayList<Link>();

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final String getContentToken() {
        return contentToken;
    }

    public final void setContentToken(String contentToken) {
        this.contentToken = contentToken;
    }

    public final String getContentPermission() {
        return contentPermission;
    }

    public final void setContentPermission(String contentPermission) {
        this.contentPermission = contentPermission;
    }

    public final String getContentPermissionDetail() {
        return contentPermissionDetail;
    }

    public final void setContentPermissionDetail(String contentPermissionDetail) {
        this.contentPermissionDetail = contentPermissionDetail;
    }

    /** The link whose size matches the configured thumbnail size, if the server sent one. */
    public final Link getContentAlternateLink() {
        return contentAlternateLink;
    }

    /**
     * Set apart from links; nothing here requires this link to also be in the list.
     */
    public final void setContentAlternateLink(Link contentAlternateLink) {
        this.contentAlternateLink = contentAlternateLink;
    }

    public final List<Link> getLinks() {
        return links;
    }

    public final void addLink(Link link) {
        links.add(link);
    }
}

/*
 * Holds one contact row of a search result: the display name, wsgid, parsed photo Uri, numeric id
 * and favorite flag. The activity's cursor processing fills it through the setters, and the
 * results adapter reads it when binding a list row.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.net.Uri;

class ContactSearchResultsActivity$ContactSearchDetail {
    String displayName;
    String wsgId;
    Uri photoUri;
    int contactId;
    /**
     * Treated as a flag: the adapter shows the star only when this is non-zero.
     */
    int favorite;
    final ContactSearchResultsActivity activity;

    private ContactSearchResultsActivity$ContactSearchDetail(ContactSearchResultsActivity contactSearchResultsActivity) {
        this.activity = contactSearchResultsActivity;
    }

    /**
     * The byte argument is ignored; this only chains to the private constructor, which records the
     * owning activity.
     */
    ContactSearchResultsActivity$ContactSearchDetail(ContactSearchResultsActivity contactSearchResultsActivity, byte unused) {
        this(contactSearchResultsActivity);
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final String getWsgId() {
        return this.wsgId;
    }

    public final void setWsgId(String wsgId) {
        this.wsgId = wsgId;
    }

    public final int getFavorite() {
        return this.favorite;
    }

    public final void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public final Uri getPhotoUri() {
        return this.photoUri;
    }

    public final void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public final int getContactId() {
        return this.contactId;
    }

    public final void setContactId(int contactId) {
        this.contactId = contactId;
    }
}

package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

public class SongDetailDescriptionItem extends DetailDescriptionItem {

    private String artist2;

    private String album;

    private String genre;

    private String publisher;

    /**
     * Starts as a new ContentPermission so isCopyrighted answers before setPermission is called.
     * Passing null to setPermission makes isCopyrighted throw NullPointerException.
     */
    private ContentPermission permission = new ContentPermission();

    private String artist;

    private String composer;

    private String viewUrl;

    private String songTitle;

    private String track;

    private String duration;

    /**
     * getTitle and setTitle share the field named artist, so getTitle returns what setTitle
     * stored.
     */
    public final String getTitle() {
        return artist;
    }

    public final void setTitle(final String title) {
        artist = title;
    }

    /**
     * getArtist and setArtist share the field named artist2, separate from the field that getTitle
     * reads.
     */
    public final String getArtist() {
        return artist2;
    }

    public final void setArtist(final String artist) {
        artist2 = artist;
    }

    public final String getAlbum() {
        return album;
    }

    public final void setAlbum(final String album) {
        this.album = album;
    }

    public final String getGenre() {
        return genre;
    }

    public final void setGenre(final String genre) {
        this.genre = genre;
    }

    public final String getComposer() {
        return composer;
    }

    public final void setComposer(final String composer) {
        this.composer = composer;
    }

    public final String getPublisher() {
        return publisher;
    }

    public final void setPublisher(final String publisher) {
        this.publisher = publisher;
    }

    @Override
    public final void acceptVisitor(final Converter converter, final CsDaoOperation daoOperation,
            final DetailDescriptionVisitor visitor) {
        // The static type of this picks the song overload of visit instead of the base class
        // reset.
        visitor.visit(converter, daoOperation, this);
    }

    public final boolean isCopyrighted() {
        return permission.isCopyrigthed();
    }

    public final void setPermission(final ContentPermission permission) {
        this.permission = permission;
    }

    public final void setViewUrl(final String viewUrl) {
        this.viewUrl = viewUrl;
    }

    /**
     * Fills songTitle, which getTitle does not read; getTitle returns only what setTitle stored.
     */
    public final void setSongTitle(final String songTitle) {
        this.songTitle = songTitle;
    }

    public final void setTrack(final String track) {
        this.track = track;
    }

    /**
     * Duration is kept as text in whatever form the caller supplies, and nothing here parses it.
     */
    public final String getDuration() {
        return duration;
    }

    public final void setDuration(final String duration) {
        this.duration = duration;
    }
}

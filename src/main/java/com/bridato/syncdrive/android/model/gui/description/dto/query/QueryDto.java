/*
 * Describes a data query as a serializable value object: a type string, usually one of the TYPE_
 * constants, plus optional album, artist, collection and genre names and an integer mode, with
 * three control settings beside them. Equality and hashing use only the six descriptive fields.
 * hashCode hashes the text that getContents builds and caches it until a setter of one of those
 * fields raises mNeedsRehash. Static helpers sort a type string into a share group by how it ends,
 * not by a lookup table. getContents is protected and returns its builder, so a subclass can
 * append more before the text is finished.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Serialized with a fixed serialVersionUID, and the two cached-hash fields are transient, so they
 * are not written and come back as defaults.
 */
public class QueryDto implements Serializable {

    /**
     * These values are what mTypeOfItem holds and equals compares. The suffix helpers at the end
     * of the class test only their final characters, so a new constant joins a share group only if
     * its value ends with that group's suffix text.
     */
    public static final String TYPE_FOLDER = "FOLDER";
    public static final String TYPE_REPOSITORY = "REPOSITORY";
    public static final String TYPE_SHARE = "SHARE";
    public static final String TYPE_ALL = "ALL";
    public static final String TYPE_DOCUMENT = "DOCUMENT";
    public static final String TYPE_DOCUMENT_SHARE_BY_ME = "DOCUMENT_SHARE_BY_ME";
    /**
     * Every share-with-me value in this list ends with the exact value of TYPE_SHARE_WITH_ME, and
     * that shared ending is what isShareWithMeRelatedQuery relies on.
     */
    public static final String TYPE_DOCUMENT_SHARE_WITH_ME = "DOCUMENT_SHRE_WITH_ME";
    public static final String TYPE_DOCUMENT_SELECTED = "DOCUMENT_SELECTED";
    public static final String TYPE_MONTH_TIMELINE_PICTURES = "MONTH_TIMELINE_IMAGES";
    public static final String TYPE_MONTH_TIMELINE_VIDEOS = "MONTH_TIMELINE_VIDEOS";
    public static final String TYPE_PICTURE = "PICTURE";
    public static final String TYPE_PICTURE_SHARE_BY_ME = "PICTURE_SHARE_BY_ME";
    public static final String TYPE_PICTURE_SHARE_WITH_ME = "PICTURE_SHRE_WITH_ME";
    public static final String TYPE_PICTURE_SELECTED = "PICTURE_SELECTED";
    public static final String TYPE_PICTURE_ITEM = "PICTURE_ITEM";
    public static final String TYPE_PICTURE_ITEM_FROM_PLAYLIST = "PICTURE_ITEM_FROM_PLAYLIST";
    public static final String TYPE_PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME = "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME";
    public static final String TYPE_PICTURE_WITH_SPECIFIC_ALBUM_SHARE_WITH_ME = "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME";
    public static final String TYPE_PICTURE_WITH_SPECIFIC_ALBUM_SLECTED = "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED";
    public static final String TYPE_PICTURE_ALBUMS = "PICTURE_ALBUMS";
    public static final String TYPE_PICTURE_ALBUMS_SHARE_BY_ME = "PICTURE_ALBUMS_SHARE_BY_ME";
    public static final String TYPE_PICTURE_ALBUMS_SHARE_WITH_ME = "PICTURE_ALBUMS_SHRE_WITH_ME";
    public static final String TYPE_PICTURE_ALBUMS_SELECTED = "PICTURE_ALBUMS_SELECTED";
    public static final String TYPE_PICTURES_WITH_SPECIFIC_ALBUM = "PICTURES_WITH_SPECIFIC_ALBUM";
    public static final String TYPE_PICTURES_WITH_SPECIFIC_TIMELINE = "PICTURES_WITH_SPECIFIC_TIMELINE";
    public static final String TYPE_SONG = "SONG";
    public static final String TYPE_SONG_SHARE_BY_ME = "SONG_SHARE_BY_ME";
    public static final String TYPE_SONG_SHARE_WITH_ME = "SONG_SHRE_WITH_ME";
    public static final String TYPE_SONG_SELECTED = "SONG_SELECTED";
    public static final String TYPE_SONG_ALBUM_ART = "SONG_ALBUM_ART";
    public static final String TYPE_SONG_FAVORITES = "SONG_FAVORITES";
    public static final String TYPE_SONG_PLAYLIST_SHARE_BY_ME = "SONG_PLAYLIST_SHARE_BY_ME";
    public static final String TYPE_SONG_PLAYLIST_SHARE_WITH_ME = "SONG_PLAYLIST_SHRE_WITH_ME";
    public static final String TYPE_SONG_PLAYLIST_SELECTED = "SONG_PLAYLIST_SELECTED";
    public static final String TYPE_SONG_WITH_SPECIFIC_ALBUM = "SONG_WITH_SPECIFIC_ALBUM";
    public static final String TYPE_SONG_WITH_SPECIFIC_ARTIST = "SONG_WITH_SPECIFIC_ARTIST";
    public static final String TYPE_SONG_WITH_SPECIFIC_GENRE = "SONG_WITH_SPECIFIC_GENRE";
    public static final String TYPE_SONG_WITH_SPECIFIC_PLAYLIST = "SONG_WITH_SPECIFIC_PLAYLIST";
    public static final String TYPE_SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME = "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME";
    public static final String TYPE_SONG_WITH_SPECIFIC_PLAYLIST_SHARE_WITH_ME = "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME";
    public static final String TYPE_SONG_WITH_SPECIFIC_PLAYLIST_SELECTED = "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED";
    public static final String TYPE_SONG_GROUP = "SONG_GROUP";
    public static final String TYPE_ARTISTS = "ARTISTS";
    public static final String TYPE_ALBUM_WITH_SPECIFIC_ARTIST = "ALBUM_WITH_SPECIFIC_ARTIST";
    public static final String TYPE_PLAY_NOW_ITEM = "PLAY_NOW_ITEM";
    public static final String TYPE_PLAYLISTS = "PLAYLISTS";
    public static final String TYPE_ALBUMS = "ALBUMS";
    public static final String TYPE_GENRES = "GENRES";
    public static final String TYPE_VIDEO_SHARE_BY_ME = "VIDEO_SHARE_BY_ME";
    public static final String TYPE_VIDEO_SHARE_WITH_ME = "VIDEO_SHRE_WITH_ME";
    public static final String TYPE_VIDEO_SELECTED = "VIDEO_SELECTED";
    public static final String TYPE_VIDEO_FAVORITES = "VIDEO_FAVORITES";
    public static final String TYPE_VIDEO_PLAYLIST_SHARE_BY_ME = "VIDEO_PLAYLIST_SHARE_BY_ME";
    public static final String TYPE_VIDEO_PLAYLIST_SHARE_WITH_ME = "VIDEO_PLAYLIST_SHRE_WITH_ME";
    public static final String TYPE_VIDEO_PLAYLIST_SELECTED = "VIDEO_PLAYLIST_SELECTED";
    public static final String TYPE_VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME = "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME";
    public static final String TYPE_VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_WITH_ME = "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME";
    public static final String TYPE_VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED = "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED";
    public static final String TYPE_SOUND = "SOUND";
    public static final String TYPE_CONTACTS = "CONTACTS";
    public static final String TYPE_CONTACTS_SHARE_BY_ME = "CONTACTS_SHARE_BY_ME";
    public static final String TYPE_CONTACTS_SHARE_WITH_ME = "CONTACTS_SHRE_WITH_ME";
    public static final String TYPE_MESSAGES = "MESSAGES";
    public static final String TYPE_BUDDIES = "BUDDIES";
    public static final String TYPE_FAVORITES = "FAVORITES";
    public static final String TYPE_PICTURE_FAVORITES = "PICTURE_FAVORITES";
    public static final String TYPE_DOCUMENT_FAVORITES = "DOCUMENT_FAVORITES";
    public static final String TYPE_DOWNLOAD_STATUS = "DOWNLOAD_STATUS";
    public static final String TYPE_UPLOAD_STATUS = "UPLOAD_STATUS";
    /**
     * The stored string is "RECENT", not the constant's name, so anything reading mTypeOfItem sees
     * that value.
     */
    public static final String TYPE_ONLY_FILES = "RECENT";
    public static final String TYPE_NOT_SUPPORTED = "NOT SUPPORTED";
    public static final String TYPE_COLLECTIONS = "COLLECTIONS";
    public static final String TYPE_MOVIES_WITH_SPECIFIC_COLLECTION = "MOVIES_WITH_SPECIFIC_COLLECTION";
    public static final String TYPE_MOVIES_WITH_SPECIFIC_TIMELINE = "MOVIES_WITH_SPECIFIC_TIMELINE";
    public static final String TYPE_MOVIE = "MOVIE";
    public static final String TYPE_GROUPS = "GROUPS";
    public static final String TYPE_GROUPS_SHARE_BY_ME = "GROUPS_SHARE_BY_ME";
    public static final String TYPE_GROUPS_SHARE_WITH_ME = "GROUPS_SHRE_WITH_ME";
    public static final String TYPE_BROWSE_FOLDER = "BROWSE FOLDER";
    public static final String TYPE_LAST_UPLOAD = "LAST_UPLOAD";
    public static final String TYPE_LAST_DOWNLOAD = "LAST_DOWNLOAD";
    public static final String TYPE_CALL_LOGS = "CALL_LOGS";
    public static final String TYPE_FOLDERS_SELECTED = "FOLDERS_SELECTED";
    public static final String TYPE_FOLDERS_SHARE_BY_ME = "FOLDERS_SHARE_BY_ME";
    public static final String TYPE_FOLDERS_SHARE_WITH_ME = "FOLDERS_SHRE_WITH_ME";
    public static final String TYPE_FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME = "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME";
    public static final String TYPE_FILES_WITH_SPECIFIC_FOLDER_SHARE_WITH_ME = "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME";
    public static final String TYPE_FILE_WITH_SPECIFIC_FOLDER_SELECTED = "FILE_WITH_SPECIFIC_FOLDER_SELECTED";
    public static final String TYPE_NOT_SUPPORTED_SHARE_BY_ME = "NOT_SUPPORTED_SHARE_BY_ME";
    public static final String TYPE_SHARE_UNVIEWED = "SHARE_UNVIEWED";
    public static final String TYPE_NOT_SUPPORTED_SHARE_WITH_ME = "NOT_SUPPORTED_SHRE_WITH_ME";
    public static final String TYPE_NOT_SUPPORTED_SELECTED = "NOT_SUPPORTED_SELECTED";
    public static final String TYPE_SHARE_BY_ME = "SHARE_BY_ME";
    public static final String TYPE_SHARE_WITH_ME = "SHRE_WITH_ME";

    /**
     * This is a suffix, not a type of its own. A type string that ends with it no longer ends with
     * SELECTED, SHARE_BY_ME or the with-me suffix, so the three share helpers return false for it.
     */
    public static final String TYPE_SUFFIX_PREVIEW = "_PREVIEW";

    /**
     * Marks the cached hash stale; transient, so a deserialized object has it false and mHashCode
     * 0, which hashCode also treats as stale.
     */
    protected transient volatile boolean mNeedsRehash = true;

    /**
     * Holds the cached result of hashCode, where 0 means not yet computed. An object whose text
     * really hashes to 0 is therefore recomputed on every call.
     */
    protected transient volatile int mHashCode = 0;

    private static final long serialVersionUID = 1L;

    private String mAlbumName;

    private String mTypeOfItem;

    private String mCollectionName;

    private int mMode;

    private String mGenreName;

    private String mArtistName;

    /**
     * Starts at -1. It is left out of equals and hashCode, as are the cancel and quiet flags
     * below, so two queries that differ only in these settings are equal and hash alike.
     */
    private int mMaxAllowedConcurrentQueries = -1;

    private boolean mAllowedCancelQuery = false;

    private boolean mQuietQuery = false;

    public QueryDto() {
        // Empty constructor
    }

    public int getMaxAllowedConcurrentQueries() {
        return mMaxAllowedConcurrentQueries;
    }

    public void setMaxAllowedConcurrentQueries(int maxAllowedConcurrentQuries) {
        mMaxAllowedConcurrentQueries = maxAllowedConcurrentQuries;
    }

    public void setAllowedCancelQuery(boolean allowedCancelQuery) {
        mAllowedCancelQuery = allowedCancelQuery;
    }

    public boolean getAllowedCancelQuery() {
        return mAllowedCancelQuery;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        // Each setter of a field that equals reads raises mNeedsRehash, so the next hashCode
        // rebuilds the cache. The setters of the three control settings do not raise it, because
        // the hash ignores them.
        mNeedsRehash = true;
        this.mAlbumName = albumName;
    }

    public String getTypeOfItem() {
        return mTypeOfItem;
    }

    public void setCollectionName(String collectionName) {
        mNeedsRehash = true;
        this.mCollectionName = collectionName;
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public void setTypeOfItem(String typeOfItem) {
        mNeedsRehash = true;
        this.mTypeOfItem = typeOfItem;
    }

    /**
     * Mode is compared numerically and written as digits in the last slot of the hashed text. If
     * it is never set it stays 0, which gives a trailing "#0".
     */
    public void setMode(int mode) {
        mNeedsRehash = true;

        this.mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    public void setGenreName(String genreName) {
        mNeedsRehash = true;
        this.mGenreName = genreName;
    }

    public String getGenreName() {
        return mGenreName;
    }

    public void setArtistName(String artist) {
        mNeedsRehash = true;
        this.mArtistName = artist;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public void setQuietQuery(boolean quietQuery) {
        mQuietQuery = quietQuery;
    }

    public boolean isQuietQuery() {
        return mQuietQuery;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test admits subclasses. A subclass that does not override equals is
        // compared on these six fields only and can equal a plain QueryDto with the same values.
        boolean result = false;
        if (o instanceof QueryDto) {
            QueryDto other = (QueryDto) o;
            // TextUtils.equals treats two nulls as equal, but treats null and an empty string as
            // different.
            result = TextUtils.equals(mAlbumName, other.mAlbumName)
                    && TextUtils.equals(mArtistName, other.mArtistName)
                    && TextUtils.equals(mCollectionName, other.mCollectionName)
                    && TextUtils.equals(mGenreName, other.mGenreName)
                    && TextUtils.equals(mTypeOfItem, other.mTypeOfItem)
                    && (mMode == other.mMode);
        } else {
            // The superclass here is Object, so this branch is an identity check. It is always
            // false, because o is null or not a QueryDto and so cannot be this object.
            result = super.equals(o);
        }
        return result;
    }

    @Override
    public String toString() {
        // The capacity of 64 is only a starting size; the builder grows to fit longer names.
        return getContents(64).toString();
    }

    /**
     * Builds the text that hashCode hashes: six '#'-led slots for album, artist, collection,
     * genre, type and mode, in that order. For example, album "A", type "SONG", mode 2 and the
     * other names null give "#A####SONG#2".
     */
    protected StringBuilder getContents(final int capacity) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append('#');
        // A null name and an empty name both leave the slot blank. Objects that differ only by
        // null versus "" therefore produce the same text and hash alike, even though equals tells
        // them apart.
        if(!TextUtils.isEmpty(mAlbumName)) {
            builder.append(mAlbumName);
        }
        builder.append('#');
        if(!TextUtils.isEmpty(mArtistName)) {
            builder.append(mArtistName);
        }
        builder.append('#');
        if(!TextUtils.isEmpty(mCollectionName)) {
            builder.append(mCollectionName);
        }
        builder.append('#');
        if(!TextUtils.isEmpty(mGenreName)) {
            builder.append(mGenreName);
        }
        builder.append('#');
        if(!TextUtils.isEmpty(mTypeOfItem)) {
            builder.append(mTypeOfItem);
        }
        builder.append('#');
        builder.append(mMode);
        return builder;
    }

    @Override
    public int hashCode() {
        // The hash goes through toString, so a subclass that overrides toString or getContents
        // changes the hash too. Objects equal under this class's equals have identical fields,
        // hence identical text and equal hashes.
        if (mNeedsRehash || mHashCode == 0) {
            mHashCode = toString().hashCode();
            mNeedsRehash = false;
        }
        return mHashCode;
    }

    /**
     * Checks only how the type ends. For example, "SONG_PLAYLIST_SHRE_WITH_ME" matches because it
     * ends with the value of TYPE_SHARE_WITH_ME. A null type gives false.
     */
    public static boolean isShareWithMeRelatedQuery(String queryType) {
        return queryType != null ? queryType.endsWith(QueryDto.TYPE_SHARE_WITH_ME):false;
    }
    /**
     * Matches any value ending in "SHARE_BY_ME", such as TYPE_NOT_SUPPORTED_SHARE_BY_ME or
     * TYPE_FOLDERS_SHARE_BY_ME. A null type gives false.
     */
    public static boolean isShareByMeRelatedQuery(String queryType) {
        return queryType != null ? queryType.endsWith(QueryDto.TYPE_SHARE_BY_ME):false;
    }
    /**
     * Tests for a plain "SELECTED" ending, which takes in TYPE_FOLDERS_SELECTED,
     * TYPE_FILE_WITH_SPECIFIC_FOLDER_SELECTED and the other selected values alike. A null type
     * gives false.
     */
    public static boolean isShareSelectedRelatedQuery(String queryType) {
        return queryType != null ? queryType.endsWith("SELECTED"):false;
    }
}

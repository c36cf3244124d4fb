package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Playlists;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalDescriptionHelper implements Constants {
    /**
     * A name is invalid when, after trimming, it equals one of these entries.
     */
    private static final String[] invalidValues = new String[] { "", "255" };

    /**
     * Supplies a second content URI per MediaStore table class; a null result means every lookup
     * here skips that source.
     */
    private final Storage storage;

    @Inject
    public LocalDescriptionHelper(Storage storage) {
        this.storage = storage;
    }

    /**
     * Matches the five song query types by exact, case-sensitive comparison; a null type yields
     * false because equals is called on the literals.
     */
    public static boolean isSongQuery(QueryDto listQueryDto) {
        return "SONG".equals(listQueryDto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_ALBUM".equals(listQueryDto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_ARTIST".equals(listQueryDto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_GENRE".equals(listQueryDto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(listQueryDto.getTypeOfItem());
    }

    /**
     * Example: "  " trims to "" and becomes "Other", while " Rock " is valid and is returned
     * untrimmed as " Rock ".
     */
    public final String normalizeName(String name) {
        return isInvalidValue(name) ? "Other" : name;
    }

    /**
     * Trims before comparing, so " 255 " is invalid; a null name throws NullPointerException at
     * trim.
     */
    public static boolean isInvalidValue(String name) {
        name = name.trim();
        for (String value : invalidValues) {
            if (value.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to -2 when no genre named "Other" exists, so the result never equals the -1
     * not-found marker of getGenreIdByName.
     */
    public final long getOtherGenreId(Context androidCtx) {
        long othergId = getGenreIdByName("Other", androidCtx);
        if (-1L == othergId) {
            othergId = -2L;
        }
        return othergId;
    }

    public final long getGenreIdByName(String name, Context androidCtx) {
        String[] projection = new String[] { Genres._ID, Genres.NAME };
        // LIKE makes the name a pattern: % and _ act as wildcards, and SQLite compares ASCII
        // letters without regard to case.
        String selection = Genres.NAME + " LIKE ?";
        Cursor externalCursor = androidCtx.getContentResolver().query(Genres.EXTERNAL_CONTENT_URI, projection, selection, new String[] { name }, null);
        Cursor internalCursor = null;
        // The second source is queried only when Storage supplies a URI; otherwise the null cursor
        // is skipped by MergeCursor.
        if (storage.getUri(Genres.class) != null) {
            internalCursor = androidCtx.getContentResolver().query(storage.getUri(Genres.class), projection, selection, new String[] { name }, null);
        }

        MergeCursor cursor = new MergeCursor(new Cursor[] { externalCursor, internalCursor });
        try {
            // No row in either source yields -1.
            if (cursor.getCount() <= 0) {
                return -1L;
            }
            // External rows come first, so when both sources hold a match the external id is
            // returned.
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex(Genres._ID));
        } finally {
            // Closing the MergeCursor also closes both underlying cursors.
            closeCursor(cursor);
        }
    }

    /**
     * Same two-source LIKE lookup as getGenreIdByName, but against playlists; returns -1 when
     * neither source matches.
     */
    public final long getPlaylistIdByName(String name, Context androidCtx) {
        String[] projection = new String[] { Playlists._ID, Playlists.NAME };
        String selection = Playlists.NAME + " LIKE ?";
        Cursor externalCursor = androidCtx.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI, projection, selection, new String[] { name }, null);
        Cursor internalCursor = null;
        if (storage.getUri(Playlists.class) != null) {
            internalCursor = androidCtx.getContentResolver().query(storage.getUri(Playlists.class), projection, selection, new String[] { name }, null);
        }
        MergeCursor cursor = new MergeCursor(new Cursor[] { externalCursor, internalCursor });
        try {
            if (cursor.getCount() <= 0) {
                return -1L;
            }
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex(Playlists._ID));
        } finally {
            closeCursor(cursor);
        }
    }

    /** Returns the ids of genres whose names are invalid values. */
    public final Long[] getValidGenreIds(Context androidCtx) {
        // Scans every genre row from both sources and collects the ids whose names isInvalidValue
        // accepts; the capacity is only a sizing hint.
        List<Long> ids = new ArrayList(invalidValues.length);
        String[] projection = new String[] { Genres._ID, Genres.NAME };
        Cursor externalCursor = androidCtx.getContentResolver().query(Genres.EXTERNAL_CONTENT_URI, projection, null, null, null);
        Cursor internalCursor = null;
        if (storage.getUri(Genres.class) != null) {
            internalCursor = androidCtx.getContentResolver().query(storage.getUri(Genres.class), projection, null, null, null);
        }
        MergeCursor cursor = new MergeCursor(new Cursor[] { externalCursor, internalCursor });
        try {

            // An empty merge starts after the last row, so the loop body never runs and an empty
            // array is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(Genres.NAME));
                long id = cursor.getLong(cursor.getColumnIndex(Genres._ID));

                if (isInvalidValue(name)) {
                    ids.add(Long.valueOf(id));
                }
            }
            return ids.toArray(new Long[ids.size()]);
        } finally {
            closeCursor(cursor);
        }
    }

    public static Uri getAlbumsUriForArtist(long artistId) {
        // Example: artistId 7 gives the external artists URI followed by "/7/albums".
        return Uri.parse(Artists.EXTERNAL_CONTENT_URI + "/" + artistId + "/albums");
    }

    /**
     * Scans every artist row and keeps the first one whose name equals the argument exactly, case
     * included. Returns null when the query gives no cursor or nothing matches.
     */
    public final Uri getAlbumsUriByArtistName(Context androidCtx, String artist) {
        Cursor cursor = androidCtx.getContentResolver().query(Artists.EXTERNAL_CONTENT_URI, new String[] {
                Artists.ARTIST,
                Artists._ID
        }, null, null, null);
        String artistId = null;
        if (cursor != null) {
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    if (artist.equals(cursor.getString(cursor.getColumnIndex(Artists.ARTIST)))) {
                        artistId = cursor.getString(cursor.getColumnIndex(Artists._ID));
                        break;
                    }
                }
            } finally {
                closeCursor(cursor);
            }
        }
        if (artistId != null) {
            return Uri.parse(Artists.EXTERNAL_CONTENT_URI + "/" + artistId + "/albums");
        }
        return null;
    }

    /**
     * Same scan as getAlbumsUriByArtistName, but against the Storage artists URI; returns null
     * when Storage supplies no URI.
     */
    public final Uri getStorageAlbumsUriByArtistName(Context androidCtx, String artist) {
        Uri storageUri = storage.getUri(Artists.class);
        if (storageUri != null) {
            Cursor cursor = androidCtx.getContentResolver().query(storageUri, new String[] { Artists.ARTIST, Artists._ID }, null, null, null);

            String artistId = null;
            if (null != cursor) {
                try {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        if (artist.equals(cursor.getString(cursor.getColumnIndex(Artists.ARTIST)))) {
                            artistId = cursor.getString(cursor.getColumnIndex(Artists._ID));
                            break;
                        }
                    }
                } finally {
                    closeCursor(cursor);
                }
            }

            if (artistId != null) {
                return Uri.parse(storageUri + "/" + artistId + "/albums");
            }
        }
        return null;
    }

    /**
     * Builds the albums URI without checking that the artist exists in that source.
     */
    public final Uri getStorageAlbumsUriForArtist(long artistId) {
        Uri storageUri = storage.getUri(Artists.class);
        if (storageUri != null) {
            return Uri.parse(storageUri + "/" + artistId + "/albums");
        }
        return null;
    }

    public static Uri getGenreMembersUri(String genreId) {
        return Uri.parse(Genres.EXTERNAL_CONTENT_URI + "/" + genreId + "/members");
    }

    /**
     * Matches genre names ignoring case, unlike getStorageGenreMembersUriByName, which compares
     * them exactly.
     */
    public final Uri getGenreMembersUriByName(Context androidCtx, String genre) {
        Cursor cursor = androidCtx.getContentResolver().query(Genres.EXTERNAL_CONTENT_URI, new String[] {
                Genres._ID,
                Genres.NAME
        }, null, null, null);

        String genreId = null;
        if (cursor != null) {
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    if (genre.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(Genres.NAME)))) {
                        genreId = cursor.getString(cursor.getColumnIndex(Genres._ID));
                        break;
                    }
                }
            } finally {
                closeCursor(cursor);
            }
        }
        if (genreId != null) {
            return Uri.parse(Genres.EXTERNAL_CONTENT_URI + "/" + genreId + "/members");
        }
        return null;
    }

    public final Uri getStorageGenreMembersUriByName(Context androidCtx, String genre) {
        Uri storageUri = storage.getUri(Genres.class);
        if (storageUri != null) {
            Cursor cursor = androidCtx.getContentResolver().query(storageUri,
                    new String[] {
                            Genres._ID,
                            Genres.NAME
                    }, null, null, null);

            String genreId = null;
            if (cursor != null) {
                try {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        // Case-sensitive comparison, so "rock" does not find "Rock" in this
                        // source.
                        if (genre.equals(cursor.getString(cursor.getColumnIndex(Genres.NAME)))) {
                            genreId = cursor.getString(cursor.getColumnIndex(Genres._ID));
                            break;
                        }
                    }
                } finally {
                    closeCursor(cursor);
                }
            }
            if (genreId != null) {
                return Uri.parse(storageUri + "/" + genreId + "/members");
            }
        }
        return null;
    }

    public final Uri getStorageGenreMembersUri(String genreId) {
        Uri storageUri = storage.getUri(Genres.class);
        if (storageUri != null) {
            return Uri.parse(storageUri + "/" + genreId + "/members");
        }
        return null;
    }

    /**
     * Builds the URI from the id without any query, so an id with no matching playlist still gets
     * a URI.
     */
    public static Uri getPlaylistMembersUri(String playlistId) {
        return Uri.parse(Playlists.EXTERNAL_CONTENT_URI + "/" + playlistId + "/members");
    }

    /**
     * Gives the same result as getStorageGenreMembersUri for the same id.
     */
    public final Uri getStorageGenreMembersUriForId(String id) {
        Uri storageUri = storage.getUri(Genres.class);
        if (storageUri != null) {
            return Uri.parse(storageUri + "/" + id + "/members");
        }
        return null;
    }

    /**
     * Writes "localPath" into the bundle from its "path" entry. DOCUMENT and SONG_GROUP items copy
     * the path as is. Content URIs are looked up in the DATA column, and file URIs take the parsed
     * path.
     */
    public final void resolveLocalPath(Context androidCtx, Bundle bundle) {

        String itemType = bundle.getString("item_type");
        if ((itemType == null) || (!itemType.equals("DOCUMENT") && !itemType.equals("SONG_GROUP"))) {
            Uri uri = Uri.parse(bundle.getString("path"));
            // Uses contains rather than startsWith, so the scheme is recognised anywhere in the
            // string; a path matching neither scheme leaves "localPath" unset.
            if (uri.toString().contains("content://")) {
                Cursor cursor = androidCtx.getContentResolver().query(uri, new String[] {
                        MediaStore.MediaColumns.DATA }, null, null, null);

                try {
                    // An empty query, or one that gives no cursor, also leaves "localPath" unset.
                    if ((cursor != null) && (cursor.getCount() > 0)) {
                        cursor.moveToFirst();
                        int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        String path = cursor.getString(dataColumn);
                        bundle.putString("localPath", path);
                    }
                } finally {
                    closeCursor(cursor);
                }

            } else if (uri.toString().contains("file://")) {
                bundle.putString("localPath", uri.getPath());
            }

        } else {
            bundle.putString("localPath", bundle.getString("path"));
        }

    }

    /**
     * Returns the resolved path instead of writing it to a bundle. Unlike resolveLocalPath, a
     * string with no recognised scheme is returned unchanged, and a content query with no row
     * returns null.
     */
    public final String resolveLocalPathForType(Context androidCtx, String path, String itemType) {
        String localPath = null;
        if ((itemType == null) || (!itemType.equals("DOCUMENT") && !itemType.equals("SONG_GROUP"))) {

            if (path.contains("content://")) {
                Uri uri = Uri.parse(path);
                Cursor cursor = androidCtx.getContentResolver().query(uri, new String[] {
                        MediaStore.MediaColumns.DATA }, null, null, null);

                try {
                    if ((cursor != null) && (cursor.getCount() > 0)) {
                        cursor.moveToFirst();
                        int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        localPath = cursor.getString(dataColumn);
                    }
                } finally {
                    closeCursor(cursor);
                }
            } else if (path.contains("file://")) {
                localPath = Uri.decode(path.substring("file://".length()));
            } else {
                localPath = path;
            }
        } else {
            localPath = path;
        }
        return localPath;
    }

    /** Formats the dimensions */
    public final String formatDimensions(int width, int height) {
        // Example: 1920 and 1080 give "1920 x 1080".
        return formatPair("" + width, "" + height);
    }

    /** Formats two strings as a pair */
    public static String formatPair(String first, String second) {
        StringBuilder sb = new StringBuilder(first).append(" x ").append(second);
        return sb.toString();
    }

    /**
     * Accepts null and already-closed cursors without error, so finally blocks can call it
     * whatever the query returned.
     */
    public static void closeCursor(Cursor cursor) {
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Elements may be null, but the array itself must not be.
     */
    public final void closeCursors(Cursor[] cursors) {
        for (Cursor c : cursors) {
            closeCursor(c);
        }
    }

    /**
     * Returns the album's ALBUM_ART value, or "" when no table URI is available or no album has
     * that id; the column value itself may be null.
     */
    public final String getAlbumArtPath(Context androidCtx, boolean externalStorage, String albumId) {
        Uri albumsUri;
        if (externalStorage) {
            albumsUri = Albums.EXTERNAL_CONTENT_URI;
        } else {
            // storage.getUri may return null here; then no album row can match.
            albumsUri = storage.getUri(Albums.class);
        }
        if (albumsUri == null) {
            return "";
        }
        // Selects by exact _ID equality, with albumId bound as a selection argument.
        Cursor c = androidCtx.getContentResolver().query(albumsUri,
                new String[] {
                        Albums._ID,
                        Albums.ALBUM_ART
                }, Albums._ID + " =?", new String[] { albumId }, null);
        try {
            if ((c != null) && (c.getCount() > 0)) {
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(Albums.ALBUM_ART);
                return c.getString(columnIndex);
            } else {
                return "";
            }
        } finally {
            closeCursor(c);
        }
    }
}

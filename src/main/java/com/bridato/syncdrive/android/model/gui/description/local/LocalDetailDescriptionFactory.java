/*
 * Builds detail descriptions of media files on the handset from Android media store rows.
 * getDetailDescription parses the query's path into a Uri and passes it to the movie, song or
 * picture builder according to the item type. For file uris, each builder calls
 * prepareUriAsContent, first against the external media store and then against the uri that
 * Storage supplies; other schemes are queried directly. The builders copy the row's columns into
 * their DTO, wrap the size and extension in a DescriptionItem, and close every cursor in finally
 * blocks. The movie and picture builders return null unless exactly one row matches, while the
 * song builder falls back to describing the plain file.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.MovieDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.PictureDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.SongDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *  This class is responsible for providing items description form handset storage in the common
 *  format (i.e. DetailDescriptionItem as a wrapper).
 *  <p/>
 *  The local detail descriptions are not stored in a database, but are into a Cursor, on which the details
 *  are retrieved.
 */
@Singleton
public class LocalDetailDescriptionFactory {

    private static final String LOG_TAG = "gui.description.local.LocalDetailDescriptionFactory";

    /**
     * Supplies the song-query check and the dimension and name formatting used by the builders.
     */
    private final LocalDescriptionHelper descriptionHelper;
    private final Log log;
    /**
     * Gives the per-media-class content uri that is tried when the external media store has no
     * matching row.
     */
    private final Storage storage;

    /**
     * JSR-330 injection; because the class is a singleton, every caller shares these dependencies.
     */
    @Inject
    public LocalDetailDescriptionFactory(final LocalDescriptionHelper descriptionHelper, final Log log,
            Storage storage) {
        this.descriptionHelper = descriptionHelper;
        this.log = log;
        this.storage = storage;
    }

    /**
     * Builds the detail description for the item described by the query, or null if the item type
     * is not supported.
     */
    public final DetailDescriptionItem getDetailDescription(final Context context,
            ItemQueryDto filter) {

        DetailDescriptionItem detailItem = null;
        // The query path must carry its scheme: file uris go through the media store path lookup,
        // and other schemes are queried as given.
        Uri streamUri = Uri.parse(filter.getPath().getPath());

        // The checks run in this order, so a movie query never reaches the song check; any other
        // type leaves detailItem null.
        if ("MOVIE".equals(filter.getTypeOfItem())) {
            detailItem = createMovieItem(streamUri, context);
        } else if (descriptionHelper.isSongQuery(filter)) {
            detailItem = createSongItem(streamUri, context);
        } else if ("PICTURE".equals(filter.getTypeOfItem())) {
            detailItem = createPictureItem(streamUri, context);
        }

        return detailItem;

    }

    /**
     * Queries the media store for the row whose data path matches the given file uri, retrying with the
     * stored path if it differs only in letter case. Returns null if nothing is found.
     */
    public final Cursor prepareUriAsContent(Uri streamUri, final Context context, final String dataType,
            final String[] projection, boolean useExternalUri) {
        log.debug(LOG_TAG,
                "prepareUriAsContent start, dataType: %s| useExt: %b", dataType,
                (useExternalUri + " streamUri.getScheme():" + streamUri.getScheme() + "|"));
        Cursor cursor = null;

        Uri uri = null;
        String[] where = null;
        // Only file uris can be mapped to a media store row; any other scheme falls through to the
        // final error log and returns null.
        if (streamUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {

            // dataType is matched ignoring case; a value other than audio, image or video leaves
            // uri null and ends the lookup early.
            if (dataType.equalsIgnoreCase("audio")) {
                if (useExternalUri) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = storage.getUri(Audio.Media.class);
                }

            } else if (dataType.equalsIgnoreCase("image")) {
                if (useExternalUri) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = storage.getUri(Images.Media.class);
                }

            } else if (dataType.equalsIgnoreCase("video")) {
                if (useExternalUri) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = storage.getUri(Video.Media.class);
                }
            }

            if (uri == null) {
                log.error(LOG_TAG, "return null cursor! because search type error: %s",
                        uri);
                return null;
            }

            where = new String[1];
            where[0] = streamUri.getPath();

            // Exact match on the stored file path: a path of /sdcard/a.jpg only matches a row
            // whose data column holds exactly that string.
            String selection = MediaStore.MediaColumns.DATA + "=?";

            cursor = context.getContentResolver()
                    .query(uri, projection, selection, where, null);
            // A non-empty cursor is returned open, so the caller owns it and must close it.
            if (cursor != null && cursor.getCount() > 0) {
                return cursor;
            }

            // Fallback step that scans every row of the collection for a path equal ignoring case.
            // For example, /sdcard/DCIM/Img.JPG matches a stored /sdcard/DCIM/img.jpg, and the
            // stored spelling then replaces the selection argument.
            try {

                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        String dataStr = cursor.getString(cursor
                                .getColumnIndex(MediaStore.MediaColumns.DATA));

                        if (where[0].equalsIgnoreCase(dataStr)) {
                            log.verbose(LOG_TAG, "where[0]=%s", where[0]);
                            log.verbose(LOG_TAG, "_data=%s", dataStr);
                            log
                                    .verbose(LOG_TAG, "filename case difference - autorepair done");
                            where[0] = dataStr;
                            // Only the first case-insensitive match is used.
                            break;
                        }

                        cursor.moveToNext();
                    }
                }

            } finally {
                // The full-scan cursor is closed here whether or not a match was found.
                LocalDescriptionHelper.closeCursor(cursor);
            }

            // retry quering with autorepaired where
            cursor = context.getContentResolver()
                    .query(uri, projection, selection, where, null);
            // If the scan found no match, where still holds the original path, so this query finds
            // nothing again and the method falls through to return null.
            if (cursor != null && cursor.getCount() > 0) {
                return cursor;
            }

        }
        log.error(LOG_TAG, "return null cursor! because file not found: %s",
                streamUri.getPath());
        return null;
    }

    /**
     * Creates a {@link PictureDetailDescriptionItem} having issued the correspondent query on the image media object.
     */
    private DetailDescriptionItem createPictureItem(Uri streamUri, final Context context) {
        final PictureDetailDescriptionItem item = new PictureDetailDescriptionItem();
        final String[] projection =
            {Images.Media.DATE_TAKEN, Images.Media.TITLE, Images.Media.DISPLAY_NAME,
                Images.Media.SIZE, Images.Media.DATA, Images.Media._ID};

        Cursor cursor = null;

        // File uris try the external media store first and the Storage uri second; content and
        // other uris are queried directly with the same projection.
        if (streamUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            cursor = prepareUriAsContent(streamUri, context, "image", projection, true);
            if (cursor == null) {
                cursor = prepareUriAsContent(streamUri, context, "image", projection, false);
            }
        } else {
            cursor = context.getContentResolver().query(streamUri, projection, null, null, null);
        }

        try {
            if (cursor == null) {
                return null;
            } else if (cursor.getCount() != 1) {
                return null;
            } else {
                cursor.moveToFirst();

                final int captureDateIndex = cursor.getColumnIndex(Images.Media.DATE_TAKEN);
                final int titleIndex = cursor.getColumnIndex(Images.Media.TITLE);

                final int sizeIndex = cursor.getColumnIndex(Images.Media.SIZE);
                final int dataIndex = cursor.getColumnIndex(Images.Media.DATA);
                final int idIndex = cursor.getColumnIndex(Images.Media._ID);
                final int nameIndex = cursor.getColumnIndex(Images.Media.DISPLAY_NAME);

                // DATE_TAKEN is read as milliseconds since the epoch and stored as the modified
                // date.
                final Date captureDate = new Date(cursor.getLong(captureDateIndex));
                item.setModifiedDate(captureDate);

                // When the row has no title, the display name is used as the uid.
                final String title = cursor.getString(titleIndex);
                if (title != null) {
                    item.setUid(title);
                } else {
                    item.setUid(cursor.getString(nameIndex));
                }

                // Bounds are read from the original stream uri, not from the media store row; if
                // the image can't be opened, the name stays unset.
                Options opt = readImageBounds(context, streamUri);
                if (opt != null) {
                    final String resolution = descriptionHelper.formatDimensions(opt.outWidth, opt.outHeight);
                    item.setName(resolution);
                }

                final DescriptionItem descriptionItem = new DescriptionItem();

                descriptionItem.setId(cursor.getLong(idIndex));

                // The content type pairs a fixed "?" with the row's byte size.
                descriptionItem.setContentType(new ContentType("?", cursor.getLong(sizeIndex)));

                // The extension comes from the stored data path, so /sdcard/a.photo.jpg yields
                // jpg.
                descriptionItem.setExtension(getFileExtension(cursor.getString(dataIndex)));

                item.setItem(descriptionItem);
                log.verbose(LOG_TAG, "image item creation complete");
            }
        } finally {
            // This also runs on the early null returns, so the cursor is closed on every exit.
            LocalDescriptionHelper.closeCursor(cursor);
        }
        return item;
    }

    /**
     * Creates a {@link SongDetailDescriptionItem} having issued the correspondent query on the audio media object.
     */
    private DetailDescriptionItem createSongItem(Uri streamUri, final Context context) {
        Cursor cursor = null;
        final SongDetailDescriptionItem item = new SongDetailDescriptionItem();
        final String[] projection =
            {Audio.Media.ARTIST, Audio.Media.TITLE, Audio.Media.ALBUM, Audio.Media.SIZE,
                Audio.Media.DURATION, Audio.Media.YEAR, Audio.Media._ID, Audio.Media.TRACK,
                Audio.Media.DATA};
        // Unlike the picture and movie builders, this one checks for a null scheme and sends such
        // uris to the direct query.
        if (streamUri.getScheme() != null && streamUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            cursor = prepareUriAsContent(streamUri, context, "audio", projection, true);
            if (cursor == null) {
                cursor = prepareUriAsContent(streamUri, context, "audio", projection, false);
            }
        } else {
            cursor = context.getContentResolver().query(streamUri, projection, null, null, null);
        }
        try {
            // Any result other than exactly one row, including a null cursor, yields a file-based
            // item instead of null, so this builder never returns null.
            if  (cursor == null || cursor.getCount() != 1) {
                // No single media store entry: describe the plain file
                File file = new File(streamUri.getPath());
                // Dashes fill the text fields and the file name goes into the composer slot; the
                // size comes from File.length, which is 0 for a missing file.
                item.setTitle("-");
                item.setGenre("-");
                item.setComposer(file.getName());
                item.setPublisher("-");
                item.setArtist("-");
                DescriptionItem descriptionItem = new DescriptionItem();
                descriptionItem.setContentType(new ContentType("?", file.length()));
                // This branch takes the extension from the file name through
                // Path.retrieveExtension instead of getFileExtension.
                descriptionItem.setExtension(Path.retrieveExtension(file.getName()));
                item.setItem(descriptionItem);
            } else {
                cursor.moveToFirst();
                int artistIndex = cursor.getColumnIndex(Audio.Media.ARTIST);
                int titleIndex = cursor.getColumnIndex(Audio.Media.TITLE);
                int sizeIndex = cursor.getColumnIndex(Audio.Media.SIZE);
                int albumIndex = cursor.getColumnIndex(Audio.Media.ALBUM);
                int durationIndex = cursor.getColumnIndex(Audio.Media.DURATION);
                int yearIndex = cursor.getColumnIndex(Audio.Media.YEAR);
                final int idIndex = cursor.getColumnIndex(Audio.Media._ID);
                final int trackIndex = cursor.getColumnIndex(Audio.Media.TRACK);
                final int dataIndex = cursor.getColumnIndex(Audio.Media.DATA);
                // Columns feed the DTO setters as paired here: album to title, artist to genre,
                // duration to album, and title to composer.
                item.setTitle(cursor.getString(albumIndex));
                item.setGenre(cursor.getString(artistIndex));
                item.setAlbum(cursor.getString(durationIndex));
                item.setComposer(cursor.getString(titleIndex));
                // A missing track number and a track of "0" both count as absent and set the
                // publisher to null.
                if (cursor.getString(trackIndex) != null && !cursor.getString(trackIndex).equals("0")) {
                    item.setPublisher(cursor.getString(trackIndex));
                } else {
                    item.setPublisher(null);
                }

                final DescriptionItem descriptionItem = new DescriptionItem();

                descriptionItem.setContentType(new ContentType("?", cursor.getLong(sizeIndex)));

                descriptionItem.setExtension(getFileExtension(cursor.getString(dataIndex)));

                item.setItem(descriptionItem);

                // Look up the genre that contains this track
                String trackId = cursor.getString(idIndex);
                // Genres are listed from the external content uri, with id in column 0 and name in
                // column 1; an empty list skips the loop because moveToFirst leaves the cursor
                // after last.
                final Cursor genreCursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        new String[] {
                            MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME
                        }, null, null, null);
                Cursor artistCursor = null;
                // Without a genre list the artist field stays unset, but the item is still
                // completed and returned.
                if (genreCursor == null) {
                    log.error(LOG_TAG, "genreCursor is null - returning");
                } else {
                    try {
                        genreCursor.moveToFirst();
                        while (!genreCursor.isAfterLast()) {
                            final String[] artistOfTrackProjection =
                                new String[] {MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID};

                            // Lists the members of the current genre, filtered to the row whose
                            // _ID equals this track's id.
                            artistCursor = context.getContentResolver().query(
                                    LocalDescriptionHelper.getGenreMembersUri(genreCursor.getString(0)),
                                    artistOfTrackProjection,
                                    MediaStore.Audio.Media._ID + " = ?",
                                    new String[] {trackId},
                                    null);
                            // The first genre containing the track wins: its normalized name is
                            // stored as the artist, and the loop stops with artistCursor still
                            // open.
                            if (artistCursor != null && artistCursor.getCount() == 1) {
                                String artist = genreCursor.getString(genreCursor
                                        .getColumnIndex(MediaStore.Audio.Genres.NAME));
                                item.setArtist(descriptionHelper.normalizeName(artist));
                                break;
                            } else {
                                // The member cursor of each non-matching genre is closed at once,
                                // so only the one left by the break is still open for the finally
                                // block.
                                LocalDescriptionHelper.closeCursor(artistCursor);
                            }
                            genreCursor.moveToNext();
                        }
                    } finally {
                        LocalDescriptionHelper.closeCursor(genreCursor);
                        // Closes the member cursor that the break left open, if there is one.
                        LocalDescriptionHelper.closeCursor(artistCursor);
                    }
                }
                log.verbose(LOG_TAG, "%s item creation complete", "audio");
            }
        } finally {
            LocalDescriptionHelper.closeCursor(cursor);
        }
        return item;
    }

    /**
     * Creates a {@link MovieDetailDescriptionItem} having issued the correspondent query on the video media object.
     */
    private DetailDescriptionItem createMovieItem(Uri streamUri, final Context context) {

        final MovieDetailDescriptionItem item = new MovieDetailDescriptionItem();
        final String[] projection =
            {Video.Media.DATE_TAKEN, Video.Media.TITLE, Video.Media.DISPLAY_NAME,
                Video.Media.SIZE, Video.Media.DURATION, Video.Media.RESOLUTION,
                Video.Media.DATA};

        Cursor cursor = null;

        // File uris try the external media store first and the Storage uri second; other uris are
        // queried directly.
        if (streamUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            cursor = prepareUriAsContent(streamUri, context, "video", projection, true);
            if (cursor == null) {
                cursor = prepareUriAsContent(streamUri, context, "video", projection, false);
            }
        } else {
            cursor = context.getContentResolver().query(streamUri, projection, null, null, null);
        }

        try {
            if  (cursor == null) {
                return null;
            }  else if (cursor.getCount() == 1) {

                cursor.moveToFirst();
                int capturedDateIndex = cursor.getColumnIndex(Video.Media.DATE_TAKEN);
                int titleIndex = cursor.getColumnIndex(Video.Media.TITLE);
                int sizeIndex = cursor.getColumnIndex(Video.Media.SIZE);
                int durationIndex = cursor.getColumnIndex(Video.Media.DURATION);
                int resolutionIndex = cursor.getColumnIndex(Video.Media.RESOLUTION);
                final int dataIndex = cursor.getColumnIndex(Video.Media.DATA);
                // This index points at the display name column, which supplies the uid when the
                // title is null.
                final int idIndex = cursor.getColumnIndex(Images.Media.DISPLAY_NAME);

                final Date captureDate = new Date(cursor.getLong(capturedDateIndex));
                // The capture date, read as epoch milliseconds, is stored through setExpiryDate.
                item.setExpiryDate(captureDate);

                final String title = cursor.getString(titleIndex);
                if (title != null) {
                    item.setUid(title);
                } else {
                    item.setUid(cursor.getString(idIndex));
                }

                // The raw duration text from the row goes into the title slot.
                item.setTitle(cursor.getString(durationIndex));

                // The resolution text is split and reformatted; a null or unsplittable value gives
                // a null description.
                String resolution = cursor.getString(resolutionIndex);
                resolution = formatVideoResoultion(resolution);

                item.setDescription(resolution);

                DescriptionItem descriptionItem = new DescriptionItem();

                descriptionItem.setContentType(new ContentType("?", cursor.getLong(sizeIndex)));

                descriptionItem.setExtension(getFileExtension(cursor.getString(dataIndex)));

                item.setItem(descriptionItem);
                log.verbose(LOG_TAG, "%s item creation complete", "video");
            } else {
                return null;
            }

        } finally {
            LocalDescriptionHelper.closeCursor(cursor);
        }
        return item;
    }

    /**
     * Splits the text on a lowercase x and passes both halves to formatPair, so 1920x1080 gives
     * the pair 1920 and 1080. Input of 1920, 1920X1080 or 1x2x3 does not yield exactly two parts
     * and returns null, as does null input.
     */
    private String formatVideoResoultion(final String resolution) {
        if (resolution == null) {
            return null;
        }
        final String[] dime = resolution.split("x");
        if (dime.length != 2) {
            return null;
        }
        return LocalDescriptionHelper.formatPair(dime[0], dime[1]);
    }

    /**
     * Reads only the bounds of the image into an {@link Options}; returns null if the
     * image cannot be opened.
     */
    public static Options readImageBounds(Context context, Uri uri) {
        ParcelFileDescriptor pfdSource = null;
        // The descriptor is opened read-only through the content resolver, which accepts both file
        // and content uris.
        try {
            pfdSource =
                context.getContentResolver().openFileDescriptor(uri, "r");

            Options options = new Options();
            // With inJustDecodeBounds set, the decode fills outWidth and outHeight without
            // allocating the bitmap's pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(pfdSource.getFileDescriptor(),
                    null,
                    options);
            return options;
        } catch (IOException io) {
            return null;
        } finally {
            // The descriptor is closed on both the success and failure paths, and any error while
            // closing is ignored so the result is unchanged.
            if (pfdSource != null) {
                try {
                    pfdSource.close();
                } catch (IOException e) {

                }
            }
        }
    }
    /**
     * Returns the text after the last dot: clip.mp4 has its dot at index 4 of 8 characters and
     * gives mp4. A name with no dot, such as clip, or one ending in a dot, such as clip., gives
     * null.
     */
    private static String getFileExtension(final String fileName) {
        String ext;
        final int dot = fileName.lastIndexOf(".");
        if (dot == -1 || dot == fileName.length() - 1) {
            ext = null;
        } else {
            ext = fileName.substring(dot + 1);
        }
        return ext;
    }

}

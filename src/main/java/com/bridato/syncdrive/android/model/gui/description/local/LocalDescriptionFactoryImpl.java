/*
 * Builds Android MediaStore queries for pictures, videos, songs, albums, artists, genres,
 * playlists and month timelines, and turns their rows into description items and thumbnails. Each
 * query runs against two sources: the platform's external media tables and a second set of URIs
 * that Storage supplies. getListCursor and getLatestItems first fill a QueryHelper through one
 * configure method, chosen by the query's item type and density. They then combine the one or two
 * resulting cursors by a join, a sorted wrapper, a MergeCursor or a LatestItemsContainer. The row
 * converters read columns by name, so they work with whichever projection the matching configure
 * method chose. For each row they decide from its file path which source its content URI is built
 * on.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import static com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem.TimelineType;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto.QueryDensity;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader.ItemPendingState;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader.MediaType;
import com.bridato.syncdrive.android.model.util.FilePathHashtableHandler;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.util.SortedCursorWrapper;
import com.bridato.syncdrive.android.model.util.SortedCursorWrapper.SortingColumnType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as a single shared instance. Every collaborator is assigned once in the constructor and
 * never reassigned, so the only cross-call state is whatever those collaborators hold.
 */
@Singleton
public class LocalDescriptionFactoryImpl implements LocalDescriptionFactory {
    /**
     * Used as the log tag and also passed as the caller name to every Storage file and state
     * lookup in this class.
     */
    private static final String LOG_TAG = "LocalDescriptionFactoryImpl";

    /**
     * Injected context used by the configure methods, createPictureItem's thumbnail path and
     * loadThumbnail. Methods that take their own Context parameter shadow it. So getListCursor
     * queries through its argument, while configureAlbumsQuery and configureSongsFullQuery resolve
     * URIs through this field.
     */
    private final Context context;
    /**
     * Holds the file paths already recorded as pending. isPendingItem and resolvePendingState
     * query it through containsItem, passing an item that carries only a local file path.
     */
    private final FilePathHashtableHandler filePathHandler;
    private final LocalDescriptionHelper descriptionHelper;
    private final PictureHelper pictureHelper;
    private final Log log;
    /**
     * Supplies the second media source. getUri returns a content URI per MediaStore table class,
     * or null when that source has none; null sends row URIs to the external table.
     * getExternalStorageFile gives the root path that decides which source a row's file belongs
     * to.
     */
    private final Storage storage;
    private final TypeRecognized typeRecognized;
    private final LocalThumbnailsFactory thumbnailsFactory;
    /**
     * Provides the thumbnail kind, width and height that loadThumbnail and loadBitmap scale and
     * crop to.
     */
    private final ApiConfigManager apiConfigManager;

    @Inject
    public LocalDescriptionFactoryImpl(Context context, FilePathHashtableHandler filePathHandler,
            LocalDescriptionHelper descriptionHelper, PictureHelper pictureHelper,
            Log log, Storage storage, TypeRecognized typeRecognized,
            LocalThumbnailsFactory thumbnailsFactory, ApiConfigManager apiConfigManager) {
        this.context = context;
        this.filePathHandler = filePathHandler;
        this.descriptionHelper = descriptionHelper;
        this.pictureHelper = pictureHelper;
        this.log = log;
        this.storage = storage;
        this.typeRecognized = typeRecognized;
        this.thumbnailsFactory = thumbnailsFactory;
        this.apiConfigManager = apiConfigManager;
    }

    /**
     * Returns one cursor over both media sources for the query, or null when no source URI was
     * configured. A RuntimeException from the resolver or the wrappers is rethrown as
     * ModelException with key err_generic. Because the method is synchronized, two callers never
     * share a half-filled QueryHelper.
     */
    @Override
    public final synchronized Cursor
            getListCursor(Context context, ListQueryDto queryDto)
                    throws ModelException {
        // Holds the direction word parsed out of the sort order. It is only set when both sources
        // return rows; any value other than "desc" sorts ascending.
        String sortType = null;
        QueryHelper queryResult = new QueryHelper();
        // The item type picks the media table and the density picks the projection. A density
        // outside SLIM, FULL and ID leaves the QueryHelper empty, and the method then returns
        // null.
        if ("MOVIE".equals(queryDto.getTypeOfItem())
                || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(queryDto.getTypeOfItem())) {
            if (queryDto.getQueryDensity() == QueryDensity.SLIM_QUERY) {
                configureVideosSlimQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.FULL_QUERY) {
                configureVideosFullQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.ID_QUERY) {
                configureVideoIdQuery(queryResult);
            }
        } else if (descriptionHelper.isSongQuery(queryDto)) {
            if (queryDto.getQueryDensity() == QueryDensity.SLIM_QUERY) {
                configureSongsSlimQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.FULL_QUERY) {
                configureSongsFullQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.ID_QUERY) {
                configureSongIdQuery(queryResult);
            }
        } else if ("PICTURE".equals(queryDto.getTypeOfItem())
                || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(queryDto.getTypeOfItem())
                || "PICTURE_ITEM".equals(queryDto.getTypeOfItem())
                || "PICTURE_ITEM_FROM_PLAYLIST".equals(queryDto.getTypeOfItem())) {
            if (queryDto.getQueryDensity() == QueryDensity.SLIM_QUERY) {
                configureImagesSlimQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.FULL_QUERY) {
                configureImagesFullQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.ID_QUERY) {
                configureImageIdQuery(queryResult);
            }
        } else if ("MONTH_TIMELINE_IMAGES".equals(queryDto.getTypeOfItem())) {
            configureImageMonthQuery(queryDto, queryResult);
        } else if ("MONTH_TIMELINE_VIDEOS".equals(queryDto.getTypeOfItem())) {
            configureVideoMonthQuery(queryDto, queryResult);
        } else if ("ALBUMS".equals(queryDto.getTypeOfItem())
                || "ALBUM_WITH_SPECIFIC_ARTIST".equals(queryDto.getTypeOfItem())) {
            configureAlbumsQuery(queryDto, queryResult);
        } else if ("PLAYLISTS".equals(queryDto.getTypeOfItem())) {
            configurePlaylistsQuery(queryDto, queryResult);
        } else if ("ARTISTS".equals(queryDto.getTypeOfItem())) {
            configureArtistsQuery(queryDto, queryResult);
        } else if ("GENRES".equals(queryDto.getTypeOfItem())) {
            configureGenresQuery(queryDto, queryResult);
        } else {
            // Item types not listed above, including the song types that isSongQuery rejects, end
            // here before any query runs.
            throw new ModelException("wrong type of file in "
                    + getClass().getCanonicalName());
        }
        Cursor mergedCursor;
        // Both URIs are null either when nothing was configured or when the album-by-artist
        // helpers returned null for both sources.
        if ((queryResult.phoneUri == null) && (queryResult.externalUri == null)) {
            mergedCursor = null;
        } else {
            try {
                ContentResolver resolver = context.getContentResolver();
                // With only one source there is nothing to merge, so its cursor is returned as is,
                // in the provider's own sort order.
                if (queryResult.phoneUri == null) {
                    mergedCursor = resolver.query(queryResult.externalUri, queryResult.projection,
                            queryResult.selection, queryResult.selectionArgs, queryResult.sortOrder);
                } else if (queryResult.externalUri == null) {
                    mergedCursor = resolver.query(queryResult.phoneUri, queryResult.projection,
                            queryResult.selection, queryResult.selectionArgs, queryResult.sortOrder);
                } else if (queryResult.joinColumn != null) {
                    mergedCursor = joinCursors(resolver, queryResult);
                } else {
                    // cursorA is the Storage source and cursorB the external table. Both use the
                    // same projection, selection and order, so their columns line up for merging.
                    Cursor cursorA = resolver.query(queryResult.phoneUri, queryResult.projection,
                            queryResult.selection, queryResult.selectionArgs, queryResult.sortOrder);
                    Cursor cursorB = resolver.query(queryResult.externalUri, queryResult.projection,
                            queryResult.selection, queryResult.selectionArgs, queryResult.sortOrder);
                    log.debug(LOG_TAG, "cursorA: %s, phoneUri: %s, cursorB: %s, externalUri: %s",
                            cursorA, queryResult.phoneUri, cursorB, queryResult.externalUri);
                    if ((cursorA != null) && (cursorB != null)) {
                        // Only when both sources have rows must they be interleaved by the sort
                        // key. Otherwise plain concatenation already keeps the order of the one
                        // non-empty cursor.
                        if ((cursorA.getCount() != 0) && (cursorB.getCount() != 0)) {
                            String sortField = queryResult.sortOrder;
                            // Traced for the sort order "upper(title) asc": the column is "title",
                            // its type STRING, and the text after ')' gives sortType "asc", so
                            // descSort is false. For "_id desc" there is no ')', so the text after
                            // the first space gives "desc".
                            String sortColumn = extractSortField(sortField);
                            SortingColumnType sType =
                                    extractSortColumnType(extractSortField(sortField));
                            if ((sortField != null) && (sortField.trim().length() > 0)) {
                                int positionEnd = sortField.indexOf(')');
                                if (positionEnd != -1) {
                                    sortType = sortField.substring(positionEnd + 1).trim();
                                } else {
                                    int spacePos = sortField.indexOf(' ');
                                    if (spacePos != -1) {
                                        sortType = sortField.substring(spacePos + 1).trim();
                                    }
                                }
                            }
                            log.debug(LOG_TAG, "sortType: %s", sortType);
                            boolean descSort = "desc".equalsIgnoreCase(sortType);
                            SortedCursorWrapper wrapper =
                                    new SortedCursorWrapper(log, cursorA, cursorB, sortColumn, sType,
                                            descSort);
                            mergedCursor = wrapper;
                        } else {
                            log.debug(LOG_TAG, "mergedCursor, cursorA.count: %d, cursorB.count: %d",
                                    cursorA.getCount(), cursorB.getCount());
                            Cursor[] arrayOfCursors = new Cursor[2];
                            arrayOfCursors[0] = cursorA;
                            arrayOfCursors[1] = cursorB;
                            mergedCursor = new MergeCursor(arrayOfCursors);
                        }
                    } else {
                        // At least one query returned null; both slots still go to the
                        // MergeCursor, phone source first.
                        Cursor[] arrayOfCursors = new Cursor[2];
                        arrayOfCursors[0] = cursorA;
                        arrayOfCursors[1] = cursorB;
                        MergeCursor mergeCursor = new MergeCursor(arrayOfCursors);
                        mergedCursor = mergeCursor;
                    }
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                throw new ModelException("err_generic", ex.getMessage());
            }
        }
        return mergedCursor;
    }

    /**
     * This runs a full outer join of the external and phone results on joinColumn. CursorJoiner
     * requires both inputs to be sorted ascending on the join column with case-exact comparison,
     * so both queries are ordered by the join column alone. When one of the cursors is null, the
     * other is returned unjoined and
     * unclosed. When both are null, the result is null.
     */
    private static Cursor joinCursors(ContentResolver resolver, QueryHelper queryResult) {
        // cursor1 is the external table and cursor2 the Storage URI. The requested order is only
        // the join column ascending, so any user-chosen sort order is not applied to joined
        // results.
        Cursor cursor1 = resolver.query(queryResult.externalUri, queryResult.projection,
                queryResult.selection, queryResult.selectionArgs, queryResult.joinColumn + " asc");
        Cursor cursor2 = resolver.query(queryResult.phoneUri, queryResult.projection,
                queryResult.selection, queryResult.selectionArgs, queryResult.joinColumn + " asc");
        if (cursor1 != null) {
            if (cursor2 != null) {
                CursorJoiner joiner =
                        new CursorJoiner(cursor1, new String[] {
                                queryResult.joinColumn
                        }, cursor2, new String[] {
                                queryResult.joinColumn
                        });
                // Column names come from cursor1 while values are filled in projection order. The
                // two line up only when cursor1 returns its columns in projection order.
                MatrixCursor result = new MatrixCursor(cursor1.getColumnNames());
                // One array is reused for every row and overwritten column by column. Each value
                // is read with getString, so numeric columns such as _ID become text in the
                // result.
                String[] values = new String[queryResult.projection.length];
                // Example: external names A and B, and Storage names B and C, give rows A (LEFT),
                // B (BOTH) and C (RIGHT). A name present in both sources appears once.
                for (CursorJoiner.Result res : joiner) {
                    switch (res) {
                        case BOTH:
                            // handle case where a row in cursor1 matches a row in cursor2
                            for (int i = 0; i < values.length; i++) {
                                // On a match the external row's values are the ones kept, and the
                                // Storage row's other columns are dropped.
                                values[i] = cursor1.getString(cursor1.getColumnIndex(queryResult.projection[i]));
                            }
                            break;

                        case LEFT:
                            // handle case where a row in cursor1 is unique
                            for (int i = 0; i < values.length; i++) {
                                values[i] = cursor1.getString(cursor1.getColumnIndex(queryResult.projection[i]));
                            }
                            break;

                        case RIGHT:
                            // handle case where a row in cursor2 is unique
                            for (int i = 0; i < values.length; i++) {
                                values[i] = cursor2.getString(cursor2.getColumnIndex(queryResult.projection[i]));
                            }
                            break;
                        default:
                            break;
                    }
                    result.addRow(values);
                }
                // Both inputs are closed once the joined MatrixCursor holds its own rows; the
                // result is the only cursor the caller must close.
                cursor1.close();
                cursor2.close();
                return result;
            } else {
                return cursor1;
            }
        } else {
            return cursor2;
        }
    }

    /**
     * Appends the direction to the sort column chosen by a configure method. The direction is the
     * part of the DTO's sort type before the first comma. Example: column "title" with sort type
     * "asc,x" becomes "upper(title) asc"; with the _id sort field it becomes "_id asc".
     */
    private static void applySortOrder(ListQueryDto queryDto, QueryHelper queryResult) {
        String acendingVal = queryDto.getSorting().getSortType().split(",")[0];
        // An empty column from selectSortColumn stays empty, so the provider applies its default
        // order and getListCursor finds no sort column.
        if (queryResult.sortOrder != null && !queryResult.sortOrder.equals("")) {
            // The decision reads the DTO's sort field, not the column. IDs are numeric and are
            // sorted raw, because upper() would turn them into text.
            if (MediaStore.MediaColumns._ID.equals(queryDto.getSorting().getField())) {
                queryResult.sortOrder = queryResult.sortOrder + " " + acendingVal;
            } else {
                // Wrapping in upper() makes the sort ignore case. extractSortField later strips
                // the wrapper back off.
                queryResult.sortOrder = "upper(" + queryResult.sortOrder + ") " + acendingVal;
            }
        }
    }

    /**
     * Recovers the bare column name from a sort order built by applySortOrder. "upper(title) asc"
     * gives "title" and "_id desc" gives "_id". A value with neither parentheses nor a space, such
     * as an ID query's plain column, gives null.
     */
    private String extractSortField(final String sortField) {
        String result = null;
        if (sortField != null && sortField.trim().length() > 0) {
            int positionBegin = sortField.indexOf('(');
            if (positionBegin != -1) {
                int positionEnd = sortField.indexOf(')');
                if (positionEnd > positionBegin) {
                    result = sortField.substring(positionBegin + 1, positionEnd).trim();
                }
            } else {
                int spacePos = sortField.indexOf(' ');
                if (spacePos != -1) {
                    result = sortField.substring(0, spacePos);
                }
            }
        }
        log.debug(LOG_TAG, "sortField: %s", result);
        return result;
    }

    /**
     * Tells SortedCursorWrapper how to compare the merge key. The listed date columns compare as
     * longs; every other name, including null, compares as a string.
     */
    private SortingColumnType extractSortColumnType(final String sortColumn) {
        SortingColumnType result = SortingColumnType.FIELD_TYPE_STRING;

        if ("album".equalsIgnoreCase(sortColumn) || "artist".equalsIgnoreCase(sortColumn)
                || "name".equalsIgnoreCase(sortColumn) || "name".equalsIgnoreCase(sortColumn)
                || "title".equalsIgnoreCase(sortColumn)) {

            result = SortingColumnType.FIELD_TYPE_STRING;

        } else if ("date_modified".equalsIgnoreCase(sortColumn)
                || "date_added".equalsIgnoreCase(sortColumn)
                || "datetaken".equalsIgnoreCase(sortColumn)
                || "datetaken".equalsIgnoreCase(sortColumn)) {

            result = SortingColumnType.FIELD_TYPE_LONG;
        }

        return result;
    }

    /**
     * Artists from both sources are joined on the artist name, so an artist present on both
     * appears once.
     */
    private void configureArtistsQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Audio.Artists.class);
        queryResult.projection = new String[] {
                MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                MediaStore.Audio.Artists._ID
        };
        queryResult.selectionArgs = null;
        queryResult.selection = null;
        queryResult.sortOrder = MediaStore.Audio.Artists.ARTIST;
        queryResult.joinColumn = MediaStore.Audio.Artists.ARTIST;
        applySortOrder(queryDto, queryResult);
    }

    /**
     * Genres are joined on the genre name, so a genre known to both sources yields one row.
     */
    private void configureGenresQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Audio.Genres.class);
        queryResult.projection = new String[] {
                MediaStore.Audio.Genres._ID, MediaStore.Audio.GenresColumns.NAME
        };
        queryResult.selectionArgs = null;
        queryResult.selection = null;
        queryResult.sortOrder = MediaStore.Audio.Genres.NAME;
        queryResult.joinColumn = MediaStore.Audio.GenresColumns.NAME;
        applySortOrder(queryDto, queryResult);
    }

    /**
     * Playlists set no joinColumn, so matching names on the two sources remain separate rows.
     */
    private void configurePlaylistsQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Audio.Playlists.class);
        queryResult.projection = new String[] {
                MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATE_ADDED,
                MediaStore.Audio.Playlists._ID
        };
        queryResult.selectionArgs = null;
        queryResult.selection = null;
        queryResult.sortOrder = MediaStore.Audio.Playlists.NAME;
        applySortOrder(queryDto, queryResult);
    }

    /**
     * Albums are not joined. The external and Storage rows are merged and ordered by album name.
     */
    private void configureAlbumsQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.projection = new String[] {
                MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Audio.Albums._ID
        };
        // For one artist, the helper builds the album URIs from the artist name. Either may be
        // null, which removes that source from the query.
        if ("ALBUM_WITH_SPECIFIC_ARTIST".equals(queryDto.getTypeOfItem())) {
            queryResult.externalUri =
                    descriptionHelper.getAlbumsUriByArtistName(context, queryDto.getArtistName());
            queryResult.phoneUri =
                    descriptionHelper.getStorageAlbumsUriByArtistName(context,
                            queryDto.getArtistName());

        } else {
            queryResult.externalUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            queryResult.phoneUri = storage.getUri(MediaStore.Audio.Albums.class);
        }
        queryResult.selection = null;
        queryResult.selectionArgs = null;
        queryResult.sortOrder = MediaStore.Audio.AudioColumns.ALBUM;
        applySortOrder(queryDto, queryResult);
    }

    /**
     * Full picture rows carry everything createPictureItem reads. The search or month filter and
     * the user's sort order are added afterwards.
     */
    private void configureImagesFullQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Images.Media.class);
        queryResult.projection = new String[] {
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.DATE_TAKEN
        };
        // A search matches against the file path column here. A month collection is matched
        // against the date taken, converted from milliseconds.
        applyDateFilter(queryDto, queryResult, MediaStore.Images.ImageColumns.DATA,
                "substr(" + MediaStore.Images.ImageColumns.DATE_TAKEN + ", 0, " + "11)");
        // The sort field is mapped to a column first, so applySortOrder has a column to decorate.
        queryResult.sortOrder = selectSortColumn(
                queryDto,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns._ID);
        applySortOrder(queryDto, queryResult);
    }

    /**
     * Slim picture rows carry only size, path and title, which is all the slim branch of
     * createDescriptionItemFromCursor reads.
     */
    private void configureImagesSlimQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Images.Media.class);
        queryResult.projection = new String[] {
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.TITLE
        };
        applyDateFilter(queryDto, queryResult, MediaStore.Images.ImageColumns.DATA,
                "substr(" + MediaStore.Images.ImageColumns.DATE_TAKEN + ", 0, " + "11)");
        queryResult.sortOrder = selectSortColumn(
                queryDto,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns._ID);
        applySortOrder(queryDto, queryResult);
    }

    /**
     * ID rows feed the pending-state checks. They set no selection and always sort newest ID
     * first, whatever the DTO's sorting.
     */
    private void configureImageIdQuery(QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Images.Media.class);
        queryResult.projection =
                new String[] {
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.SIZE,
                        MediaStore.Images.ImageColumns.DATE_ADDED
                };
        queryResult.sortOrder = MediaStore.Images.ImageColumns._ID;
        queryResult.sortOrder += " desc";
    }

    /**
     * Produces one row per month of date taken, with the month label and the number of videos in
     * that month.
     */
    private void configureVideoMonthQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Video.Media.class);
        // substr(..., 0, 11) keeps the leading ten digits of the millisecond timestamp, that is
        // whole seconds, which 'unixepoch' expects. strftime then labels the month, for example
        // "03, YYYY".
        queryResult.projection = new String[] {
                MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATE_ADDED,
                MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATE_TAKEN,
                "strftime(\"%m, %Y\", substr(" + MediaStore.Video.VideoColumns.DATE_TAKEN
                        + ", 0, " + "11), " + "'unixepoch', 'localtime') as 'month-year'",
                "COUNT(" + MediaStore.Video.VideoColumns.DATE_TAKEN + ") as summaryCount",
        };
        // The selection opens with "1=1)" and stops before the closing parenthesis of the strftime
        // call. The GROUP BY clause only forms valid SQL once a closing parenthesis is appended
        // after this text, so the balance of parentheses must be kept when editing it.
        queryResult.selection = "1=1)"
                + " GROUP BY strftime(\"%m, %Y\", substr("
                + MediaStore.Video.VideoColumns.DATE_TAKEN + ", 0, 11), "
                + "'unixepoch', 'localtime'";
        // Ordering by date taken lets the month rows come out chronologically, in the DTO's
        // direction.
        queryResult.sortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN;
        applySortOrder(queryDto, queryResult);
    }

    /**
     * Same month grouping as the video version, applied to the images table.
     * createTimeLineItemFromCursor reads its month-year and summaryCount aliases.
     */
    private void configureImageMonthQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Images.Media.class);
        queryResult.projection = new String[] {
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                "strftime(\"%m, %Y\", substr(" + MediaStore.Images.ImageColumns.DATE_TAKEN
                        + ", 0, " + "11), "
                        + "'unixepoch', 'localtime') as 'month-year'",
                "COUNT(" + MediaStore.Images.ImageColumns.DATE_TAKEN + ") as summaryCount",
        };
        queryResult.selection = "1=1) GROUP BY strftime(\"%m, %Y\", substr("
                + MediaStore.Images.ImageColumns.DATE_TAKEN + ", 0, "
                + "11), 'unixepoch', 'localtime'";
        queryResult.sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN;
        applySortOrder(queryDto, queryResult);
    }

    /**
     * The song source depends on the item type. A genre uses member URIs looked up by genre name,
     * a playlist uses the members of the collection, and anything else uses the whole audio table.
     */
    private void configureSongsFullQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        if ("SONG_WITH_SPECIFIC_GENRE".equals(queryDto.getTypeOfItem())) {
            queryResult.externalUri =
                    descriptionHelper.getGenreMembersUriByName(context, queryDto.getGenreName());
            queryResult.phoneUri =
                    descriptionHelper.getStorageGenreMembersUriByName(context,
                            queryDto.getGenreName());

        } else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(queryDto.getTypeOfItem())) {
            queryResult.externalUri =
                    LocalDescriptionHelper.getPlaylistMembersUri(queryDto.getCollectionName());
            // The Storage playlist members URI is built by appending "/<collection>/members" to
            // the Storage playlists URI, or is left null when Storage has no playlists table.
            queryResult.phoneUri = storage.getUri(MediaStore.Audio.Playlists.class) == null ? null
                    : Uri.parse(storage.getUri(MediaStore.Audio.Playlists.class) + "/" + queryDto.getCollectionName() + "/members");

        } else {
            queryResult.externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            queryResult.phoneUri = storage.getUri(MediaStore.Audio.Media.class);
        }
        queryResult.projection = new String[] {
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.SIZE,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.DATE_ADDED,
                MediaStore.Audio.AudioColumns.DATA
        };
        // Adds a title, album or artist filter when the DTO calls for one. Genre and playlist
        // types rely on their member URI instead.
        applySelectionFilter(queryDto, queryResult);
        String sorting = queryDto.getSorting().getField();
        // "versionCreated" sorts by date added and "_id" by ID; any other field sorts by title.
        if ("versionCreated".equals(sorting)) {
            queryResult.sortOrder = MediaStore.Audio.AudioColumns.DATE_ADDED;
        } else if ("_id".equals(sorting)) {
            queryResult.sortOrder = MediaStore.Audio.AudioColumns._ID;
        } else {
            queryResult.sortOrder = MediaStore.Audio.AudioColumns.TITLE;
        }
        applySortOrder(queryDto, queryResult);
    }

    /**
     * Slim songs always read the whole audio table, even for album or artist types. Narrowing
     * comes only from applySelectionFilter.
     */
    private void configureSongsSlimQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Audio.Media.class);
        queryResult.projection = new String[] {
                MediaStore.Audio.AudioColumns.SIZE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.TITLE
        };
        applySelectionFilter(queryDto, queryResult);
        String sorting = queryDto.getSorting().getField();
        if ("versionCreated".equals(sorting)) {
            queryResult.sortOrder = MediaStore.Audio.AudioColumns.DATE_ADDED;
        } else if ("_id".equals(sorting)) {
            queryResult.sortOrder = MediaStore.Audio.AudioColumns._ID;
        } else {
            queryResult.sortOrder = MediaStore.Audio.AudioColumns.TITLE;
        }
        applySortOrder(queryDto, queryResult);
    }

    /**
     * Same as the image ID query but on audio: ID, size and date added, newest ID first.
     */
    private void configureSongIdQuery(QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Audio.Media.class);
        queryResult.projection =
                new String[] {
                        MediaStore.Audio.AudioColumns._ID,
                        MediaStore.Audio.AudioColumns.SIZE,
                        MediaStore.Audio.AudioColumns.DATE_ADDED
                };
        queryResult.sortOrder = MediaStore.Audio.AudioColumns._ID;
        queryResult.sortOrder += " desc";
    }

    /**
     * A search DTO with a query name matches it as a substring using %name%. A plain DTO matches
     * its collection name against album or artist. Other combinations leave selection and
     * selectionArgs untouched, which are null in a fresh QueryHelper.
     */
    private static void applySelectionFilter(ListQueryDto queryDto, QueryHelper queryResult) {
        if (queryDto instanceof SearchQueryDto
                && ((SearchQueryDto) queryDto).getQueryName() != null) {
            // A plain song search looks only in titles. The album and artist variants also match
            // the group column, with the same pattern bound twice.
            if ("SONG".equals(queryDto.getTypeOfItem())) {
                queryResult.selection = MediaStore.Audio.AudioColumns.TITLE + " LIKE ? ";
                queryResult.selectionArgs =
                        new String[] {
                                "%" + ((SearchQueryDto) queryDto).getQueryName() + "%"
                        };
            } else if ("SONG_WITH_SPECIFIC_ALBUM".equals(queryDto.getTypeOfItem())) {
                queryResult.selection = MediaStore.Audio.AudioColumns.TITLE + " LIKE ? OR "
                        + MediaStore.Audio.AudioColumns.ALBUM + " LIKE ? ";
                queryResult.selectionArgs =
                        new String[] {
                                "%" + ((SearchQueryDto) queryDto).getQueryName() + "%",
                                "%" + ((SearchQueryDto) queryDto).getQueryName() + "%"
                        };
            } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(queryDto.getTypeOfItem())) {
                queryResult.selection = MediaStore.Audio.AudioColumns.TITLE + " LIKE ? OR "
                        + MediaStore.Audio.AudioColumns.ARTIST + " LIKE ? ";
                queryResult.selectionArgs =
                        new String[] {
                                "%" + ((SearchQueryDto) queryDto).getQueryName() + "%",
                                "%" + ((SearchQueryDto) queryDto).getQueryName() + "%"
                        };
            }
        } else {
            // Browsing binds the collection name without % wildcards, so LIKE matches the whole
            // value. Under SQLite's default LIKE, ASCII case is ignored.
            String queryName = queryDto.getCollectionName();
            if ((queryName != null) && (!"".equals(queryName))) {
                if ("SONG_WITH_SPECIFIC_ALBUM".equals(queryDto.getTypeOfItem())) {
                    queryResult.selectionArgs = new String[] {
                            queryName
                    };
                    queryResult.selection = MediaStore.Audio.AudioColumns.ALBUM + " LIKE ?";
                } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(queryDto.getTypeOfItem())) {
                    queryResult.selection = MediaStore.Audio.AudioColumns.ARTIST + " LIKE ?";
                    queryResult.selectionArgs = new String[] {
                            queryName
                    };
                }
            }
        }
    }

    /**
     * Videos filter searches on the title column and match month collections on the date taken.
     */
    private void configureVideosFullQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Video.Media.class);
        queryResult.projection = new String[] {
                MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATE_ADDED,
                MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATE_TAKEN
        };
        applyDateFilter(queryDto, queryResult, MediaStore.Video.VideoColumns.TITLE,
                "substr(" + MediaStore.Video.VideoColumns.DATE_TAKEN + ", " + "0, 11)");
        queryResult.sortOrder = selectSortColumn(
                queryDto,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns._ID);
        applySortOrder(queryDto, queryResult);
    }

    /**
     * Slim video rows carry size, path and title only; the filter and sort are the same as the
     * full query's.
     */
    private void configureVideosSlimQuery(ListQueryDto queryDto, QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Video.Media.class);
        queryResult.projection = new String[] {
                MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.TITLE
        };
        applyDateFilter(queryDto, queryResult, MediaStore.Video.VideoColumns.TITLE,
                "substr(" + MediaStore.Video.VideoColumns.DATE_TAKEN + ", " + "0, 11)");
        queryResult.sortOrder = selectSortColumn(
                queryDto,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns._ID);
        applySortOrder(queryDto, queryResult);
    }

    private void configureVideoIdQuery(QueryHelper queryResult) {
        queryResult.externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        queryResult.phoneUri = storage.getUri(MediaStore.Video.Media.class);
        queryResult.projection =
                new String[] {
                        MediaStore.Video.VideoColumns._ID,
                        MediaStore.Video.VideoColumns.SIZE,
                        MediaStore.Video.VideoColumns.DATE_ADDED
                };
        queryResult.sortOrder = MediaStore.Video.VideoColumns._ID;
        queryResult.sortOrder += " desc";
    }

    /**
     * Maps the DTO's sort field to one of the three given columns. The four date-like field names
     * all map to date taken. An unknown field gives "", which means no sort column and the
     * provider's default order.
     */
    private static String selectSortColumn(ListQueryDto queryDto, String columnTitle,
            String columnDateTaken, String columnId) {
        String sortField;
        if ("name".equals(queryDto.getSorting().getField())) {
            sortField = columnTitle;
        } else if ("versionCreated".equals(queryDto.getSorting().getField())
                || "captureDate".equals(queryDto.getSorting().getField())
                || "date_added".equals(queryDto.getSorting().getField())
                || "date_modified".equals(queryDto.getSorting().getField())) {
            sortField = columnDateTaken;
        } else if ("_id".equals(queryDto.getSorting().getField())) {
            sortField = columnId;
        } else {
            sortField = "";
        }
        return sortField;
    }

    /**
     * A search DTO always gets a substring filter on titleField. Otherwise a non-empty collection
     * name in the "Mar, YYYY" form produced by formatMonthYear is turned back into a month filter.
     */
    private static void applyDateFilter(ListQueryDto queryDto, QueryHelper queryResult,
            String titleField, String dateTakenField) {
        if (queryDto instanceof SearchQueryDto) {
            queryResult.selection = titleField + " LIKE ? ";
            queryResult.selectionArgs =
                    new String[] {
                            "%" + ((SearchQueryDto) queryDto).getQueryName() + "%"
                    };
        } else if ((queryDto.getCollectionName() != null)
                && (queryDto.getCollectionName().length() > 0)) {
            String date = queryDto.getCollectionName();
            String concatenatedField = "";
            if (!TextUtils.isEmpty(date)) {
                // The month abbreviation must be exact and untrimmed before the comma. A name with
                // no comma makes dateInformations[1] throw ArrayIndexOutOfBoundsException.
                String[] dateInformations = date.split(",");
                String year = dateInformations[1].trim();
                if (dateInformations[0].equals("Jan")) {
                    concatenatedField = "01, " + year;
                } else if (dateInformations[0].equals("Feb")) {
                    concatenatedField = "02, " + year;
                } else if (dateInformations[0].equals("Mar")) {
                    concatenatedField = "03, " + year;
                } else if (dateInformations[0].equals("Apr")) {
                    concatenatedField = "04, " + year;
                } else if (dateInformations[0].equals("May")) {
                    concatenatedField = "05, " + year;
                } else if (dateInformations[0].equals("Jun")) {
                    concatenatedField = "06, " + year;
                } else if (dateInformations[0].equals("Jul")) {
                    concatenatedField = "07, " + year;
                } else if (dateInformations[0].equals("Aug")) {
                    concatenatedField = "08, " + year;
                } else if (dateInformations[0].equals("Sep")) {
                    concatenatedField = "09, " + year;
                } else if (dateInformations[0].equals("Oct")) {
                    concatenatedField = "10, " + year;
                } else if (dateInformations[0].equals("Nov")) {
                    concatenatedField = "11, " + year;
                } else if (dateInformations[0].equals("Dec")) {
                    concatenatedField = "12, " + year;
                }
            }
            // the month value is bound as an argument instead of being written into the SQL
            queryResult.selection =
                    "strftime(\"%m, %Y\",datetime( "
                            + dateTakenField + ", 'unixepoch', 'localtime')) " + "= ?";
            queryResult.selectionArgs = new String[] {
                    concatenatedField
            };
        }
    }

    /**
     * Converts the current cursor row into an item by item type and density, reading only the
     * columns present. Any exception is logged and yields null, as does an unmatched type or
     * density. A non-numeric size makes Long.parseLong throw NumberFormatException, which the
     * IllegalArgumentException handler catches.
     */
    @Override
    public final DescriptionItem createDescriptionItemFromCursor(Cursor cursor,
            ListQueryDto queryDto, Context context, boolean landscape) {
        // Stays -1 when the row has no ID column, and is then stored in ID items as is.
        long id = -1;
        try {
            int sizeField, dataField, title, nameField, idField, durationField, artistField, albumGenreField;
            // MONTH_TIMELINE_VIDEOS rows are converted like plain movies here; createTimeLineItem
            // reads their month columns instead.
            if (("MOVIE".equals(queryDto.getTypeOfItem()))
                    || ("MONTH_TIMELINE_VIDEOS".equals(queryDto.getTypeOfItem()))
                    || ("MOVIES_WITH_SPECIFIC_TIMELINE".equals(queryDto.getTypeOfItem()))) {
                if (queryDto.getQueryDensity() == QueryDensity.SLIM_QUERY) {
                    MovieDescriptionItem item = new MovieDescriptionItem();
                    sizeField = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
                    dataField = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                    String path = getStringOrNull(cursor, dataField);
                    item.setLocalFilePath(path);
                    item.setFileName(Path.retrieveFileNameFromPath(path));
                    String sizeValue = getStringOrNull(cursor, sizeField);
                    if (null != sizeValue) {
                        // The content type carries only the byte size. A row without a size column
                        // or value records -1.
                        item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
                    } else {
                        item.setContentType(new ContentType("?", -1));
                    }
                    return item;
                }
                // Full movie rows also get a title, a content URI, a file date and, when landscape
                // is true, a thumbnail.
                if (queryDto.getQueryDensity() == QueryDensity.FULL_QUERY) {
                    MovieDescriptionItem item = new MovieDescriptionItem();
                    idField = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                    sizeField = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
                    title = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE);
                    dataField = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                    nameField = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
                    if (idField >= 0) {
                        id = cursor.getLong(idField);
                    }
                    // When a row has no title, the display name is used instead.
                    String titleStr = getStringOrNull(cursor, title);
                    if (null != titleStr) {
                        item.setTitle(titleStr);
                    } else {
                        item.setTitle(getStringOrNull(cursor, nameField));
                    }
                    String path = getStringOrNull(cursor, dataField);
                    item.setLocalFilePath(path);
                    if (idField >= 0) {
                        Uri uriID = null;
                        // A path under the external storage root, or a missing Storage video
                        // table, selects the external URI; any other row, including a null path,
                        // uses the Storage table. Example: ID 42 under the external root gives the
                        // external video URI ending in /42.
                        if (path != null
                                && (path.contains(storage.getExternalStorageFile(
                                        LOG_TAG, READ_ONLY_ACCESS)
                                        .getAbsolutePath())
                                || (storage.getUri(MediaStore.Video.Media.class) == null))) {
                            uriID = ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                        } else {
                            uriID = ContentUris.withAppendedId(storage.getUri(
                                    MediaStore.Video.Media.class), id);
                        }
                        item.setIdPathFile(uriID.toString());
                    }
                    item.setFileName(Path.retrieveFileNameFromPath(path));
                    // The creation date is the file's last-modified time on disk. It is left unset
                    // when the path is empty or the file is gone.
                    if (!TextUtils.isEmpty(path)) {
                        File tempFile = new File(path);
                        if (tempFile.exists()) {
                            item.setCreationDate(new Date(tempFile.lastModified()));
                        }
                    }
                    String sizeValue = getStringOrNull(cursor, sizeField);
                    if (null != sizeValue) {
                        item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
                    } else {
                        item.setContentType(new ContentType("?", -1));
                    }
                    // The video thumbnail is made only for landscape layouts, because each call
                    // decodes a frame through loadBitmap.
                    if (landscape) {
                        Bitmap thumb = loadBitmap(path);
                        if (thumb != null) {
                            item.setThumbNailBitmap(thumb);
                        }
                    }
                    return item;
                } else if (queryDto.getQueryDensity() == QueryDensity.ID_QUERY) {
                    MovieDescriptionItem item = new MovieDescriptionItem();
                    idField = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                    if (idField >= 0) {
                        id = cursor.getLong(idField);
                    } else {
                        log.warning(LOG_TAG, "no movie id column!");
                    }
                    item.setId(id);
                    sizeField = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
                    String sizeValue = getStringOrNull(cursor, sizeField);
                    if (null != sizeValue) {
                        item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
                    } else {
                        item.setContentType(new ContentType("?", -1));
                    }
                    return item;
                }
            }
            if (descriptionHelper.isSongQuery(queryDto)) {
                if (queryDto.getQueryDensity() == QueryDensity.SLIM_QUERY) {
                    SongDescriptionItem item = new SongDescriptionItem();
                    sizeField = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
                    dataField = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                    String path = getStringOrNull(cursor, dataField);
                    item.setLocalFilePath(path);
                    item.setFileName(Path.retrieveFileNameFromPath(path));
                    String sizeValue = getStringOrNull(cursor, sizeField);
                    if (null != sizeValue) {
                        item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
                        // Unlike pictures and videos, song items also store the raw size outside
                        // the content type.
                        item.setSize(Long.parseLong(sizeValue));
                    } else {
                        item.setContentType(new ContentType("?", -1));
                    }
                    return item;
                }
                if (queryDto.getQueryDensity() == QueryDensity.FULL_QUERY) {
                    SongDescriptionItem item = new SongDescriptionItem();
                    artistField = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                    title = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                    durationField = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
                    sizeField = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
                    dataField = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                    albumGenreField = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                    item.setTitle(getStringOrNull(cursor, title));
                    item.setAuthor(getStringOrNull(cursor, artistField));
                    item.setLenghtTime(getStringOrNull(cursor, durationField));
                    String path = getStringOrNull(cursor, dataField);
                    item.setLocalFilePath(path);
                    item.setFileName(Path.retrieveFileNameFromPath(path));
                    item.setExtension(Path.retrieveExtension(item.getFileName()));
                    if (!TextUtils.isEmpty(path)) {
                        File tempFile = new File(path);
                        if (tempFile.exists()) {
                            item.setCreationDate(new Date(tempFile.lastModified()));
                        }
                    }
                    // localAvailable tells the album art lookup which source the song came from;
                    // it follows the same path rule as the content URI.
                    Uri dataUri = null;
                    boolean localAvailable = false;
                    if ((!TextUtils.isEmpty(path))
                            && ((path.contains(storage
                                    .getExternalStorageFile(LOG_TAG, READ_ONLY_ACCESS)
                                    .getAbsolutePath()))
                                    || (storage.getUri(MediaStore.Audio.Media.class) == null))) {
                        dataUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        localAvailable = true;
                    } else {
                        dataUri = storage.getUri(MediaStore.Audio.Media.class);
                    }
                    idField = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                    if (idField >= 0) {
                        // The ID is appended to whichever table dataUri names, so the song URI and
                        // the album art source always agree.
                        item.setIdPathFile(ContentUris.withAppendedId(dataUri,
                                cursor.getInt(idField)).toString());
                    }
                    // The album ID is passed as text to the helper, which returns the art path for
                    // that source.
                    if (albumGenreField >= 0) {
                        String albumId = cursor.getString(albumGenreField);
                        String picturePath =
                                descriptionHelper.getAlbumArtPath(context, localAvailable, albumId);
                        item.setAlbumArtPath(picturePath);
                    }
                    String sizeValue = getStringOrNull(cursor, sizeField);
                    if (null != sizeValue) {
                        item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
                        item.setSize(Long.parseLong(sizeValue));
                    } else {
                        item.setContentType(new ContentType("?", -1));
                    }
                    return item;
                } else if (queryDto.getQueryDensity() == QueryDensity.ID_QUERY) {
                    SongDescriptionItem item = new SongDescriptionItem();
                    sizeField = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
                    idField = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                    if (idField >= 0) {
                        id = cursor.getLong(idField);
                    } else {
                        log.warning(LOG_TAG, "no song id column!");
                    }
                    item.setId(id);
                    String sizeValue = getStringOrNull(cursor, sizeField);
                    if (null != sizeValue) {
                        item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
                        item.setSize(Long.parseLong(sizeValue));
                    } else {
                        item.setContentType(new ContentType("?", -1));
                    }
                    return item;
                }
            }
            // PICTURES_WITH_SPECIFIC_TIMELINE and PICTURE_ITEM_FROM_PLAYLIST are not in this list.
            // The first is handled in the else branch; the second reaches no branch and yields
            // null.
            if (("PICTURE".equals(queryDto.getTypeOfItem()))
                    || ("MONTH_TIMELINE_IMAGES".equals(queryDto.getTypeOfItem()))
                    || ("PICTURE_ITEM".equals(queryDto.getTypeOfItem()))) {
                if (queryDto.getQueryDensity() == QueryDensity.SLIM_QUERY) {
                    PictureDescriptionItem item = new PictureDescriptionItem();
                    sizeField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                    dataField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    String path = getStringOrNull(cursor, dataField);
                    item.setLocalFilePath(path);
                    item.setFileName(Path.retrieveFileNameFromPath(path));
                    String sizeValue = getStringOrNull(cursor, sizeField);
                    if (null != sizeValue) {
                        item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
                    } else {
                        item.setContentType(new ContentType("?", -1));
                    }
                    return item;
                }
                // The picture number and content number are both the row's position in the cursor,
                // so they index the combined result that the caller is iterating.
                if (queryDto.getQueryDensity() == QueryDensity.FULL_QUERY) {
                    PictureDescriptionItem item =
                            (PictureDescriptionItem) createPictureItem(cursor, landscape);
                    item.setSortInfo(queryDto.getSorting());
                    item.setPictureNumber(cursor.getPosition());
                    item.setContentNumber(cursor.getPosition());
                    return item;
                }
                if (queryDto.getQueryDensity() == QueryDensity.ID_QUERY) {
                    PictureDescriptionItem item = new PictureDescriptionItem();
                    sizeField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                    idField = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    if (idField >= 0) {
                        id = cursor.getLong(idField);
                    } else {
                        log.warning(LOG_TAG, "no image id column!");
                    }
                    item.setId(id);
                    String sizeValue = getStringOrNull(cursor, sizeField);
                    if (null != sizeValue) {
                        item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
                    } else {
                        item.setContentType(new ContentType("?", -1));
                    }
                    return item;
                }
            } else {
                // Timeline pictures always take the full conversion, whatever the density, and set
                // only the content number.
                if ("PICTURES_WITH_SPECIFIC_TIMELINE".equals(queryDto.getTypeOfItem())) {
                    DescriptionItem pictureItem = createPictureItem(cursor, landscape);
                    pictureItem.setSortInfo(queryDto.getSorting());
                    pictureItem.setContentNumber(cursor.getPosition());
                    return pictureItem;
                } else if (("ALBUMS".equals(queryDto.getTypeOfItem()))
                        || ("ALBUM_WITH_SPECIFIC_ARTIST".equals(queryDto.getTypeOfItem()))) {
                    // artistField holds the ALBUM column here, and durationField the
                    // NUMBER_OF_SONGS column.
                    artistField = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                    durationField = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                    idField = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                    SongGroupsDescriptionItem item =
                            new SongGroupsDescriptionItem("ALBUMS");
                    if (idField >= 0) {
                        // The album URI is always built on the external albums table, even for
                        // rows that came from Storage.
                        item.setIdPathFile(ContentUris.withAppendedId(
                                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cursor.getLong(idField))
                                .toString());
                        item.setGroupUID(cursor.getString(idField));
                    }
                    albumGenreField = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                    if (albumGenreField >= 0) {
                        item.setAlbumArtPath(cursor.getString(albumGenreField));
                    }
                    // The column's presence only gates the count. The number itself comes from
                    // countSongsInAlbum, which queries both sources by album name.
                    if (durationField >= 0) {
                        int number =
                                countSongsInAlbum(cursor.getString(artistField), context);
                        item.setNumberOfElements(number);
                    }
                    if (artistField >= 0) {
                        item.setCollectionName(cursor.getString(artistField));
                    }
                    return item;
                }
            }
            if ("PLAYLISTS".equals(queryDto.getTypeOfItem())) {
                return createPlaylistItem(cursor, context);
            }
            // The member count adds both sources by genre ID; a genre named "Other" adds extra
            // counts in countGenreMembers.
            if ("GENRES".equals(queryDto.getTypeOfItem())) {
                SongGroupsDescriptionItem item =
                        new SongGroupsDescriptionItem("GENRES");
                idField = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
                nameField = cursor.getColumnIndex(MediaStore.Audio.GenresColumns.NAME);
                item.setCollectionName(getStringOrNull(cursor, nameField));
                if (idField >= 0) {
                    item.setNumberOfElements(countGenreMembers(context, getStringOrNull(cursor,
                            nameField), cursor.getLong(idField)));
                    item.setGroupUID(getStringOrNull(cursor, idField));
                }
                return item;
            }
            // The number of elements for an artist is its count of distinct albums, not of songs.
            if ("ARTISTS".equals(queryDto.getTypeOfItem())) {
                SongGroupsDescriptionItem item =
                        new SongGroupsDescriptionItem("ARTISTS");
                idField = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
                artistField = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                if (idField >= 0) {
                    item.setIdPathFile(ContentUris.withAppendedId(
                            MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, cursor.getLong(idField))
                            .toString());
                    item.setNumberOfElements(countAlbumsForArtist(cursor.getLong(idField),
                            context));
                    item.setGroupUID("" + cursor.getLong(idField));
                }
                if (artistField >= 0) {
                    item.setCollectionName(cursor.getString(artistField));
                }
                return item;
            }
        } catch (SecurityException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (IllegalArgumentException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (ClassNotFoundException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (NoSuchMethodException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (NoSuchFieldException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (IllegalAccessException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (Exception e) {
            log.errorWithThrowable(LOG_TAG, "unknow exception: %s", e);
        }

        return null;
    }

    /**
     * Counts songs in a genre by querying the external members URI and, when the helper provides
     * one, the Storage members URI, then adding the row counts. Example: 5 external members plus 2
     * Storage members give 7.
     */
    private int countGenreMembers(final Context context, final String collectionName,
            final long collectionId) {
        int songsNumberDm = 0;
        int songsNumberSd = 0;
        Cursor cursorDm = null;
        Cursor cursorSd = null;
        try {
            // When collectionId is -2, both per-genre queries are skipped and only the "Other"
            // step below can add to the count.
            if (collectionId != -2L) {
                cursorDm =
                        context.getContentResolver().query(
                                descriptionHelper.getGenreMembersUri(collectionId + ""), null, null, null,
                                null);
                if (cursorDm != null) {
                    songsNumberDm += cursorDm.getCount();
                }
                if (descriptionHelper.getStorageGenreMembersUri(collectionId + "") != null) {
                    // cursorDm is closed as soon as its count is taken, before the Storage query
                    // opens.
                    descriptionHelper.closeCursor(cursorDm);
                    cursorSd =
                            context.getContentResolver().query(
                                    descriptionHelper.getStorageGenreMembersUri(collectionId + ""), null,
                                    null, null, null);
                    if (cursorSd != null) {
                        songsNumberSd += cursorSd.getCount();
                    }
                }
            }
        } finally {
            descriptionHelper.closeCursor(cursorDm);
            descriptionHelper.closeCursor(cursorSd);
        }
        // The "Other" name also adds the members of every genre ID that getValidGenreIds returns,
        // counted from the external source only.
        if ("Other".equals(collectionName)) {
            Cursor cursor = null;
            try {
                for (Long id : descriptionHelper.getValidGenreIds(context)) {
                    cursor =
                            context.getContentResolver().query(
                                    descriptionHelper.getGenreMembersUri(id + ""), null, null, null,
                                    null);
                    songsNumberDm += cursor.getCount();
                }
            } finally {
                descriptionHelper.closeCursor(cursor);
            }
        }
        return songsNumberDm + songsNumberSd;
    }

    /**
     * Builds the single "Other" genre item. Its ID comes from getOtherGenreId and its count from
     * countGenreMembers, which for this name includes the extra genres.
     */
    @Override
    public final DescriptionItem
            createDescriptionItem(Context context) {
        SongGroupsDescriptionItem item =
                new SongGroupsDescriptionItem("GENRES");
        long collectionId = descriptionHelper.getOtherGenreId(context);
        String collectionName = "Other";
        item.setCollectionName(collectionName);
        item.setNumberOfElements(countGenreMembers(context, collectionName, collectionId));
        item.setGroupUID(collectionId + "");
        return item;
    }

    /**
     * Counts distinct album names for one artist. Rows from the external and Storage album URIs
     * are merged and deduplicated by name. Example: external albums X, X, Y plus Storage album Y
     * give 2. A null album name counts as one entry.
     */
    private int countAlbumsForArtist(final long artistioId, final Context context) {
        Cursor albumCursor = null;
        String[] cursorCols =
                new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.AudioColumns.ALBUM
                };
        HashSet<String> albums = new HashSet<String>();
        albumCursor =
                context.getContentResolver().query(
                        descriptionHelper.getAlbumsUriForArtist(artistioId), cursorCols, null, null,
                        null);
        Cursor albumOnExternal = null;
        // The Storage query is skipped when the helper gives no URI; that array slot then stays
        // null.
        if (descriptionHelper.getStorageAlbumsUriForArtist(artistioId) != null) {
            albumOnExternal =
                    context.getContentResolver().query(
                            descriptionHelper.getStorageAlbumsUriForArtist(artistioId),
                            cursorCols, null, null, null);
        }
        MergeCursor mergedCursor =
                new MergeCursor(new Cursor[] {
                        albumCursor, albumOnExternal
                });

        try {
            // The merged cursor is walked from its first row, and every album value goes into the
            // set, so duplicates across the two sources collapse.
            if (mergedCursor.getCount() > 0) {
                mergedCursor.moveToFirst();
                int alldex = mergedCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
                while (!mergedCursor.isAfterLast()) {
                    albums.add(getStringOrNull(mergedCursor, alldex));
                    mergedCursor.moveToNext();
                }
            }
        } finally {
            descriptionHelper.closeCursor(mergedCursor);
        }
        return albums.size();
    }

    /**
     * Counts songs whose album column equals albumName exactly, adding the external audio table
     * and the Storage audio table when it exists.
     */
    private int countSongsInAlbum(final String albumName, final Context context) {
        Cursor c = null;
        String[] cString = new String[] {
                MediaStore.Audio.AudioColumns.ALBUM
        };
        String[] eString = new String[] {
                albumName
        };
        String eSelection = MediaStore.Audio.Media.ALBUM + " =?";
        c =
                context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cString,
                        eSelection, eString,
                        null);
        Cursor sdSongsInAlbum = null;
        if (storage.getUri(MediaStore.Audio.Media.class) != null) {
            sdSongsInAlbum =
                    context.getContentResolver().query(storage.getUri(MediaStore.Audio.Media.class),
                            cString, eSelection, eString, null);
        }
        MergeCursor mergedCursor = new MergeCursor(new Cursor[] {
                c, sdSongsInAlbum
        });
        try {
            // The count is read before the merged cursor, and with it both inputs, is closed in
            // finally.
            return mergedCursor.getCount();
        } finally {
            descriptionHelper.closeCursor(mergedCursor);
        }
    }

    /**
     * Builds a playlist item whose element count is the number of rows in its external members
     * URI. The members cursor is always closed in finally, even when it was never opened.
     */
    private DescriptionItem createPlaylistItem(Cursor cursor, Context context) {
        int dateField, nameField, idField;
        SongGroupsDescriptionItem item = new SongGroupsDescriptionItem("PLAYLISTS");
        Cursor c = null;
        dateField = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);
        nameField = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
        idField = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
        Uri playlistUri = null;
        if (idField >= 0) {
            // The members URI is built from the playlist ID. It is also stored as the item's ID
            // path, but only when the members query returned a cursor.
            playlistUri =
                    LocalDescriptionHelper.getPlaylistMembersUri(cursor.getString(idField));
            c =
                    context.getContentResolver().query(playlistUri, new String[] {
                            MediaStore.Audio.AudioColumns.ARTIST
                    }, null, null,
                            null);
            item.setGroupUID(cursor.getString(idField));
        }
        try {
            if ((playlistUri != null) && (c != null)) {
                item.setNumberOfElements(c.getCount());
                item.setIdPathFile(playlistUri.toString());
            }
            if (dateField >= 0) {
                // The stored date-added value is passed straight to Date as milliseconds.
                item.setCreationDate(new Date(cursor.getLong(dateField)));
            }
            if (nameField >= 0) {
                item.setCollectionName(cursor.getString(nameField));
            }
        } finally {
            descriptionHelper.closeCursor(c);
        }
        return item;
    }

    /**
     * Same dispatch and querying as getListCursor. The cursors are handed back unmerged, each
     * paired with the URI it came from, inside a LatestItemsContainer. The result is null when no
     * URI was configured or both queries returned null.
     */
    @Override
    public final synchronized LatestItemsContainer getLatestItems(Context context, ListQueryDto queryDto) throws ModelException {
        QueryHelper queryResult = new QueryHelper();
        if (("MOVIE".equals(queryDto.getTypeOfItem())) || ("MOVIES_WITH_SPECIFIC_TIMELINE".equals(queryDto.getTypeOfItem()))) {
            if (queryDto.getQueryDensity() == QueryDensity.SLIM_QUERY) {
                configureVideosSlimQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.FULL_QUERY) {
                configureVideosFullQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.ID_QUERY) {
                configureVideoIdQuery(queryResult);
            }
        } else if (descriptionHelper.isSongQuery(queryDto)) {
            if (queryDto.getQueryDensity() == QueryDensity.SLIM_QUERY) {
                configureSongsSlimQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.FULL_QUERY) {
                configureSongsFullQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.ID_QUERY) {
                configureSongIdQuery(queryResult);
            }
        } else if ("PICTURE".equals(queryDto.getTypeOfItem()) || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(queryDto.getTypeOfItem()) || "PICTURE_ITEM".equals(queryDto.getTypeOfItem())
                || "PICTURE_ITEM_FROM_PLAYLIST".equals(queryDto.getTypeOfItem())) {
            if (queryDto.getQueryDensity() == QueryDensity.SLIM_QUERY) {
                configureImagesSlimQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.FULL_QUERY) {
                configureImagesFullQuery(queryDto, queryResult);
            } else if (queryDto.getQueryDensity() == QueryDensity.ID_QUERY) {
                configureImageIdQuery(queryResult);
            }
        } else if ("MONTH_TIMELINE_IMAGES".equals(queryDto.getTypeOfItem())) {
            configureImageMonthQuery(queryDto, queryResult);
        } else if ("MONTH_TIMELINE_VIDEOS".equals(queryDto.getTypeOfItem())) {
            configureVideoMonthQuery(queryDto, queryResult);
        } else if ("ALBUMS".equals(queryDto.getTypeOfItem()) || "ALBUM_WITH_SPECIFIC_ARTIST".equals(queryDto.getTypeOfItem())) {
            configureAlbumsQuery(queryDto, queryResult);
        } else if ("PLAYLISTS".equals(queryDto.getTypeOfItem())) {
            configurePlaylistsQuery(queryDto, queryResult);
        } else if ("ARTISTS".equals(queryDto.getTypeOfItem())) {
            configureArtistsQuery(queryDto, queryResult);
        } else if ("GENRES".equals(queryDto.getTypeOfItem())) {
            configureGenresQuery(queryDto, queryResult);
        } else {
            throw new ModelException("wrong type of file in " + getClass().getCanonicalName());
        }
        // With no configured URI the method skips querying and returns null at the end.
        if ((queryResult.phoneUri != null) || (queryResult.externalUri != null)) {
            try {
                ContentResolver resolver = context.getContentResolver();
                if (queryResult.phoneUri == null) {
                    // only external storage
                    Cursor cursor = resolver.query(queryResult.externalUri, queryResult.projection, queryResult.selection, queryResult.selectionArgs, queryResult.sortOrder);
                    return new LatestItemsContainer(log, new Cursor[]{cursor}, new Uri[]{queryResult.externalUri});
                } else if (queryResult.externalUri == null) {
                    // only phone storage
                    Cursor cursor = resolver.query(queryResult.phoneUri, queryResult.projection, queryResult.selection, queryResult.selectionArgs, queryResult.sortOrder);
                    return new LatestItemsContainer(log, new Cursor[]{cursor}, new Uri[]{queryResult.phoneUri});
                } else if (queryResult.joinColumn != null) {
                    // The joined cursor is wrapped alone, paired with a Uri parsed from the join
                    // column name.
                    return new LatestItemsContainer(log, new Cursor[] {
                            joinCursors(resolver, queryResult)
                    }, new Uri[] {
                            Uri.parse(queryResult.joinColumn)
                    });
                } else {
                    Cursor cursorA = resolver.query(queryResult.phoneUri, queryResult.projection, queryResult.selection, queryResult.selectionArgs, queryResult.sortOrder);
                    Cursor cursorB = resolver.query(queryResult.externalUri, queryResult.projection, queryResult.selection, queryResult.selectionArgs, queryResult.sortOrder);
                    log.debug(LOG_TAG, "cursorA: %s, phoneUri: %s, cursorB: %s, externalUri: %s",
                            cursorA, queryResult.phoneUri, cursorB, queryResult.externalUri);
                    if (cursorA != null && cursorB != null) {
                        // An empty side is dropped. When the phone cursor is empty the external
                        // cursor is returned, even if it is empty too.
                        if ((cursorA.getCount() == 0) || (cursorB.getCount() == 0)) {
                            log.debug(LOG_TAG, "mergedCursor, cursorA.count: %d, cursorB.count: %d",
                                    cursorA.getCount(), cursorB.getCount());
                            if (cursorA.getCount() == 0) {
                                return new LatestItemsContainer(log, new Cursor[] {
                                    cursorB
                                }, new Uri[] {
                                    queryResult.externalUri
                                });
                            } else {
                                return new LatestItemsContainer(log, new Cursor[] {
                                    cursorA
                                }, new Uri[] {
                                    queryResult.phoneUri
                                });
                            }
                        } else {
                            // Both sources have rows, so both cursors go in, phone first, each
                            // with its own URI.
                            return new LatestItemsContainer(log, new Cursor[] {
                                    cursorA, cursorB
                            }, new Uri[] {
                                    queryResult.phoneUri, queryResult.externalUri
                            });
                        }
                    } else if (cursorB != null) {
                        return new LatestItemsContainer(log, new Cursor[] {
                            cursorB
                        }, new Uri[] {
                            queryResult.externalUri
                        });
                    } else if (cursorA != null) {
                        return new LatestItemsContainer(log, new Cursor[] {
                            cursorA
                        }, new Uri[] {
                            queryResult.phoneUri
                        });
                    }
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                throw new ModelException("err_generic", ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Reports whether the row's file path is already recorded in the pending-path table. The DATA
     * column name depends on the media type. An unknown type or a missing DATA column gives false.
     */
    public final boolean isPendingItem(final Cursor cursor, final MediaType mediaType) {
        boolean pending = false;

        int filePathIndex = -1;
        DescriptionItem item = null;
        if (mediaType == MediaType.PICTURE) {
            filePathIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            item = new PictureDescriptionItem();
        } else if (mediaType == MediaType.AUDIO) {
            filePathIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            item = new SongDescriptionItem();
        } else if (mediaType == MediaType.VIDEO) {
            filePathIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            item = new MovieDescriptionItem();
        } else {
            return pending;
        }
        if (filePathIndex >= 0) {
            item.setLocalFilePath(getStringOrNull(cursor, filePathIndex));
            pending = filePathHandler.containsItem(item);
        }
        return pending;
    }

    /**
     * Classifies a row by checking in order: its ID is among the last known IDs; its ID is at or
     * below the last session's oldest; it was added before the app session started; its path is
     * already pending. The first check that holds decides the result. UNKNOWN means none of them
     * held or the row has no ID column.
     */
    public final ItemPendingState resolvePendingState(final Cursor cursor,
            final List<Long> lastIdItemsList, final long localeAudioSessionId,
            final long appSessionTimestamp) {

        int idColumnIndex = -1;
        ItemPendingState result = ItemPendingState.UNKNOWN;
        // The images _ID column is used for every media type here.
        if ((idColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)) >= 0) {
            long imageId = cursor.getLong(idColumnIndex);
            if (!lastIdItemsList.contains(imageId)) {
                // IDs grow as items are added, so an ID at or below the previous session's oldest
                // ID means the item predates that session.
                if (imageId <= localeAudioSessionId) {
                    log.debug(LOG_TAG, "meet last sessions oldest id, return true");
                    result = ItemPendingState.OLDER_THAN_LAST_SESSION_OLDEST;
                } else {
                    int dateAdded = -1;
                    if ((dateAdded =
                            cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)) >= 0) {
                        // DATE_ADDED is in seconds and the session timestamp is in milliseconds.
                        // Example: 1,000 seconds becomes 1,000,000 ms before the comparison.
                        long dateAddedVal = cursor.getLong(dateAdded) * 1000;
                        if (dateAddedVal < appSessionTimestamp) {
                            log.debug(LOG_TAG, "dateAdded: %d, appLiveSessionTimestamp: %d",
                                    dateAddedVal, appSessionTimestamp);
                            return ItemPendingState.OLDER_THAN_APP_LIVE_SESSION;
                        }
                    }
                    // Only the DATA path is set on this probe item; containsItem decides
                    // membership from it.
                    DescriptionItem pictureItem = new PictureDescriptionItem();
                    pictureItem.setLocalFilePath(getStringOrNull(cursor,
                            cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
                    if (filePathHandler.containsItem(pictureItem)) {
                        result = LatestMediaLoader.ItemPendingState.ALREAY_IN_PENDING_DB;
                    }
                }
            } else {
                result = ItemPendingState.CONTAINED_IN_LAST_ID_ARRAY;
            }
        }

        return result;
    }

    /**
     * Builds a full picture item from the current row. The orientation defaults to "0", the ID to
     * -1 and the title falls back to the display name. The content URI follows the same path rule
     * as the other converters, and the thumbnail, when landscape is true, comes from
     * loadThumbnail.
     */
    private DescriptionItem
            createPictureItem(Cursor cursor, boolean landscape)
                    throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
                    NoSuchMethodException {
        int idField, sizeField, titleField, orientationField, dataField, nameField;
        PictureDescriptionItem item = new PictureDescriptionItem();
        sizeField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
        titleField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
        orientationField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
        dataField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        idField = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        nameField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        // An empty or missing orientation column leaves "0", which later means no rotation.
        item.setOrientation("0");
        String orientationVal = getStringOrNull(cursor, orientationField);
        if (!TextUtils.isEmpty(orientationVal)) {
            item.setOrientation(orientationVal);
        }
        long imageId = -1;
        if (idField >= 0) {
            imageId = cursor.getLong(idField);
        } else {
            log.warning(LOG_TAG, "no image id column!");
        }
        item.setId(imageId);
        String path = getStringOrNull(cursor, dataField);
        item.setLocalFilePath(path);
        Uri contentUri = null;
        if (idField >= 0) {
            // A path under the external root, or a missing Storage image table, gives an external
            // image URI. Otherwise the Storage table is used with the same ID.
            if (path != null
                    && (path.contains(storage.getExternalStorageFile(LOG_TAG, READ_ONLY_ACCESS)
                            .getAbsolutePath())
                    || (storage.getUri(MediaStore.Images.Media.class) == null))) {
                contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imageId);
            } else {
                contentUri =
                        ContentUris.withAppendedId(
                                storage.getUri(MediaStore.Images.Media.class),
                                imageId);
            }
            if (contentUri != null) {
                item.setIdPathFile(contentUri.toString());
            }
        }
        String title = getStringOrNull(cursor, titleField);
        if (null != title) {
            item.setTitle(title);
        } else {
            item.setTitle(getStringOrNull(cursor, nameField));
        }
        item.setFileName(Path.retrieveFileNameFromPath(path));

        if (!TextUtils.isEmpty(path)) {
            File tempFile = new File(path);
            if (tempFile.exists()) {
                item.setCreationDate(new Date(tempFile.lastModified()));
            }
        }
        String sizeValue = getStringOrNull(cursor, sizeField);
        if (null != sizeValue) {
            item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
        } else {
            item.setContentType(new ContentType("?", -1));
        }

        // The thumbnail is built from the content URI and the raw orientation string; no crop
        // bytes are passed.
        if (landscape) {
            Bitmap thumb =
                    loadThumbnail(contentUri, imageId, true, orientationVal, null);
            if (thumb != null) {
                item.setThumbNailBitmap(thumb);
            }
        }
        return item;
    }

    /**
     * Reads one column as text, or returns null when the cursor is null or the column index is
     * negative. Every converter relies on the negative-index case when a projection lacks a
     * column.
     */
    private synchronized String getStringOrNull(final Cursor cursor, final int columnIndex) {
        return cursor != null && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
    }

    /**
     * Loads a thumbnail through MediaStore's getThumbnail, called by reflection. For images it can
     * fall back to decoding the content URI, and any bitmap it gets is scaled to the configured
     * size. Image thumbnails are rotated by orientation exactly once. Video thumbnails have no
     * fallback and may come back null.
     */
    @Override
    public final Bitmap loadThumbnail(Uri contentUri, long sourceId, boolean isImage,
            String orientation, byte[] imageToCrop) throws ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        Bitmap source = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        boolean needToFlipBitmapSides = false;
        // When both the phone and external storages exist and are mounted, the reflective image
        // lookup is skipped and the image goes straight to the URI fallback below.
        if (isImage
                && storage.getPhoneStorageFile(LOG_TAG, READ_ONLY_ACCESS) != null
                && storage.getExternalStorageFile(LOG_TAG, READ_ONLY_ACCESS) != null
                && storage.getPhoneStorageState(LOG_TAG, READ_ONLY_ACCESS).equalsIgnoreCase(
                        Environment.MEDIA_MOUNTED)
                && storage.getExternalStorageState(LOG_TAG, READ_ONLY_ACCESS)
                        .equals(Environment.MEDIA_MOUNTED)) {
            needToFlipBitmapSides = false;
            source = null;
        } else {
            Method getThumbnailsMethod = null;
            // This matches the static getThumbnail(ContentResolver, long, int,
            // BitmapFactory.Options) method of MediaStore's image and video thumbnail classes.
            Class[] cArg = new Class[] {
                    ContentResolver.class, long.class, int.class, BitmapFactory.Options.class
            };
            Object[] methodsArgs = null;
            int width = -1;
            if (isImage) {
                Class imageThumbnailsClass = MediaStore.Images.Thumbnails.class;
                getThumbnailsMethod = imageThumbnailsClass.getMethod("getThumbnail", cArg);
                // For images the int argument is the configured thumbnail kind, not a pixel width.
                width = apiConfigManager.getThumbnailKind();
                needToFlipBitmapSides = true;
            } else {
                Class videoThumbnailsClass = Class.forName("android.provider.MediaStore$Video$Thumbnails");
                getThumbnailsMethod = videoThumbnailsClass.getMethod("getThumbnail", cArg);
                String contant = apiConfigManager.getVideoThumbnailKind();
                // For videos the kind is read from the static int field whose name the
                // configuration gives.
                Field fkk = videoThumbnailsClass.getField(contant);
                width = fkk.getInt(null);
            }
            methodsArgs = new Object[] {
                    context.getContentResolver(), sourceId, width, options
            };
            log.verbose(LOG_TAG, "getThumbnailsMethod.invoke>>");
            try {
                // The null target invokes the static method. An exception thrown inside it is
                // printed and becomes a null bitmap, which images then decode from the URI.
                source = (Bitmap) getThumbnailsMethod.invoke(null, methodsArgs);
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
                source = null;
            }
            log.verbose(LOG_TAG, "<<getThumbnailsMethod.invoke");
        }
        // The fallback decodes the image at the configured size, optionally with crop bytes, and
        // rotates it by orientation right away.
        if (source == null && isImage) {
            log.verbose(LOG_TAG, "createPictureThumbnail>>");
            ContentResolver cr = context.getContentResolver();
            source =
                    pictureHelper.createPictureFromUri(cr, contentUri,
                            apiConfigManager.getThumbnailWidth(), apiConfigManager.getThumbnailHeight(),
                            imageToCrop);
            if (source != null) {
                source = rotateBitmap(source, orientation);
            }
            log.verbose(LOG_TAG, "<<createPictureThumbnail");
            // The fallback bitmap is already rotated, so the flag is cleared to stop a second
            // rotation after scaling.
            needToFlipBitmapSides = false;
        }
        if (source != null) {
            // The bitmap is scaled to exactly the configured width and height, whatever its aspect
            // ratio.
            source =
                    Bitmap.createScaledBitmap(source, apiConfigManager.getThumbnailWidth(),
                            apiConfigManager.getThumbnailHeight(), true);
            // Only reflective image thumbnails get here with the flag set; they are rotated after
            // scaling by their orientation in degrees.
            if (needToFlipBitmapSides && (!"0".equals(orientation))) {
                source = rotateBitmap(source, orientation);
            }
        }
        // android.media.MiniThumbFile's static reset is invoked by reflection after each load.
        // Every failure listed is logged and does not change the returned bitmap.
        try {
            Class miniThumFileClass = Class.forName("android.media.MiniThumbFile");
            Method resetMethod = miniThumFileClass.getMethod("reset");
            resetMethod.invoke(null);
        } catch (ClassNotFoundException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (SecurityException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (NoSuchMethodException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (IllegalArgumentException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (IllegalAccessException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        } catch (InvocationTargetException e) {
            log.warningWithThrowable(LOG_TAG, "e: %s", e);
        }
        return source;
    }

    /**
     * Makes a square video thumbnail whose side is the configured thumbnail width. The largest
     * centered square of the decoded frame is drawn into it. Returns null when no frame could be
     * decoded.
     */
    @Override
    public final Bitmap loadBitmap(String path) {
        Bitmap source = thumbnailsFactory.createVideoThumbnail(path);
        Bitmap videobmp = null;

        if (null != source) {
            videobmp =
                    Bitmap.createBitmap(apiConfigManager.getThumbnailWidth(),
                            apiConfigManager.getThumbnailWidth(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(videobmp);
            int srcWidth = source.getWidth();
            int srcHeight = source.getHeight();
            int srcLeft = 0, srcRight = 0, srcTop = 0, srcBottom = 0;
            // Example: a 640×480 frame crops left 80 to right 560 and top 0 to bottom 480. A
            // 480×640 frame crops top 80 to bottom 560 instead.
            if (srcWidth >= srcHeight) {
                srcLeft = (srcWidth - srcHeight) / 2;
                srcRight = srcLeft + srcHeight;
                srcTop = 0;
                srcBottom = srcHeight;
            } else {
                srcLeft = 0;
                srcRight = srcWidth;
                srcTop = (srcHeight - srcWidth) / 2;
                srcBottom = srcTop + srcWidth;
            }
            Rect src = new Rect(srcLeft, srcTop, srcRight, srcBottom);
            Rect dst = new Rect(0, 0, videobmp.getWidth(), videobmp.getHeight());
            canvas.drawBitmap(source, src, dst, new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            // The source frame is recycled once drawn; only the new square bitmap is returned.
            source.recycle();
        }
        return videobmp;
    }

    /**
     * Rotates by the orientation string read as degrees, for example "90" turns the bitmap a
     * quarter turn. A null bitmap, a null orientation or "0" returns the input unchanged, and a
     * non-numeric value throws NumberFormatException.
     */
    private static Bitmap rotateBitmap(Bitmap source, String rotate) {
        if (source != null) {
            if (rotate != null && (!rotate.equals("0"))) {
                Matrix m = new Matrix();
                m.postRotate(Float.parseFloat(rotate));
                source =
                        Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m,
                                true);
            }
        }
        return source;
    }

    /**
     * Converts one row of the video month query into a timeline item. The element count comes from
     * summaryCount and the collection name from month-year, turned into "Mon, YYYY".
     */
    @Override
    public final TimeLineDescriptionItem createTimeLineItem(Cursor cursor) {
        int idField, sizeField, titleField, dataField, monthYearField, summaryCountField;
        idField = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
        sizeField = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
        titleField = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE);
        dataField = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
        monthYearField = cursor.getColumnIndex("month-year");
        summaryCountField = cursor.getColumnIndex("summaryCount");
        TimeLineDescriptionItem item = new TimeLineDescriptionItem();
        long videoId = -1;
        if (idField >= 0) {
            videoId = cursor.getLong(idField);
        }
        item.setType(TimelineType.VIDEOS);
        if (summaryCountField >= 0) {
            // The grouped COUNT is read as a long and narrowed to int.
            item.setNumberOfElements((int) cursor.getLong(summaryCountField));
        }
        item.setTitle(getStringOrNull(cursor, titleField));
        String path = getStringOrNull(cursor, dataField);
        item.setLocalFilePath(path);
        if (idField >= 0) {
            Uri uriID = null;
            // This uses the same external-versus-Storage path rule as the movie items, so the
            // row's video URI points at the source holding its file.
            if ((!TextUtils.isEmpty(path))
                    && ((path.contains(storage.getExternalStorageFile(
                            LOG_TAG, READ_ONLY_ACCESS)
                            .getAbsolutePath())) || (storage
                            .getUri(MediaStore.Video.Media.class) == null))) {
                uriID = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        videoId);
            } else {
                uriID =
                        ContentUris.withAppendedId(storage.getUri(MediaStore.Video.Media.class),
                                videoId);
            }
            item.setIdPathFile(uriID.toString());
        }
        item.setFileName(Path.retrieveFileNameFromPath(path));
        String date = getStringOrNull(cursor, monthYearField);
        // The label produced here, such as "Mar, YYYY", is the collection name applyDateFilter
        // later turns back into a month filter.
        item.setCollectionName(formatMonthYear(date));
        String sizeValue = getStringOrNull(cursor, sizeField);
        if (null != sizeValue) {
            item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
        } else {
            item.setContentType(new ContentType("?", -1));
        }
        return item;
    }

    /**
     * Converts one row of the image month query into a photos timeline item. It reads the same
     * fields as createTimeLineItem, keeps the title without a display-name fallback, and also
     * stores the ID. The queryDto and context arguments are not read.
     */
    @Override
    public final TimeLineDescriptionItem createTimeLineItemFromCursor(Cursor cursor,
            ListQueryDto queryDto, Context context) {
        int idField, sizeField, titleField, dataField, monthYearField, summaryCountField;
        TimeLineDescriptionItem item = new TimeLineDescriptionItem();
        item.setType(TimelineType.PHOTOS);
        summaryCountField = cursor.getColumnIndex("summaryCount");
        sizeField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
        titleField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
        monthYearField = cursor.getColumnIndex("month-year");
        dataField = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        idField = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        long itemId = -1;
        if (idField >= 0) {
            itemId = cursor.getLong(idField);
            item.setId(itemId);
        }
        if (summaryCountField >= 0) {
            item.setNumberOfElements((int) cursor.getLong(summaryCountField));
        }
        String path = getStringOrNull(cursor, dataField);
        item.setLocalFilePath(path);
        Uri itemUri = null;
        if (idField >= 0) {
            if ((!TextUtils.isEmpty(path))
                    && ((path.contains(storage.getExternalStorageFile(LOG_TAG, READ_ONLY_ACCESS)
                            .getAbsolutePath())) || (storage.getUri(MediaStore.Images.Media.class) == null))) {
                itemUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        itemId);
            } else {
                itemUri =
                        ContentUris.withAppendedId(storage.getUri(MediaStore.Images.Media.class),
                                itemId);
            }
            item.setIdPathFile(itemUri.toString());
        }
        String title = getStringOrNull(cursor, titleField);
        item.setTitle(title);
        item.setFileName(Path.retrieveFileNameFromPath(path));
        String date = getStringOrNull(cursor, monthYearField);
        item.setCollectionName(formatMonthYear(date));
        String sizeValue = getStringOrNull(cursor, sizeField);
        if (null != sizeValue) {
            item.setContentType(new ContentType("?", Long.parseLong(sizeValue)));
        } else {
            item.setContentType(new ContentType("?", -1));
        }
        return item;
    }

    /**
     * Turns strftime's "MM, YYYY" into "Mon, YYYY"; "03, YYYY" becomes "Mar, YYYY". Empty or null
     * input gives "". An unmatched month number also gives "". Input without a comma throws
     * ArrayIndexOutOfBoundsException.
     */
    static private String formatMonthYear(String someDate) {
        String correctedDate = "";
        if (TextUtils.isEmpty(someDate)) {
            correctedDate = "";
        } else {
            String[] dateInformations = someDate.split(",");
            String year = dateInformations[1].trim();
            if (dateInformations[0].equals("1") || dateInformations[0].equals("01")) {
                correctedDate = "Jan, " + year;
            } else if (dateInformations[0].equals("2") || dateInformations[0].equals("02")) {
                correctedDate = "Feb, " + year;
            } else if (dateInformations[0].equals("3") || dateInformations[0].equals("03")) {
                correctedDate = "Mar, " + year;
            } else if (dateInformations[0].equals("4") || dateInformations[0].equals("04")) {
                correctedDate = "Apr, " + year;
            } else if (dateInformations[0].equals("5") || dateInformations[0].equals("05")) {
                correctedDate = "May, " + year;
            } else if (dateInformations[0].equals("6") || dateInformations[0].equals("06")) {
                correctedDate = "Jun, " + year;
            } else if (dateInformations[0].equals("7") || dateInformations[0].equals("07")) {
                correctedDate = "Jul, " + year;
            } else if (dateInformations[0].equals("8") || dateInformations[0].equals("08")) {
                correctedDate = "Aug, " + year;
            } else if (dateInformations[0].equals("9") || dateInformations[0].equals("09")) {
                correctedDate = "Sep, " + year;
            } else if (dateInformations[0].equals("10")) {
                correctedDate = "Oct, " + year;
            } else if (dateInformations[0].equals("11")) {
                correctedDate = "Nov, " + year;
            } else if (dateInformations[0].equals("12")) {
                correctedDate = "Dec, " + year;
            }
        }
        return correctedDate;
    }

    // Content resolver query parameters for one kind of media listing.
    private static final class QueryHelper {
        /**
         * The platform's external media table for the query. It is null only when an
         * album-by-artist or genre helper returns null.
         */
        Uri externalUri;
        /**
         * The URI of the Storage source, or null when it has no such table. A null here makes
         * getListCursor query the external source alone.
         */
        Uri phoneUri;
        /**
         * Set only for artists and genres. When non-null and both URIs exist, the rows are joined
         * on this column instead of being merged.
         */
        String joinColumn;
        String[] projection;
        /**
         * Values bound to the '?' placeholders in selection, in order. They remain null when there
         * is no filter.
         */
        String[] selectionArgs;
        String selection;
        /**
         * An ORDER BY clause such as "upper(title) asc". It may be "" or null, and
         * extractSortField parses it when merging two non-empty cursors.
         */
        String sortOrder;
    }
}

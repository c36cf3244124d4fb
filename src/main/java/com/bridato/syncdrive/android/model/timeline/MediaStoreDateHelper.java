/*
 * Finds a date for a video file by looking up its MediaStore row by file path and taking the
 * earliest positive value among the date-taken, date-added and date-modified columns, in
 * milliseconds. Only the first matching row is read. The method throws IllegalArgumentException
 * when no positive value is found, including when the query itself fails;
 * DateHelper.findEarliestDate catches that and treats the MediaStore date as missing.
 */
package com.bridato.syncdrive.android.model.timeline;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaStoreDateHelper {

    private final ContentResolver contentResolver;

    private final Log log;

    @Inject
    MediaStoreDateHelper(ContentResolver contentResolver, Log log) {
        this.contentResolver = contentResolver;
        this.log = log;
    }

    public final long getMediaStoreDate(final String filePath) {
        Cursor c = null;
        long minValue = 0;
        try {
            c = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.VideoColumns.DATE_TAKEN,
                    MediaStore.Video.VideoColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DATE_MODIFIED },
                    String.format("%s=?", MediaStore.Video.Media.DATA),
                    new String[] { filePath }, null);

            if ((c != null) && c.moveToFirst()) {
                int numColumns = c.getColumnCount();

                for (int i = 0; i < numColumns; i++) {
                    try {
                        // The last two columns are in seconds, so get milliseconds.
                        int factorToMillis = (i == 0) ? 1 : 1000;
                        long value = (c.getLong(i) * factorToMillis);
                        if (value > 0) {
                            // A minValue of 0 means no value yet, so the first positive value is
                            // taken as is, and later ones only lower it.
                            if (minValue != 0) {
                                minValue = Math.min(minValue, value);
                            } else {
                                minValue = value;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (minValue <= 0) {
            log.debug("MediaStoreDateHelper", "Date not found");
            throw new IllegalArgumentException("No valid date found");
        }
        log.debug("MediaStoreDateHelper", "Date found");
        return minValue;
    }
}

package com.bridato.syncdrive.android.model.timeline;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.Converter;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * This class supports several operations in order to obtain a Date for a media video file.
 * 
 */
@Singleton
public class DateHelper {

    /**
     * SimpleDateFormat is not thread-safe, so the shared instance is only used inside synchronized
     * (dateFormat).
     */
    private final static SimpleDateFormat dateFormat;

    static {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        Locale locale = Locale.US;

        dateFormat = new SimpleDateFormat(pattern, locale);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final String VERSION_DATE_FOR_TIMELINE = "timelineDate";

    private static final String VERSION_DATE = "versionCreated";

    private static final String CAPTURE_DATE = "captureDate";

    private static final String CONTENT_TYPE_IMAGE_STAR = "contentType:image/*";

    private static final String CONTENT_TYPE_VIDEO_STAR = "contentType:video/*";

    private static final String FTS_AND_OPENBRACKET = " AND (";

    private static final String FTS_OR = " OR ";

    private static final String FTS_COLON = ":";

    private static final String FTS_OPEN_BRACKET = "[";

    private static final String FTS_TO = " TO ";

    private static final String FTS_CLOSE_BRACKET = "]";

    private static final String FTS_CLOSEBRACKET = ")";

    private final Provider<Mpeg4DateHelper> mpeg4Provider;

    private final MediaStoreDateHelper mediaStoreDateHelper;

    private final Converter converter;

    private boolean timelineMode = false;

    @Inject
    public DateHelper(Provider<Mpeg4DateHelper> mpeg4Provider, MediaStoreDateHelper mediaStoreDateHelper,
            Converter converter) {
        this.mpeg4Provider = mpeg4Provider;
        this.mediaStoreDateHelper = mediaStoreDateHelper;
        this.converter = converter;
    }

    /**
     * Extracts the earliest valid date for a video file found in the path specified. If there was an error or no date
     * was found, null will be returned.
     * 
     * @param videoFilePath the file's path.
     * @return a formatted String representing the date found. null if an error occurred or no date was found.
     */
    public final String getFormattedDate(final String videoFilePath) {
        String formattedDate = null;

        // Only names whose guessed MIME type starts with "video/" are examined. Other files and
        // unknown extensions give null.
        if (!TextUtils.isEmpty(videoFilePath) && isVideoFile(videoFilePath)) {
            long earliestDate = findEarliestDate(videoFilePath);
            if (earliestDate > 0) {
                formattedDate = formatDate(earliestDate);
            }
        }

        return formattedDate;
    }

    private static String formatDate(final long earliestDate) {
        String ret;
        synchronized (dateFormat) {
            Date date = new Date(earliestDate);
            ret = dateFormat.format(date);
        }
        return ret;
    }

    private static boolean isVideoFile(String filePath) {
        String contentType = null;

        try {
            contentType = URLConnection.guessContentTypeFromName(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return TextUtils.isEmpty(contentType) ? false : contentType.toLowerCase().startsWith("" + "video/");
    }

    /**
     * Takes the smallest positive date among the MP4 header, MediaStore and the file's
     * modification time. Sources that fail or give 0 are replaced by Long.MAX_VALUE so they never
     * win the min. Returns 0 when none is usable.
     */
    private long findEarliestDate(final String file) {

        long mpeg4Date = 0;

        try {
            // A new helper comes from the provider for every file, because Mpeg4DateHelper
            // accumulates state in its fields.
            mpeg4Date = mpeg4Provider.get().findEarliestValidDate(file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mpeg4Date = (mpeg4Date > 0) ? mpeg4Date : Long.MAX_VALUE;

        long mediaStoreDate = 0;

        try {
            mediaStoreDate = mediaStoreDateHelper.getMediaStoreDate(file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mediaStoreDate = (mediaStoreDate > 0) ? mediaStoreDate : Long.MAX_VALUE;

        final File fileDate = new File(file);

        long modified = fileDate.exists() ? fileDate.lastModified() : 0;

        modified = (modified > 0) ? modified : Long.MAX_VALUE;

        long minDate = Math.min(mpeg4Date, mediaStoreDate);
        minDate = Math.min(minDate, modified);

        return (minDate != Long.MAX_VALUE) ? minDate : 0;
    }

    public final String getVersionDateField() {
        return this.timelineMode ? VERSION_DATE_FOR_TIMELINE : VERSION_DATE;
    }

    public final String getCaptureDateField() {
        return this.timelineMode ? VERSION_DATE_FOR_TIMELINE : CAPTURE_DATE;
    }

    /**
     * The field pictures are sorted and ranged by, the same as getCaptureDateField().
     */
    public final String getPictureDateField() {
        return getCaptureDateField();
    }

    /**
     * The field videos are sorted and ranged by, the same as getVersionDateField().
     */
    public final String getVideoDateField() {
        return getVersionDateField();
    }

    /**
     * @param timelineMode the timelineMode to set
     */
    public final void setTimelineMode(final boolean timelineMode) {
        this.timelineMode = timelineMode;
    }

    /**
     * The timeline's name for buildDateQuery.
     */
    public final String buildDateRange(final ArrayList<String> dates, final String field, final boolean isImage) {
        return buildDateQuery(dates, field, isImage);
    }

    /**
     * @param dates list of dates from which to create the FTS query
     * @param field (optional) if empty, the fields of getVersionDateField() and getCaptureDateField() will be taken for
     *            videos and images sub-queries respectively
     * @param isImage whether images instead of videos are queried
     */
    public final String buildDateQuery(final ArrayList<String> dates, final String field, final boolean isImage) {
        String ret = isImage ? CONTENT_TYPE_IMAGE_STAR : CONTENT_TYPE_VIDEO_STAR;
        ret += FTS_AND_OPENBRACKET;
        boolean firstDate = true;
        for (String date : dates) {
            date = converter.convertDate(date, true);
            if (firstDate) {
                firstDate = false;
            } else {
                ret += FTS_OR;
            }
            if (isImage) {
                ret += (TextUtils.isEmpty(field) ? getCaptureDateField() : field) + FTS_COLON + FTS_OPEN_BRACKET
                        + date + FTS_TO + date + "+1MONTH" + FTS_CLOSE_BRACKET;
            } else {
                ret += (TextUtils.isEmpty(field) ? getVersionDateField() : field) + FTS_COLON + FTS_OPEN_BRACKET + date
                        + FTS_TO + date + "+1MONTH" + FTS_CLOSE_BRACKET;
            }
        }
        ret += FTS_CLOSEBRACKET;
        return converter.convertQuery(ret);
    }
}

/*
 * Groups several Android cursors with a parallel array of content Uris and picks the cursor whose
 * next row has the largest date_added value. getLatestCursor records the winning position in
 * latestIndex, and getLatestUri reads that same position. Call getLatestCursor first, so that the
 * Uri matches the cursor it returned.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.database.Cursor;
import android.net.Uri;

import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;

public class LatestItemsContainer {
    private final Log log;
    private final Cursor[] cursors;
    private final Uri[] uris;
    /**
     * Position of the chosen cursor in both arrays, or -1 when none was chosen; since it also
     * indexes uris, uris must line up with cursors.
     */
    private int latestIndex;

    public LatestItemsContainer(Log log, Cursor[] cs, Uri[] us) {
        this.log = log;
        this.cursors = cs;
        this.uris = us;
    }

    /**
     * Null entries in the array count as zero rows.
     */
    public final int getTotalCount() {
        int totalCount = 0;
        for (Cursor tmpCs : this.cursors) {
            if (tmpCs != null) {
                totalCount += tmpCs.getCount();
            }
        }
        return totalCount;
    }

    public final Cursor getLatestCursor() {
        Cursor latestCursor = null;
        this.latestIndex = -1;
        if (this.cursors.length == 0) {
            return null;
        }
        // A single cursor is returned without reading any row, even when it is null or has no
        // rows.
        if (this.cursors.length == 1) {
            this.latestIndex = 0;
            return this.cursors[0];
        }
        long[] dateAdded = new long[this.cursors.length];
        int index = 0;
        // Peek at each cursor's next row and step back so its position is left unchanged
        for (Cursor tmpCursor : this.cursors) {
            if (tmpCursor != null && tmpCursor.moveToNext()) {
                int columnIndex = tmpCursor.getColumnIndex("date_added");
                if (columnIndex >= 0) {
                    dateAdded[index] = tmpCursor.getLong(columnIndex);
                } else {
                    this.log.debug("LatestItemsContainer", "can't find DATE_ADDED column");
                }
                tmpCursor.moveToPrevious();
            }
            index++;
        }
        // Starting at zero means only positive dates can win, and the strict comparison keeps the
        // first of equal dates: dates 5, 9, 9 give index 1, while all zeros leave latestIndex at
        // -1 and the method returns null.
        long max = 0;
        index = 0;
        for (long dateAdd : dateAdded) {
            if (dateAdd > max) {
                max = dateAdd;
                this.latestIndex = index;
            }
            index++;
        }
        if (this.latestIndex >= 0) {
            this.log.debug("LatestItemsContainer", "latestIndex: %d", Integer.valueOf(this.latestIndex));
            return this.cursors[this.latestIndex];
        }
        this.log.warning("LatestItemsContainer", "can't find latest cursor, dateAdded: %s", new ObjectArray(dateAdded));
        return latestCursor;
    }

    public final Uri getLatestUri() {
        if (this.latestIndex >= 0) {
            return this.uris[this.latestIndex];
        }
        this.log.warning("LatestItemsContainer", "mLatestIndex: %d is not valid", Integer.valueOf(this.latestIndex));
        return null;
    }

    public final Cursor[] getCursors() {
        return this.cursors;
    }
}

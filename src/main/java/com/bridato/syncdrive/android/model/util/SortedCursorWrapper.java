/*
 * Merges two cursors that share one column layout into a single Android Cursor, ordering rows by
 * one sorting column. Each step moves both wrapped cursors, compares their sorting values and
 * moves the cursor that lost back to where it was. The merged position is therefore the sum of
 * both positions plus one, and primarySelected tells every getter which cursor holds the current
 * row. moveToPosition may jump both cursors to one end and then walk row by row with moveToNext or
 * moveToPrevious. Lifecycle and observer calls go to both cursors, while column metadata comes
 * from cursor A.
 */
package com.bridato.syncdrive.android.model.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

public class SortedCursorWrapper implements Cursor {

    /** Type of the column the two cursors are merged by. */
    public enum SortingColumnType {
        FIELD_TYPE_INTEGER,
        FIELD_TYPE_LONG,
        FIELD_TYPE_FLOAT,
        FIELD_TYPE_STRING,
        FIELD_TYPE_BLOB
    }

    /**
     * Both cursors are moved in lockstep by the navigation methods and read through the same
     * column indexes.
     */
    CursorWrapper cursorA;
    CursorWrapper cursorB;
    /**
     * Resolved against cursor A but also used to read cursor B, so both cursors need the same
     * column order.
     */
    private int sortColumnIndex;
    private boolean ascending;
    /**
     * True when the current merged row comes from cursor A; every value getter reads A when set
     * and B otherwise.
     */
    private boolean primarySelected = true;
    private Log logger;
    private SortingColumnType sortingColumnType;
    private String sortColumnName;
    /**
     * Reset at each absolute move so that moveToPosition can log how many milliseconds the move
     * took.
     */
    private long lastMoveTime = System.currentTimeMillis();

    public SortedCursorWrapper(final Log logger, final Cursor cursorA, final Cursor cursorB, final String sortColumnName, final SortingColumnType sortingColumnType, final boolean ascending) {

        this.logger = logger;
        this.cursorA = new CursorWrapper(cursorA);
        this.cursorB = new CursorWrapper(cursorB);
        this.ascending = ascending;
        this.logger.debug("SortedCursorWrapper", "c{A, B}: {%d, %d}, s{n, t, d}: {%s, %s, %b}",cursorA.getCount(), cursorB.getCount(),sortColumnName, sortingColumnType,ascending);
        this.sortColumnName = sortColumnName;
        this.sortColumnIndex = this.cursorA.getColumnIndex(this.sortColumnName);
        // Only cursor A is searched; a missing column fails construction instead of passing index
        // -1 to every later read.
        if (this.sortColumnIndex < 0) {
            throw new IllegalStateException("can't find sorting column: " + this.sortColumnName);
        }

        this.sortingColumnType = sortingColumnType;
    }

    @Override
    public int getCount() {
        // The merged count is the plain sum, so a row present in both cursors appears twice.
        return cursorA.getCount() + cursorB.getCount();
    }

    /**
     * Returns the sorting value boxed by the configured type, or null when the cursor is off its
     * rows; the comparison helpers let a null value lose.
     */
    private Object readSortingValue(final CursorWrapper cursorWrapper) {
        if (cursorWrapper.isAfterLast() || cursorWrapper.isBeforeFirst()) {
            logger.warning("SortedCursorWrapper", "readCurrentSortingColumnValue, wrapper {aL, bF}: {%b, %b}", cursorWrapper.isAfterLast(), cursorWrapper.isBeforeFirst());
            return null;
        }

        if (sortingColumnType == SortingColumnType.FIELD_TYPE_BLOB) {
            return cursorWrapper.getBlob(sortColumnIndex);
        }

        if (sortingColumnType == SortingColumnType.FIELD_TYPE_FLOAT) {
            return cursorWrapper.getFloat(sortColumnIndex);
        }

        if (sortingColumnType == SortingColumnType.FIELD_TYPE_INTEGER) {
            return cursorWrapper.getInt(sortColumnIndex);
        }

        if (sortingColumnType == SortingColumnType.FIELD_TYPE_STRING) {
            return cursorWrapper.getString(sortColumnIndex);
        }

        if (sortingColumnType == SortingColumnType.FIELD_TYPE_LONG) {
            return cursorWrapper.getLong(sortColumnIndex);
        }

        // Reached only when the type is null, since each enum constant is handled above.
        return null;
    }

    private boolean moveCursorBToPrevious() {
        return cursorB.moveToPrevious();
    }

    private boolean moveCursorAToPrevious() {
        return cursorA.moveToPrevious();
    }

    private boolean moveCursorBToNext() {
        return cursorB.moveToNext();
    }

    private boolean moveCursorAToNext() {
        return cursorA.moveToNext();
    }

    /**
     * Answers a >= b for two sorting values: a null a gives false, a non-null a against a null b
     * gives true, and values of different classes or byte arrays give false. Strings compare
     * ignoring case. Example: Integer 7 against Integer 5 gives true, and "b" against "B" gives
     * true.
     */
    private boolean isGreaterOrEqual(final Object a, final Object b) {
        if (a == null) {
            return false;
        }

        if (b == null) {
            return true;
        }

        // Class names are compared so that the casts below only ever meet two values of the same
        // boxed type.
        if (!a.getClass().getName().equalsIgnoreCase(b.getClass().getName())) {
            return false;
        }

        if (a instanceof byte[]) {
            logger.warning("SortedCursorWrapper", "value not comparable!");
            return false;
        } else if (a instanceof Float) {
            return ((Float) a) >= ((Float) b);
        } else if (a instanceof Integer) {
            return ((Integer) a) >= ((Integer) b);
        } else if (a instanceof String) {
            return ((String) a).compareToIgnoreCase((String) b) >= 0;
        } else if (a instanceof Long) {
            return ((Long) a) >= ((Long) b);
        }
        return false;
    }

    /**
     * Same rules as isGreaterOrEqual with <= instead: a null a still gives false and a null b
     * gives true.
     */
    private boolean isLessOrEqual(final Object a, final Object b) {
        if (a == null) {
            return false;
        }

        if (b == null) {
            return true;
        }

        if (!a.getClass().getName().equalsIgnoreCase(b.getClass().getName())) {
            return false;
        }

        if (a instanceof byte[]) {
            logger.warning("SortedCursorWrapper", "value not comparable!");
            return false;
        } else if (a instanceof Float) {
            return ((Float) a) <= ((Float) b);
        } else if (a instanceof Integer) {
            return ((Integer) a) <= ((Integer) b);
        } else if (a instanceof String) {
            return ((String) a).compareToIgnoreCase((String) b) <= 0;
        } else if (a instanceof Long) {
            return ((Long) a) <= ((Long) b);
        }
        return false;
    }

    /**
     * First pulls any cursor that sits off its rows onto its first or last row and may jump both
     * cursors to one end. It then calls moveToNext or moveToPrevious one row at a time until
     * getPosition matches, so the cost grows with the distance walked.
     */
    private boolean moveToPositionHelper(final int position) {
        lastMoveTime = System.currentTimeMillis();
        if (cursorA.isBeforeFirst()) {
            cursorA.moveToFirst();
        }
        if (cursorA.isAfterLast()) {
            cursorA.moveToLast();
        }
        if (cursorB.isBeforeFirst()) {
            cursorB.moveToFirst();
        }
        if (cursorB.isAfterLast()) {
            cursorB.moveToLast();
        }
        int currentPosition = getPosition();
        int count = getCount();

		//possible position boundaries optimisations
        if (currentPosition == 0) {
            // From row 0, both cursors jump to their last rows when the target is nearer the end.
            // Example: count 10 and target 6 give 6 > 4, so the walk runs backward from the end.
            if (Math.abs(position - currentPosition) > Math.abs(count - position)) {
                cursorA.moveToLast();
                cursorB.moveToLast();
            }
        } else if (currentPosition == count - 1) {
            // From the last row, the left side equals count - 1 - position, which is one less than
            // the right, so both cursors are rewound to their first rows for any valid target.
            if (Math.abs(position - currentPosition) < Math.abs(count - position)) {
                cursorA.moveToFirst();
                cursorB.moveToFirst();
            }
        }

        //finally do moving
        if (getPosition() < position) {
            logger.debug("SortedCursorWrapper",  "moveToPositionHelper, move forward detected");
            //check boundaries
            if (cursorA.isFirst() && cursorB.isFirst()) {
                // With both cursors on their first rows the merged position reads 1, so both step
                // back to before-first (position -1) and the first moveToNext compares the two
                // first rows afresh.
                cursorA.moveToPrevious();
                cursorB.moveToPrevious();
            }

            // Each moveToNext raises the merged position by one, because both cursors advance and
            // one steps back.
            while (getPosition() < position) {
                moveToNext();
            }
        } else {
            logger.debug("SortedCursorWrapper", "moveToPositionHelper, move backward detected");
            // Both cursors on their last rows are pushed past their ends, so that the first
            // moveToPrevious compares the two last rows.
            if (cursorA.isLast() && cursorB.isLast()) {
                cursorA.moveToNext();
                cursorB.moveToNext();
            }
            while (getPosition() > position) {
                moveToPrevious();
            }

        }

        return true;
    }

    @Override
    public boolean moveToPosition(final int position) {
        lastMoveTime = System.currentTimeMillis();
        logger.debug("SortedCursorWrapper",  "-->moveToPosition.called, position: %d", position);
        // Targets outside 0..count-1 are rejected without moving, so an empty merge rejects every
        // target.
        if (getCount() <= position || position < 0) {
            return false;
        }
        if (getPosition() == position) {
            return true;
        }

        // Row 0 is handled by moveToFirst, which compares the two first rows directly instead of
        // walking.
        if (position == 0) {
            return moveToFirst();
        }

        boolean ret = moveToPositionHelper(position);
        logger.debug("SortedCursorWrapper",  "<--moveToPosition, t: %dms, {cPos, ePos, ASelected, APos, BPos}: {%d, %d, %b, %d, %d}", System.currentTimeMillis() - lastMoveTime, getPosition(), position, primarySelected, cursorA.getPosition(), cursorB.getPosition());
        return ret;
    }

    @Override
    public boolean isAfterLast() {
        return cursorA.isAfterLast() && cursorB.isAfterLast();
    }

    /**
     * Picks which of two freshly advanced cursors supplies the current row and steps the other
     * back one row, so its position again counts only rows already passed. In ascending mode A is
     * picked when its value is greater than or equal to B's; in descending mode, when it is less
     * than or equal. Example: ascending with A=5 and B=3 selects A and moves B back. This method
     * always returns true.
     */
    private boolean advanceForValues(final Object valueA, final Object valueB) {

        if (ascending) {
            if (isGreaterOrEqual(valueA, valueB)) {
                primarySelected = true;
                moveCursorBToPrevious();
            } else {
                primarySelected = false;
                moveCursorAToPrevious();
            }
        } else {
            if (isLessOrEqual(valueA, valueB)) {
                primarySelected = true;
                moveCursorBToPrevious();
            } else {
                primarySelected = false;
                moveCursorAToPrevious();
            }
        }

        return true;
    }

    @Override
    public boolean moveToNext() {
        // Once both cursors are past their ends there is no further row.
        if (cursorB.isAfterLast() && cursorA.isAfterLast()) {
            return false;
        }

        // When one cursor is already past its end only the other one advances, and its moveToNext
        // result is returned.
        if (cursorB.isAfterLast()) {
            return cursorA.moveToNext();
        } else if (cursorA.isAfterLast()) {
            return cursorB.moveToNext();
        } else {
            Object valueA = null;
            Object valueB = null;
            // A cursor that runs off its end leaves its value null, which makes the other cursor
            // win the comparison.
            if (cursorA.moveToNext()) {
                valueA = readSortingValue(cursorA);
            }
            if (cursorB.moveToNext()) {
                valueB = readSortingValue(cursorB);
            }

            // When both cursors run out together, false is returned because no row was read.
            if (null == valueA && null == valueB) {
                logger.warning("SortedCursorWrapper",  "moveToNext, both now reach afterLast");
                return false;
            }

            return advanceForValues(valueA, valueB);
        }
    }

    @Override
    public int getPosition() {
        // Each cursor's position counts the rows it has passed, with -1 meaning none. Example: A
        // at 2 and B at 1 give merged position 4, and both before first give -1.
        return cursorA.getPosition() + cursorB.getPosition() + 1;
    }

    @Override
    public boolean move(int offset) {
        // The offset becomes an absolute target relative to the merged position, where -1 is
        // before the first row.
        if (getPosition() >= -1) {
            offset += getPosition();
        }
        logger.debug("SortedCursorWrapper",  "move, position: %d", offset);
        // Example: at position 3 with count 5, move(2) targets 5 and is rejected, while move(-2)
        // goes to row 1.
        if (getCount() <= offset || offset < 0) {
            return false;
        }

        return moveToPosition(offset);
    }

    @Override
    public boolean moveToFirst() {
        // Fails only when both cursors are empty; an empty cursor reads as null, so the other
        // cursor supplies row 0.
        if (cursorA.getCount() == 0 && cursorB.getCount() == 0) {
            return false;
        }

        cursorA.moveToFirst();
        cursorB.moveToFirst();
        return advanceForValues(readSortingValue(cursorA), readSortingValue(cursorB));
    }

    @Override
    public boolean moveToLast() {
        if (cursorA.getCount() == 0 && cursorB.getCount() == 0) {
            return false;
        }

        cursorA.moveToLast();
        cursorB.moveToLast();
        return retreatForValues(readSortingValue(cursorA), readSortingValue(cursorB));
    }

    /**
     * Backward counterpart of advanceForValues: after both cursors have stepped back, the losing
     * cursor is stepped forward again. The selection is reversed, so in ascending mode a
     * greater-or-equal A selects B.
     */
    private boolean retreatForValues(final Object valueA, final Object valueB) {
        if (ascending) {
            if (isGreaterOrEqual(valueA, valueB)) {
                primarySelected = false;
                moveCursorAToNext();

            } else {
                primarySelected = true;
                moveCursorBToNext();
            }
        } else {
            if (isLessOrEqual(valueA, valueB)) {
                primarySelected = false;
                moveCursorAToNext();
            } else {
                primarySelected = true;
                moveCursorBToNext();
            }
        }
        return true;
    }

    @Override
    public boolean moveToPrevious() {

        // Both cursors before their first rows means the merged cursor is before its first row.
        if (cursorB.isBeforeFirst() && cursorA.isBeforeFirst()) {
            return false;
        }

        if (cursorB.isBeforeFirst()) {
            return cursorA.moveToPrevious();
        } else if (cursorA.isBeforeFirst()) {
            return cursorB.moveToPrevious();
        } else {
            Object valueA = null;
            Object valueB = null;
            if (cursorA.moveToPrevious()) {
                valueA = readSortingValue(cursorA);

            }
            if (cursorB.moveToPrevious()) {
                valueB = readSortingValue(cursorB);
            }

            // Both cursors ran past their starts at once, so no row was read.
            if (null == valueA && null == valueB) {
                logger.warning("SortedCursorWrapper",  "moveToPrevious, both now reach BeforeFirst");
                return false;
            }

            return retreatForValues(valueA, valueB);
        }
    }

    @Override
    public boolean isFirst() {
        return cursorA.isFirst() && cursorB.isFirst();
    }

    @Override
    public boolean isLast() {
        return cursorA.isLast() && cursorB.isLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return cursorA.isBeforeFirst() && cursorB.isBeforeFirst();
    }

    @Override
    public int getColumnIndex(final String columnName) {
        // Column metadata comes from cursor A only, while getters pass the same index to cursor B.
        return cursorA.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(final String columnName) throws IllegalArgumentException {
        return cursorA.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(final int columnIndex) {
        return cursorA.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return cursorA.getColumnNames();
    }

    @Override
    public int getColumnCount() {
        return cursorA.getColumnCount();
    }

    @Override
    public byte[] getBlob(final int columnIndex) {
        // Every value getter reads the cursor chosen by primarySelected, at the given index.
        return primarySelected ? cursorA.getBlob(columnIndex) : cursorB.getBlob(columnIndex);
    }

    @Override
    public String getString(final int columnIndex) {
        return primarySelected ? cursorA.getString(columnIndex) : cursorB.getString(columnIndex);
    }

    @Override
    public void copyStringToBuffer(final int columnIndex, final CharArrayBuffer buffer) {
        if (primarySelected) {
            cursorA.copyStringToBuffer(columnIndex, buffer);
        } else {
            cursorB.copyStringToBuffer(columnIndex, buffer);
        }
    }

    @Override
    public short getShort(final int columnIndex) {
        return primarySelected ? cursorA.getShort(columnIndex) : cursorB.getShort(columnIndex);
    }

    @Override
    public int getInt(final int columnIndex) {
        return primarySelected ? cursorA.getInt(columnIndex) : cursorB.getInt(columnIndex);
    }

    @Override
    public long getLong(final int columnIndex) {
        return primarySelected ? cursorA.getLong(columnIndex) : cursorB.getLong(columnIndex);
    }

    @Override
    public float getFloat(final int columnIndex) {
        return primarySelected ? cursorA.getFloat(columnIndex) : cursorB.getFloat(columnIndex);
    }

    @Override
    public double getDouble(final int columnIndex) {
        return primarySelected ? cursorA.getDouble(columnIndex) : cursorB.getDouble(columnIndex);
    }

    @TargetApi(11)
    @Override
    public int getType(final int columnIndex) {
        return primarySelected ? cursorA.getType(columnIndex) : cursorB.getType(columnIndex);
    }

    @Override
    public boolean isNull(final int columnIndex) {
        // Only the selected cursor is checked here.
        return primarySelected ? cursorA.isNull(columnIndex) : cursorB.isNull(columnIndex);
    }

    @Override
    public void deactivate() {
        cursorA.deactivate();
        cursorB.deactivate();
    }

    @Override
    public boolean requery() {
        // The && stops after a failing A, so B is not requeried when A's requery returns false.
        return cursorA.requery() && cursorB.requery();
    }

    @Override
    public void close() {
        cursorA.close();
        cursorB.close();
    }

    @Override
    public boolean isClosed() {
        // Reports closed only when both cursors are closed.
        return cursorA.isClosed() && cursorB.isClosed();
    }

    @Override
    public void registerContentObserver(final ContentObserver observer) {
        cursorA.registerContentObserver(observer);
        cursorB.registerContentObserver(observer);
    }

    @Override
    public void unregisterContentObserver(final ContentObserver observer) {
        cursorA.unregisterContentObserver(observer);
        cursorB.unregisterContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        cursorA.registerDataSetObserver(observer);
        cursorB.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        cursorA.unregisterDataSetObserver(observer);
        cursorB.unregisterDataSetObserver(observer);
    }

    @Override
    public void setNotificationUri(final ContentResolver cr, final Uri uri) {
        cursorA.setNotificationUri(cr, uri);
        cursorB.setNotificationUri(cr, uri);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return cursorA.getWantsAllOnMoveCalls() && cursorB.getWantsAllOnMoveCalls();
    }

    @Override
    public Bundle getExtras() {
        Bundle extras = new Bundle();
        extras.putAll(cursorA.getExtras());
        // B's extras are put last, so they replace equal keys from A.
        extras.putAll(cursorB.getExtras());
        return extras;
    }

    @Override
    public void setExtras(final Bundle extras) {
        cursorA.setExtras(extras);
        cursorB.setExtras(extras);
    }

    @Override
    public Bundle respond(final Bundle extras) {
        // No request is handled; null is always returned.
        return null;
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }
}

/*
 * Keeps the play-now queue in a temporary SQLite table. Each row holds a serialized song, a
 * play-now hash code and a song hash code, a list position (orderNumber) and a shuffle position
 * (shuffleNumber). Query and change methods take one static lock and call openDatabase first.
 * openDatabase lazily opens the shared static connection and creates the table, so the queue lasts
 * only as long as that connection and closeDatabase empties it. Changes are announced to observers
 * of playNowUri through the content resolver. Navigation walks either orderNumber or
 * shuffleNumber; a shuffleNumber of -1 marks a song not yet placed in the shuffle sequence.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayNowHandler implements Constants {

    /**
     * Base URI; notifyPlayNowChanged announces changes on its "playnow" child below.
     */
    public static final Uri contentUri = Uri.parse("content://com.bridato.syncdrive.android");

    public static final Uri playNowUri = Uri.withAppendedPath(contentUri, "playnow");

    private final Context context;

    /**
     * Package-visible so the open helper can log through it during an upgrade.
     */
    final Log log;

    /**
     * Static, so one connection is shared by all instances and by the static helpers
     * getMaxOrderNumber and isPlayNowEmpty. It is null before the first open and after
     * closeDatabase.
     */
    private static SQLiteDatabase database;

    private final ObjectOutputStreamFactory outputStreamFactory;

    private final ObjectInputStreamFactory inputStreamFactory;

    /**
     * Callers hold this monitor around each use of database; it is static to match the static
     * connection it guards.
     */
    private static Object lock = new Object();

    @Inject
    public PlayNowHandler(Context context, Log log, ObjectOutputStreamFactory objectOutputStreamFactory,
            ObjectInputStreamFactory objectInputStreamFactory) {
        this.context = context;
        this.log = log;
        this.outputStreamFactory = objectOutputStreamFactory;
        this.inputStreamFactory = objectInputStreamFactory;
    }

    /**
     * Created once on the first open and kept across closes. It holds the handler that first
     * opened the database, whose log is used on upgrade.
     */
    private static PlayNowHandler$OpenHelper openHelper;

    /**
     * Must be called with lock held. It reopens only when the connection is missing or closed and
     * returns true only in that case; callers ignore the result.
     */
    private boolean openDatabase() {
        log.debug("PlayNowHandler", "openDatabase");
        boolean dbOpened = true;
        if (database == null || !database.isOpen()) {
            log.debug("PlayNowHandler","openDatabase: Needed to open the database!");
            if (openHelper == null) {
                openHelper = new PlayNowHandler$OpenHelper(this, context);
            }
            // getWritableDatabase may run the helper's onUpgrade, which drops a stored table of
            // the same name.
            database = openHelper.getWritableDatabase();

            try {
                // SQLite keeps a TEMPORARY table only for this connection and drops it when the
                // connection closes, so each reopen starts with an empty queue; id is an alias for
                // the rowid. Full-row reads depend on this column order: index 1 is hashCode and
                // index 3 is the serialized song.
                String quickcastTable = String.format("CREATE TEMPORARY TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s BLOB, %s INTEGER, %s INTEGER)",
                        "PlayNowTable",
                        "id",
                        "hashCode",
                        "songItemHashCode",
                        "songItem",
                        "orderNumber",
                        "shuffleNumber");
                database.execSQL(quickcastTable);
            } catch (Exception e) {
                // A failure to create the table is only printed, and the open still returns true.
                e.printStackTrace();
            }
        } else {
            log.debug("PlayNowHandler","openDatabase: Database is still open");
            dbOpened = false;
        }
        return dbOpened;
    }

    /**
     * Serializes the song with the injected stream factory and stores it as a new row at the end
     * of the list order, with no shuffle position. Returns the new play-now item, or null if the
     * insert reports -1 or any step throws.
     */
    public PlayNowDescriptionItem addToPlayNow(SongDescriptionItem songItem) {
        synchronized (lock) {
            PlayNowDescriptionItem retriedPlayNowItem = null;
            openDatabase();
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream oos = outputStreamFactory.create(byteArrayOutputStream);
                oos.writeObject(songItem);
                oos.flush();
                oos.close();
                PlayNowDescriptionItem playNowDescriptionItem = new PlayNowDescriptionItem(songItem);
                ContentValues cv = new ContentValues();
                // The play-now item's hash code is the row key for removal, reordering, update and
                // navigation. songItemHashCode lets removeSongsFromPlayNow drop every entry of one
                // song.
                cv.put("hashCode", playNowDescriptionItem.hashCode());
                cv.put("songItemHashCode", songItem.hashCode());
                cv.put("songItem", byteArrayOutputStream.toByteArray());
                // Appends after the current highest order; for example, rows at 1..4 give this row
                // 5.
                cv.put("orderNumber", getMaxOrderNumber() + 1);
                // -1 leaves the song out of the shuffle sequence until getNextSong picks it.
                cv.put("shuffleNumber", -1);
                byteArrayOutputStream.close();
                long returnValue = database.insert("PlayNowTable", null, cv);
                // insert returns the new row id or -1 on failure; only success notifies observers
                // and returns the item.
                if (returnValue != -1) {
                    notifyPlayNowChanged();
                    retriedPlayNowItem = playNowDescriptionItem;
                }
            } catch (Exception e) {
                log.error("PlayNowHandler", "addToPlayNow(%s), %s", songItem,e);
            }
            return retriedPlayNowItem;
        }
    }

    /**
     * Static helper over the shared connection, called only from addToPlayNow and addAllToPlayNow
     * while they hold lock. MAX yields a single row, so the loop reads at most one value.
     */
    private static int getMaxOrderNumber() {
        int maxNumber = 0;

        // Always make sure the database is open before doing any database actions.
        String sql = String.format("SELECT MAX(%s) FROM %s",  "orderNumber", "PlayNowTable");
        Cursor c = database.rawQuery(sql,null);
        if (c != null){
            while(c.moveToNext()){
                maxNumber = c.getInt(0);
            }
            c.close();
        }
        return maxNumber;
    }

    /**
     * Reads all play-now hash codes, shuffles them in memory and writes positions 0..n-1 in one
     * transaction; for example, three rows get 0, 1 and 2 in random order. With every row
     * numbered, getNextSong in shuffle mode walks 0..n-1 and returns null after the last one,
     * unless songs added later still carry -1.
     */
    public void shuffleOrder() {
        synchronized (lock) {
            openDatabase();
            String sql = String.format("SELECT %s FROM %s",  "hashCode", "PlayNowTable");
            Cursor c = database.rawQuery(sql,null);
            List<String> hashcodes = new ArrayList<>();
            if (c != null){
                while(c.moveToNext()){
                    hashcodes.add(c.getString(0));
                }
                c.close();
            }

            Collections.shuffle(hashcodes);

            // All updates share one transaction, so an error rolls every one of them back;
            // observers are notified either way.
            database.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < hashcodes.size(); ++i) {
                    cv.put("shuffleNumber", i);
                    String where = String.format("%s = \"%s\"", "hashCode", hashcodes.get(i));
                    database.update("PlayNowTable", cv, where, null);
                }

                database.setTransactionSuccessful();
            } catch (Exception e) {
                log.errorWithThrowable("PlayNowHandler", "shuffleOrder()",e);
            } finally {
                database.endTransaction();
            }
            notifyPlayNowChanged();
        }
    }

    /**
     * Sets each item's orderNumber to its index in items, skipping items that have no row; for
     * example, [C, A, B] gives C 0, A 1 and B 2. It then deletes every row whose hashCode matches
     * one in removeItems. Both steps share one transaction, and true plus a notification come only
     * when it commits.
     */
    public boolean reorderPlayNowDescriptionItems(List<PlayNowDescriptionItem> items,
            List<PlayNowDescriptionItem> removeItems) {
        boolean success = false;
        synchronized (lock) {
            openDatabase();
            database.beginTransaction();
            try {

                ContentValues cv = new ContentValues();
                String where;
                Cursor c ;
                for(int i = 0; i < items.size(); i ++){
                    PlayNowDescriptionItem playNowItem = items.get(i);
                    cv.put("orderNumber", i);
                    where = String.format("%s = %d", "hashCode", playNowItem.hashCode());
                    // Counts the matching rows first, so update runs only for items still in the
                    // table.
                    c =
                            database.query("PlayNowTable", new String[] {"hashCode"}, where, null,null, null, null);
                    if(c != null ) {
                        if (c.getCount() > 0) {
                            database.update("PlayNowTable", cv, where, null);
                        }
                        c.close();
                    }

                }
                // null means there is nothing to remove.
                if (removeItems != null) {
                    for (PlayNowDescriptionItem playNowItem : removeItems) {
                        String whereClause = String.format("%s = ?", "hashCode");
                        String[] whereArgs = new String[] {
                                String.valueOf(playNowItem.hashCode())
                        };
                        database.delete("PlayNowTable", whereClause, whereArgs);
                    }
                }

                database.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                log.errorWithThrowable("PlayNowHandler", "reorderPlayNowDescriptionItem()",e);
            } finally {
                database.endTransaction();
            }
            if (success) {
                notifyPlayNowChanged();
            }
        }
        return success;
    }

    /**
     * Replaces the serialized song of an existing row and refreshes songItemHashCode, keeping the
     * play-now hash code so lookups by that key keep working; orderNumber and shuffleNumber stay
     * as they were. Returns the rebuilt item, or null if the row is missing, no row changes, or
     * serialization or a query throws.
     */
    public PlayNowDescriptionItem updatePlayNowDescriptionItem(
            PlayNowDescriptionItem playNowItem, SongDescriptionItem newPlayNowItem) {
        synchronized (lock) {
            PlayNowDescriptionItem updatedItem = null;
            openDatabase();
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream oos = outputStreamFactory.create(byteArrayOutputStream);
                oos.writeObject(newPlayNowItem);
                oos.flush();
                oos.close();
                // Passes the old play-now hash code so the returned item keeps the row's identity.
                updatedItem = new PlayNowDescriptionItem(newPlayNowItem, playNowItem.hashCode());
                ContentValues cv = new ContentValues();
                cv.put("hashCode", playNowItem.hashCode());
                cv.put("songItemHashCode", newPlayNowItem.hashCode());
                cv.put("songItem", byteArrayOutputStream.toByteArray());
                byteArrayOutputStream.close();

                String where = String.format("%s = %d", "hashCode", playNowItem.hashCode());
                Cursor c = database.query("PlayNowTable", new String[] {"hashCode"}, where, null, null, null, null);
                // The cursor is left open when an exception is thrown.
                if (c == null) {
                    return null;
                }
                // If the row is gone, for example removed meanwhile, nothing is written.
                if (c.getCount() <= 0) {
                    c.close();
                    return null;
                }
                int updateReturnValue = database.update("PlayNowTable", cv, where, null);
                if (updateReturnValue <= 0) {
                    c.close();
                    return null;
                }
                c.close();
                notifyPlayNowChanged();
                return updatedItem;
            } catch (Exception e) {
                log.error("PlayNowHandler", "updatePlayNowDescriptionItem(%s, %s), %s", playNowItem, newPlayNowItem, e);
            }
            return null;
        }
    }


    /**
     * Appends the songs in list order with consecutive order numbers after the current highest,
     * inside one transaction, and returns the item built at position indexPlayedItem. Elements
     * that are not SongDescriptionItem are skipped but still count as positions, so the result is
     * null when that position holds another type or lies past the end. For example, highest order
     * 3 and [song A, folder, song B] with index 2 stores A at 4 and B at 5, and returns B's item.
     */
    public PlayNowDescriptionItem addAllToPlayNow(List<DescriptionItem> songItems,
            int indexPlayedItem) {
        synchronized (lock) {
            // A negative index is treated as the first position.
            if (indexPlayedItem<0) {
                indexPlayedItem = 0;
            }
            int i = 0;
            PlayNowDescriptionItem firstPlayNowItem = null;
            openDatabase();
            // Read once; the loop advances it after each stored song so each song gets the next
            // number.
            int maxOrderNumber = getMaxOrderNumber();
            database.beginTransaction();
            try {
                ContentValues cv;
                ByteArrayOutputStream byteArrayOutputStream;
                ObjectOutputStream oos;
                PlayNowDescriptionItem playNowDescriptionItem;
                for (i = 0; i < songItems.size(); ++i) {
                    SongDescriptionItem songItem = null;
                    // An error on one song is logged and that song is skipped, while the rest
                    // still commit with the transaction.
                    try {
                        if (!(songItems.get(i) instanceof SongDescriptionItem)) {
                            continue;
                        }
                        songItem = (SongDescriptionItem) songItems
                                .get(i);

                        cv = new ContentValues();
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        oos = outputStreamFactory.create(byteArrayOutputStream);
                        oos.writeObject(songItem);
                        oos.flush();
                        oos.close();

                        playNowDescriptionItem = new PlayNowDescriptionItem(songItem);
                        if (i == indexPlayedItem) {
                            firstPlayNowItem = playNowDescriptionItem;
                        }
                        cv.put("hashCode", playNowDescriptionItem.hashCode());
                        cv.put("songItemHashCode", songItem.hashCode());
                        cv.put("songItem", byteArrayOutputStream.toByteArray());
                        cv.put("orderNumber", maxOrderNumber + 1);
                        cv.put("shuffleNumber", -1);
                        byteArrayOutputStream.close();
                        database.insert("PlayNowTable", null, cv);
                        // Advanced even when insert returns -1, since that result is not checked.
                        maxOrderNumber++;
                    }catch (Exception e) {
                        log.error("PlayNowHandler", "addToPlayNow(%s) %s", songItem, e);
                    }
                }
                database.setTransactionSuccessful();
                notifyPlayNowChanged();
            } finally {
                database.endTransaction();
            }
            return firstPlayNowItem;
        }
    }

    /**
     * Deletes the row keyed by the play-now hash code. Returns true, with a notification, only
     * when a row was deleted; any error is logged and reported as false.
     */
    public boolean removeFromPlayNow(PlayNowDescriptionItem songItem) {
        synchronized (lock) {
            boolean result = false;
            try {
                openDatabase();
                String whereClause = String.format("%s = ?", "hashCode");
                String[] whereArgs = new String[] {
                        String.valueOf(songItem.hashCode())
                };
                result = (database.delete("PlayNowTable", whereClause, whereArgs) != 0);
                if (result) {
                    notifyPlayNowChanged();
                }
            } catch (Exception e) {
                log.error("PlayNowHandler", "removeFromPlayNow(%s) %s", songItem, e);
            }
            return result;
        }
    }

    /**
     * Finds a row by the play-now hash code, given as text, and rebuilds its item. Returns null if
     * the row is absent or on error. The notification below runs only on those null paths, since a
     * found item returns early.
     */
    public PlayNowDescriptionItem getPlayNowDescriptionItem(String playNowHashCode) {
        synchronized (lock) {
            PlayNowDescriptionItem playNowItem = null;
            try {
                openDatabase();
                String query = String.format("SELECT t1.* FROM %s t1 " +
                        "WHERE hashCode=?", "PlayNowTable");
                Cursor c = database.rawQuery(query, new String[] {String.valueOf(playNowHashCode)});
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        playNowItem = getItemFromCursor(c);
                        c.close();
                        return playNowItem;
                    }// end if; playNowDescriptionItem existed int the cursor

                    c.close();
                }// end if; cursor is not null
            } catch (Exception e) {
                log.error("PlayNowHandler", "getPlayNowDescriptionItem(%s) %s", playNowHashCode, e);
            }
            notifyPlayNowChanged();
            return null;
        }
    }

    /**
     * Deletes by songItemHashCode, so every play-now entry of each listed song goes, repeats
     * included. Returns the total number of rows deleted and notifies only if it is non-zero. An
     * error midway is logged, and the count deleted so far is returned without a notification.
     */
    public int removeSongsFromPlayNow(ArrayList<Integer> hashCodeList) {
        synchronized (lock) {
            int result = 0;
            try {
                openDatabase();
                for (Integer songItemHashCode : hashCodeList) {
                    String whereClause = String.format("%s = ?", "songItemHashCode");
                    String[] whereArgs = new String[]{
                            String.valueOf(songItemHashCode)
                    };
                    result += database.delete("PlayNowTable", whereClause, whereArgs);
                }
                if (result != 0) {
                    notifyPlayNowChanged();
                }
            } catch (Exception e) {
                log.error("PlayNowHandler", "removeFromPlayNow(%s) %s", hashCodeList, e);
            }
            return result;
        }
    }

    /**
     * Returns the row just before item in list order, or in shuffle order when shuffleOn. If
     * nothing lies before it, or on error, it falls back to getNextSong(null, shuffleOn), the
     * lowest non-negative position, so stepping back from the first song returns the first song
     * again.
     */
    public PlayNowDescriptionItem getPreviousSong(PlayNowDescriptionItem item, boolean shuffleOn) {
        synchronized (lock) {
            PlayNowDescriptionItem playNowItem = null;
            try {
                openDatabase();
                String order = "orderNumber";
                // The current song needs a real shuffle number before the comparison, since a -1
                // would find no earlier row. The subquery takes the highest number plus one: with
                // 0 and 1 assigned the song gets 2, and with none assigned it gets -1 + 1 = 0.
                if (shuffleOn) {
                    order = "shuffleNumber";
                    // give the current song the next shuffle number if it has none yet
                    String renumberNextSong = String.format("UPDATE %s SET %s = " +
                                    "((SELECT %s FROM %s order by %s DESC LIMIT 1) + 1) WHERE %s = -1 and %s = %s",
                            "PlayNowTable", "shuffleNumber", "shuffleNumber",
                            "PlayNowTable", "shuffleNumber",
                            "shuffleNumber", "hashCode", item.hashCode());
                    database.execSQL(renumberNextSong);
                }
                String query;
                // Without an item, the row with the lowest value in the order column is taken, and
                // -1 rows are not filtered out.
                if (item == null) {
                    query = String.format("SELECT * FROM %s order by %s LIMIT 1",
                            "PlayNowTable",
                            order);
                } else {
                    // Joins every row with the current item's row and keeps those strictly before
                    // it and not -1, then takes the closest one; for example, orders 3, 4 and 6
                    // around a current 5 give 4.
                    query = String.format("SELECT t1.* FROM %s t1 " +
                                    "INNER JOIN (SELECT %s, %s FROM %s WHERE hashCode=\"%s\") t2 ON t1.%s < t2.%s WHERE t1.%s >= 0 order by %s DESC LIMIT 1",
                            "PlayNowTable",
                            "id", order,
                            "PlayNowTable", item.hashCode(),
                            order, order, order, order);
                }
                Cursor c = database.rawQuery(query,null);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        playNowItem = getItemFromCursor(c);
                        c.close();
                        return playNowItem;
                    }// end if; playNowDescriptionItem existed int the cursor

                    c.close();
                }// end if; cursor is not null
            } catch (Exception e) {
                log.error("PlayNowHandler", "getNextSong(%s) %s", item, e);
            }
        }
        // Reached after the lock block whenever no earlier row was returned; getNextSong takes the
        // lock again itself.
        return getNextSong(null, shuffleOn);
    }

    /**
     * Returns the row just after item in list or shuffle order, or the lowest non-negative row
     * when item is null. While higher positions exist it is the smallest value above the current
     * one. In list order it is null at the end, and it is null on any error.
     */
    public PlayNowDescriptionItem getNextSong(PlayNowDescriptionItem item, boolean shuffleOn) {
        synchronized (lock) {
            PlayNowDescriptionItem playNowItem = null;
            Cursor c = null;
            try {
                openDatabase();
                String order;
                if (shuffleOn) {
                    order = "shuffleNumber";
                } else {
                    order = "orderNumber";

                }
                String query;
                if (item == null) {
                    query = String.format("SELECT * FROM %s WHERE %s >= 0 order by %s LIMIT 1",
                            "PlayNowTable",
                            order,
                            order);
                } else {
                    query = String.format("SELECT t1.* FROM %s t1 " +
                                    "INNER JOIN (SELECT %s, %s FROM %s WHERE hashCode=\"%s\") t2 ON t1.%s > t2.%s WHERE t1.%s >= 0 order by %s LIMIT 1",
                            "PlayNowTable",
                            "id", order,
                            "PlayNowTable", item.hashCode(),
                            order, order, order, order);
                }
                c = database.rawQuery(query, null);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        playNowItem = getItemFromCursor(c);
                    } else if (shuffleOn) {
                        c.close();
                        if (item != null) {
                            //First, set the last item in the current shuffle sequence to the current highest+1
                            String renumberThisSong = String.format("UPDATE %s SET %s = " +
                                            "((SELECT %s FROM %s order by %s DESC LIMIT 1) + 1) WHERE %s = -1 and %s = %s",
                                    "PlayNowTable", "shuffleNumber", "shuffleNumber",
                                    "PlayNowTable", "shuffleNumber",
                                    "shuffleNumber", "hashCode", item.hashCode());
                            database.execSQL(renumberThisSong);
                        }
                        //Do another cursor query to get the next shuffle sequence (items set to -1)
                        String getShuffledSong = String.format("SELECT * FROM %s WHERE %s = -1", "PlayNowTable", order);
                        c = database.rawQuery(getShuffledSong, null);

                        if (c != null) {
                            if (c.getCount() > 0) {
                                // Picks one of the unplaced rows uniformly at random.
                                c.moveToPosition(new Random().nextInt(c.getCount()));
                                playNowItem = getItemFromCursor(c);
                                // Finds the row again by the returned item's hashCode(), so this
                                // relies on that value matching the stored hashCode column.
                                String renumberNextSong = String.format("UPDATE %s SET %s = " +
                                                "((SELECT %s FROM %s order by %s DESC LIMIT 1) + 1) WHERE %s = -1 and %s = %s",
                                        "PlayNowTable", "shuffleNumber", "shuffleNumber",
                                        "PlayNowTable", "shuffleNumber",
                                        "shuffleNumber", "hashCode", playNowItem.hashCode());
                                database.execSQL(renumberNextSong);
                            }
                        }
                    }
                    // Closes whichever cursor is current: the first one, or the cursor of the -1
                    // query after the first was closed in the shuffle branch.
                    if (c != null) {
                        c.close();
                    }
                }// end if; cursor is not null
            } catch (Exception e) {
                log.error("PlayNowHandler", "getNextSong(%s) %s", item, e);
            }
            return playNowItem;
        }
    }

    /**
     * Rebuilds an item from the cursor's current row, which must have the full table's column
     * layout. Index 1 is the stored play-now hash code, passed on so the item keeps its identity,
     * and index 3 is the serialized song. A failure, or a blob that is not a SongDescriptionItem,
     * yields null rather than an exception.
     */
    private PlayNowDescriptionItem getItemFromCursor(final Cursor c) {
        PlayNowDescriptionItem playNowDescriptionItem = null;
        try {
            int cursorId = c.getInt(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(c.getBlob(3));
            ObjectInputStream ois = inputStreamFactory.create(byteArrayInputStream);
            if (ois != null) {
                try {
                    Object object = ois.readObject();
                    if (object instanceof SongDescriptionItem) {
                        SongDescriptionItem songDescriptionItem = (SongDescriptionItem) object;
                        playNowDescriptionItem = new PlayNowDescriptionItem(songDescriptionItem, cursorId);
                    }
                } catch (IllegalStateException e) {
                    log.errorWithThrowable("PlayNowHandler", "deserialize()", e);
                }
                ois.close();
            }
            byteArrayInputStream.close();
        } catch (Exception e) {
            log.errorWithThrowable("PlayNowHandler", "getItemFromCursor()",e);
        }
        return playNowDescriptionItem;
    }

    /**
     * Returns one page of the queue along with the count of all rows. startIndex is compared with
     * orderNumber values rather than used as a row offset; for example, orders 1..10 with
     * startIndex 3 and limit 4 give orders 3..6. Rows that fail to decode appear as null entries,
     * because getItemFromCursor returns null instead of throwing.
     */
    public DescriptionContainer<DescriptionItem> getPlayNowList(int startIndex, int limit) {
        DescriptionContainer<DescriptionItem> result = new DescriptionContainer<DescriptionItem>();
        List<DescriptionItem> list = new ArrayList<DescriptionItem>();

        synchronized (lock) {
            openDatabase();
            String countSql = String.format("SELECT Count(*) FROM %s", "PlayNowTable");
            Cursor cc = database.rawQuery(countSql, null);
            if (cc != null) {
                if (cc.getCount() > 0) {
                    cc.moveToFirst();
                    result.setTotalCount(cc.getInt(0));
                }
                cc.close();
            }

            String query = String.format("SELECT * FROM %s WHERE %s >= %d order by %s LIMIT %d",
                    "PlayNowTable",
                    "orderNumber", startIndex,
                    "orderNumber", limit);
            Cursor c = database.rawQuery(query, null);

            if (c != null) {
                while (c.moveToNext()) {
                    try {
                        list.add(getItemFromCursor(c));
                    } catch (Exception e) {
                        log.errorWithThrowable("PlayNowHandler", "getPlayNowList()",e);
                    }
                }
                c.close();
            }

            result.setResultList(list);
            result.setStartItem(startIndex);
        }
        return result;
    }

    /**
     * Returns every item in list order. This projection puts hashCode at index 1 and the blob at
     * index 2, so getItemFromCursor's indexes do not fit and decoding is done inline. Rows that
     * fail to decode are skipped rather than added as null.
     */
    public List<PlayNowDescriptionItem> getAllPlayNowItems() {
        List<PlayNowDescriptionItem> list = new ArrayList<>();
        synchronized (lock) {
            openDatabase();
            String orderBy = "orderNumber";
            Cursor c = database.query("PlayNowTable",
                    new String[] { "id", "hashCode", "songItem" },
                    null, null, null, null, orderBy);
            if (c != null) {
                while (c.moveToNext()) {
                    try {
                        int hashCode = c.getInt(1);
                        ByteArrayInputStream bais = new ByteArrayInputStream(c.getBlob(2));
                        ObjectInputStream ois = inputStreamFactory.create(bais);
                        if (ois != null) {
                            try {
                                Object object = ois.readObject();
                                if (object instanceof SongDescriptionItem) {
                                    SongDescriptionItem songDescriptionItem = (SongDescriptionItem) object;
                                    list.add(new PlayNowDescriptionItem(songDescriptionItem, hashCode));
                                }
                            } catch (IllegalStateException e) {
                                log.errorWithThrowable("PlayNowHandler", "deserialize()",e);
                            }
                            ois.close();
                        }
                        bais.close();

                    } catch (Exception e) {
                        log.errorWithThrowable("PlayNowHandler", "getPlayNowList()",e);
                    }
                }
                c.close();
            }
        }
        return list;
    }

    /**
     * Returns the first or last row by orderNumber regardless of shuffle, or null when the queue
     * is empty or decoding fails. It reads the same three-column projection as getAllPlayNowItems.
     */
    public PlayNowDescriptionItem getFirstOrLastSong(boolean isFirst) {
        PlayNowDescriptionItem playNowDescriptionItem = null;
        synchronized (lock) {
            openDatabase();
            String orderBy = "orderNumber";
            Cursor c = database.query("PlayNowTable",
                    new String[] { "id", "hashCode", "songItem" },
                    null, null, null, null, orderBy);
            if (c != null) {
                boolean moveSuccess = false;
                if (isFirst) {
                    moveSuccess = c.moveToFirst();
                } else {
                    moveSuccess = c.moveToLast();
                }
                if (moveSuccess) {
                    int cursorId = c.getInt(1);
                    try {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(c.getBlob(2));
                        ObjectInputStream ois = inputStreamFactory.create(byteArrayInputStream);
                        if (ois != null) {
                            try {
                                Object object = ois.readObject();
                                if (object instanceof SongDescriptionItem) {
                                    SongDescriptionItem songDescriptionItem = (SongDescriptionItem) object;
                                    playNowDescriptionItem = new PlayNowDescriptionItem(songDescriptionItem, cursorId);
                                }
                            } catch (IllegalStateException e) {
                                log.errorWithThrowable("PlayNowHandler", "deserialize()", e);
                            }
                            ois.close();
                        }
                        byteArrayInputStream.close();
                    } catch (Exception e) {
                        log.errorWithThrowable("PlayNowHandler", "getPlayNowList()", e);
                    }
                }
                c.close();
            }
        }
        return playNowDescriptionItem;
    }

    /**
     * Closing the connection also drops the temporary table, so this empties the queue, and the
     * next call that opens the database starts from an empty table. Observers are notified outside
     * the lock, even when nothing was open.
     */
    public void closeDatabase(){
        synchronized (lock) {
            long startTime = System.currentTimeMillis();

            log.debug("PlayNowHandler", "closeDatabase");
            if (database != null && database.isOpen()) {
                    database.close();
                    // Set to null so openDatabase and isPlayNowEmpty treat the connection as gone.
                    database = null;
            } else {
                log.debug("PlayNowHandler", "closeDatabase: Database is already closed.");
            }

            long duration = System.currentTimeMillis() - startTime;
            log.debug("PlayNowHandler","clearPlayNowList: %s ms", duration);
        }
        notifyPlayNowChanged();
    }

    /**
     * Skipped when no context was injected.
     */
    private void notifyPlayNowChanged() {
        if (context != null) {
            context.getContentResolver().notifyChange(playNowUri, null);
        }
    }

    /**
     * Static, and it does not call openDatabase, so it never creates the connection. A missing or
     * closed connection counts as empty, which matches the temporary table being gone. A failing
     * query is printed and also reported as empty.
     */
    public static boolean isPlayNowEmpty(){
        synchronized (lock) {
            Cursor cursor = null;
            boolean isEmpty = true;
            if(database != null && database.isOpen()) {
                try {
                    String query = String.format("SELECT * FROM %s LIMIT 1", "PlayNowTable");
                    cursor = database.rawQuery(query, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        isEmpty = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally{
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return isEmpty;
        }
    }

    /**
     * Copies each given item's favorite flag onto the first queue entry whose song equals it, then
     * writes that entry back through updatePlayNowDescriptionItem; later repeats of the same song
     * in the queue are not changed. Each read and write takes the lock separately, so the whole
     * pass is not atomic.
     */
    public void updateFavoriteStatus(List<DescriptionItem> listDescriptionItems) {
        List<PlayNowDescriptionItem> list = getAllPlayNowItems();
        for (DescriptionItem descriptionItem : listDescriptionItems) {
            for (PlayNowDescriptionItem playNowDescriptionItem : list) {
                if (descriptionItem.equals(playNowDescriptionItem.getSongDescriptionItem())) {
                    playNowDescriptionItem.getSongDescriptionItem().setFavorite(
                            descriptionItem.isFavorite());
                    updatePlayNowDescriptionItem(playNowDescriptionItem,
                            playNowDescriptionItem.getSongDescriptionItem());
                    break;
                }
            }
        }
    }
}

/*
 * Runs one play-now queue operation against a PlayNowHandler, chosen by the requestType code given
 * at construction, and reports the outcome to a GuiCallback. onPreExecute registers the task with
 * the callback. doInBackground gets a handler from the Provider, dispatches on requestType, checks
 * the params array for each case, and wraps single-item answers into a one-element list through
 * singletonList. onPostExecute sends the integer result field for song removal; for other requests
 * it sends the list to onSuccess, or calls onError when the list is null.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

public class PlayNowTask extends AsyncTask<Object, Object, List<PlayNowDescriptionItem>> {

    /**
     * Codes 1 to 15 each select one branch in doInBackground; only ADD_TO_PLAYNOW_MEDIA_PLAYER and
     * REORDER_PLAYNOW_ITEMS are public for use outside this class.
     */
    private final static int GET_ALL_PLAYNOW_ITEMS = 1;

    private final static int ADD_TO_PLAYNOW = 2;

    private final static int GET_NEXT_SONG = 3;

    public final static int ADD_TO_PLAYNOW_MEDIA_PLAYER = 4;

    private final static int REMOVE_FROM_PLAYNOW = 5;

    private final static int UPDATE_PLAYNOW_DESCRIPTION_ITEM = 6;

    private final static int REMOVE_SONGS_FROM_PLAYNOW = 7;

    public final static int REORDER_PLAYNOW_ITEMS = 8;

    private final static int SHUFFLE_PLAYNOW_ITEMS = 9;

    private final static int GET_PREVIOUS_SONG = 10;

    private final static int GET_PLAYNOW_DESCRIPTION_ITEM = 11;

    private final static int ADD_ALL_TO_PLAYNOW = 12;

    private final static int GET_FIRST_SONG = 13;

    private final static int GET_LAST_SONG = 14;
    
    private final static int UPDATE_FAVORITE_STATUS = 15;

    /**
     * Holds the count returned by removeSongsFromPlayNow and is the only value reported for
     * REMOVE_SONGS_FROM_PLAYNOW; it stays 0 if the params check fails. Because it is volatile, the
     * write in doInBackground is visible to onPostExecute even if the two run on different
     * threads.
     */
    private volatile int result = 0;

    private final Provider<PlayNowHandler> handlerProvider;

    /**
     * Exception occurred during the async task execution.
     */
    private ModelException exception = null;

    /**
     * Callback that is used to send results to the UI layer once task completes.
     */
    private final GuiCallback<Object> callback;

    /**
     * Identifies the type of the request: get all playnow items, add songs to playnow,
     */
    private final int requestType;

    public PlayNowTask(Log log, Provider<PlayNowHandler> handlerProvider, GuiCallback<Object> callback,
            int requestType) {
        super(log);
        this.handlerProvider = handlerProvider;
        this.callback = callback;

        this.requestType = requestType;
    }

    @Override
    protected void onPreExecute() {
        callback.setTask(this);
    }

    @Override
    protected List<PlayNowDescriptionItem> doInBackground(Object... params) {
        List<PlayNowDescriptionItem> pnDescrItems = null;
        // A handler is requested from the Provider on each execution, so the task works with
        // whatever instance the provider returns at that moment.
        PlayNowHandler handler = handlerProvider.get();
        switch (requestType) {
            case GET_ALL_PLAYNOW_ITEMS:
                // Read all play-now items
                pnDescrItems = handler.getAllPlayNowItems();
                break;
            case ADD_TO_PLAYNOW:
                if (params != null && params.length > 0 && params[0] instanceof SongDescriptionItem) {
                    pnDescrItems = singletonList(handler
                            .addToPlayNow((SongDescriptionItem) params[0]));
                } else {
                    // A failed params check only logs the request and leaves the list null, which
                    // onPostExecute reports through onError.
                    mLog.debug("PlayNowTask", "mRequestType: %d, params: %s", requestType,
                            new ObjectArray(params));
                }
                break;
            case GET_NEXT_SONG:
                // With at least two params and a Boolean first, the current item comes from
                // params[1]. Otherwise the handler is asked with a null current item and params[0]
                // is cast to Boolean, which requires params to be non-null with at least one
                // element.
                if (params != null && params.length > 1 && params[0] instanceof Boolean) {
                    pnDescrItems = singletonList(handler.getNextSong((PlayNowDescriptionItem) params[1],
                            (Boolean) params[0]));
                } else {
                    pnDescrItems = singletonList(handler
                            .getNextSong(null, (Boolean) params[0]));
                }
                break;
            case ADD_TO_PLAYNOW_MEDIA_PLAYER:
                if (params != null && params.length > 0 && params[0] instanceof SongDescriptionItem) {
                    // The handler's database is closed before the song is added; this is the only
                    // difference from ADD_TO_PLAYNOW.
                    handler.closeDatabase();
                    pnDescrItems = singletonList(handler
                            .addToPlayNow((SongDescriptionItem) params[0]));
                } else {
                    mLog.debug("PlayNowTask", "mRequestType: %d, params: %s", requestType,
                            new ObjectArray(params));
                }
                break;
            case REMOVE_FROM_PLAYNOW:
                if (params != null && params.length > 0 && params[0] instanceof PlayNowDescriptionItem) {
                    boolean really_removed = handler
                            .removeFromPlayNow((PlayNowDescriptionItem) params[0]);
                    // Return the updated list of items only if the item was removed.
                    if (really_removed)
                        pnDescrItems = handler.getAllPlayNowItems();
                } else {
                    mLog.debug("PlayNowTask", "mRequestType: %d, params: %s", requestType,
                            new ObjectArray(params));
                }
                break;
            case UPDATE_PLAYNOW_DESCRIPTION_ITEM:
                if (params != null && params.length > 1
                        && params[0] instanceof PlayNowDescriptionItem
                        && params[1] instanceof SongDescriptionItem) {
                    pnDescrItems = singletonList(handler.updatePlayNowDescriptionItem(
                            (PlayNowDescriptionItem) params[0], (SongDescriptionItem) params[1]));
                } else {
                    mLog.debug("PlayNowTask", "mRequestType: %d, params: %s", requestType,
                            new ObjectArray(params));
                }
                break;
            case REMOVE_SONGS_FROM_PLAYNOW:
                if (params != null && params.length > 0 && params[0] instanceof ArrayList) {
                    // The removal count goes to the result field instead of pnDescrItems, and
                    // onPostExecute ignores the list for this request type.
                    result = handler.removeSongsFromPlayNow((ArrayList) params[0]);
                }
                break;
            case REORDER_PLAYNOW_ITEMS:
                // params[1] must also be a List for the cast to succeed. A successful reorder
                // returns the full refreshed list, while a failed one leaves null and so reaches
                // onError.
                if (params != null && params.length > 1 && params[0] instanceof List) {
                    boolean reordered = handler.reorderPlayNowDescriptionItems((List) params[0],
                            (List) params[1]);
                    if (reordered)
                        pnDescrItems = handler.getAllPlayNowItems();
                } else {
                    mLog.debug("PlayNowTask", "mRequestType: %d, params: %s", requestType,
                            new ObjectArray(params));
                }
                break;
            case SHUFFLE_PLAYNOW_ITEMS:
                // No result is expected
                handler.shuffleOrder();
                // pnDescrItems stays null here, so onPostExecute reports even a completed shuffle
                // through onError.
                break;
            case GET_PREVIOUS_SONG:
                if (params != null && params.length > 1 && params[0] instanceof Boolean) {
                    pnDescrItems = singletonList(handler.getPreviousSong((PlayNowDescriptionItem) params[1],
                            (Boolean) params[0]));
                } else {
                    pnDescrItems = singletonList(handler.getPreviousSong(null, (Boolean) params[0]));
                }
                break;
            case GET_PLAYNOW_DESCRIPTION_ITEM:
                // Looks up a single item by its String key; a failed check is not logged here and
                // simply yields null.
                if (params != null && params.length > 0 && params[0] instanceof String) {
                    pnDescrItems = singletonList(handler
                            .getPlayNowDescriptionItem((String) params[0]));
                }
                break;
            case ADD_ALL_TO_PLAYNOW:
                // params[1] must be an Integer and is passed to addAllToPlayNow with the list from
                // params[0]. As in ADD_TO_PLAYNOW_MEDIA_PLAYER, the database is closed first, and
                // the single returned item is wrapped into a list.
                if (params != null && params.length > 1 && params[0] instanceof List) {
                    handler.closeDatabase();
                    PlayNowDescriptionItem playNowDescriptionItem = handler.addAllToPlayNow(
                            (List) params[0], (Integer) params[1]);
                    pnDescrItems = singletonList(playNowDescriptionItem);
                }
                break;
            case GET_FIRST_SONG:
                // The argument true is used for GET_FIRST_SONG and false for GET_LAST_SONG.
                pnDescrItems = singletonList(handler.getFirstOrLastSong(true));
                break;
            case GET_LAST_SONG:
                pnDescrItems = singletonList(handler.getFirstOrLastSong(false));
                break;
            case UPDATE_FAVORITE_STATUS:
                // Requires exactly one param, whereas the other cases accept extra elements;
                // pnDescrItems stays null either way, so this request also ends in onError.
                if (params != null && params.length == 1 && params[0] instanceof List) {
                    handler.updateFavoriteStatus((List) params[0]);
                }
                break;
            default:
                // Unknown codes are only logged; the null list then reaches onError.
                mLog.debug("PlayNowTask", "unsupported mRequestType: %d", requestType);
                break;
        }
        return pnDescrItems;
    }

    @Override
    protected void onPostExecute(List<PlayNowDescriptionItem> result) {
        // The branch is chosen by requestType, not by the list: for song removal, onSuccess always
        // receives the integer count, even when the params check failed and the count is still 0.
        if (requestType == REMOVE_SONGS_FROM_PLAYNOW) {
            callback.onSuccess(this.result);
        } else {
            if (result != null) {
                callback.onSuccess(result);
            } else {
                callback.onError(exception);
            }
        }
    }

    /**
     * Wraps one item in a new ArrayList, but maps a null item to a null list rather than an empty
     * one, so a handler that returns null ends up in onError.
     */
    private static List<PlayNowDescriptionItem> singletonList(final PlayNowDescriptionItem playNowDescriptionItem) {
        List<PlayNowDescriptionItem> pnDescrItems = null;
        if (playNowDescriptionItem != null) {
            pnDescrItems = new ArrayList<PlayNowDescriptionItem>();
            pnDescrItems.add(playNowDescriptionItem);
        }
        return pnDescrItems;
    }

    /**
     * A callback for the results of play-now operations.
     */
    public interface PlayNowTaskCallback extends GuiCallback<Object> {
    }
}

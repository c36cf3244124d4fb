/*
 * Content observer that turns changes in a media table into insert callbacks. The constructor
 * builds a LatestMediaLoader and calls queryLatestId once to set a starting point, passing true as
 * its second argument unless skipQuery is set. On each change it asks the loader for the latest
 * id. An id of -1 is logged as a delete or update and -2 as nothing to do; any other id fetches
 * the newest item and reports it to insertListener.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.List;

public class MediaTableObserver extends ContentObserver {

    private final Log log;

    private final LatestMediaLoader loader;

    private final LatestMediaLoader.MediaType mediaType;

    private final OnMediaInsertListener insertListener;

    public MediaTableObserver(Context context,
                              Handler handler,
                              LatestMediaLoader.MediaType mt,
                              LocalDescriptionFactory localDescriptionFactory,
                              ExcludePathsHelper excludePathsHelper,
                              LocalDescriptionHelper localDescriptionHelper,
                              Log l,
                              OnMediaInsertListener insertListener,
                              boolean skipQuery) {
        super(handler);
        this.mediaType = mt;
        this.insertListener = insertListener;
        log = l;
        loader = new LatestMediaLoader(context,
                handler,
                localDescriptionFactory,
                excludePathsHelper,
                localDescriptionHelper,
                log,
                insertListener);
        loader.queryLatestId(mediaType, !skipQuery);
    }

    @Override
    public void onChange(boolean selfChange) {
        // The older callback passes a null Uri, so both callback forms run the same code.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        log.debug("MediaTableObserver", "selfChange: %b", selfChange);
        try {
            long id = loader.queryLatestId(mediaType, false);
            if (id == -1) {
                log.debug("MediaTableObserver",
                        "%s, delete / update happens",
                        mediaType);
            } else if (id == -2) {
                log.debug("MediaTableObserver", "%s, do nothing", mediaType);
            } else {
                DescriptionItem item = loader.queryLatestItem(mediaType);

                if (insertListener != null && item != null) {
                    // A non-zero size is reported with a position from getSavedMaxId cast to int;
                    // a zero size uses the plain insert callback.
                    if (item.getFileSize() != 0) {
                        insertListener.onMediaInsertedAtPosition(mediaType,
                                item,
                                (int) LatestMediaLoader.getSavedMaxId(mediaType));
                    } else {
                        insertListener.onMediaInserted(mediaType, item);
                    }
                }
                if (item != null) {
                    log.debug("MediaTableObserver",
                            "%s, insert happens, id: %d, item.fileSize: %d",
                            mediaType,
                            id,
                            item.getFileSize());
                }
            }
        } catch (Throwable tw) {
            // Every Throwable is caught and logged, so a failing query does not propagate out of
            // onChange.
            log.debug("MediaTableObserver", "Throwable: %s", tw);

        }
    }

    /**
     * Receives newly inserted media; the loader is given the same listener as this observer, so it
     * may call these methods too.
     */
    interface OnMediaInsertListener {
        void onMediaInserted(LatestMediaLoader.MediaType mediaType, DescriptionItem item);

        void onMediaListInserted(LatestMediaLoader.MediaType mediaType, List<DescriptionItem> items);

        void onMediaInsertedAtPosition(LatestMediaLoader.MediaType mediaType, DescriptionItem item, int position);
    }
}

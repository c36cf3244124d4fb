/*
 * Keeps a list of SingleFileObserver instances, one per watched path, each created with this
 * object and the same fixed mask so it can report to listener. The constructor only creates the
 * observers; startWatchingAll must be called to start them, whereas addObservedPath starts its new
 * observer at once. stopWatchingAll stops every observer in the list.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

@Singleton
public class MediaFileObserver {

    /**
     * Told of each watched file or folder that is deleted, with the event bits and its full path.
     */
    public interface OnMediaChangedListener {
        void onMediaDeleted(int event, String filePath);
    }

    /**
     * Changed only by the constructor and addObservedPath.
     */
    private ArrayList<SingleFileObserver> fileObservers;

    OnMediaChangedListener listener;

    private final Log log;

    public MediaFileObserver(Log log, List<String> paths, int mask, OnMediaChangedListener l) {
        super();
        this.log = log;
        fileObservers = new ArrayList<SingleFileObserver>();
        for (String path : paths) {
            fileObservers.add(new SingleFileObserver(this, path, 1536));
        }

        listener = l;
    }

    /**
     * When an existing observer equals the new one under SingleFileObserver's equals, it is
     * stopped and dropped first, so re-adding a path replaces its observer instead of adding a
     * second.
     */
    public final void addObservedPath(String value, int flags) {
        SingleFileObserver sNew = new SingleFileObserver(this, value, 1536);

        int index = fileObservers.indexOf(sNew);
        if (index >= 0) {
            fileObservers.get(index).stopWatching();
            fileObservers.remove(index);
            log.debug("MediaFileObserver",
                    "addObservedPath, remove old existing, path: %s", value);
        }
        fileObservers.add(sNew);
        sNew.startWatching();
    }

    public final void startWatchingAll() {
        for (SingleFileObserver fo : fileObservers) {
            fo.startWatching();
        }
    }

    public final void stopWatchingAll() {
        for (SingleFileObserver fo : fileObservers) {
            fo.stopWatching();
        }
    }

}

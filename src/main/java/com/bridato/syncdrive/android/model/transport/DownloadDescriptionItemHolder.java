/*
 * Collects the description items of one restore download in a shared list and reports the total
 * size still pending. When the download ends, it saves a copy of the list, records the download
 * date, notifies the finish callback and resets the session. Skip, failure and overwrite flags and
 * a selection container travel with the same session. setRestoring notifies a weakly held listener
 * on every call, and onDownloadFinished always ends with a false call.
 */
package com.bridato.syncdrive.android.model.transport;

import android.content.Context;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.OnUploadDownloadFinished;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.SelectedItemsContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Description_Item_Holder which is used for restoring from backup
 */
@Singleton
public class DownloadDescriptionItemHolder {
    /**
     * Each call on this list locks the list itself, while the synchronized methods below lock the
     * holder, which is a different monitor.
     */
    private final List<DescriptionItem> items = Collections
            .synchronizedList(new ArrayList<DescriptionItem>());
    private final Context context;
    private final LocalDataEndPoint localDataEndPoint;
    private final Log log;
    private boolean itemsChanged = false;
    private boolean skipped = false;
    private boolean failed = false;
    private volatile boolean overwrite = false;

    private final SelectedItemsContainer selectedItems = new SelectedItemsContainer();
    private final Converter converter;
    private OnUploadDownloadFinished finishedCallback = null;

    private final PreferenceManager preferenceManager;

    /**
     * Read by isRestoring without a lock, so the flag is volatile.
     */
    private volatile boolean restoring;

    /**
     * Kept weakly: once the listener has been garbage collected, setRestoring finds null and
     * notifies no one.
     */
    private WeakReference<DownloadDescriptionItemHolder$OnRestoreChangeListener> restoreListener;

    @Inject
    public DownloadDescriptionItemHolder(Context context,
            LocalDataEndPoint localDataEndPoint, Log log,
            Converter converter, PreferenceManager preferenceManager) {

        this.context = context;
        this.localDataEndPoint = localDataEndPoint;
        this.log = log;
        this.converter = converter;
        this.preferenceManager = preferenceManager;
    }

    public final boolean isRestoring() {
        return restoring;
    }

    /**
     * The flag is stored first, then onRestoreStarted runs for true or onRestoreFinished for
     * false, on the caller's thread, even when the value did not change.
     */
    public final void setRestoring(boolean isRestoring) {
        restoring = isRestoring;
        DownloadDescriptionItemHolder$OnRestoreChangeListener listener = null;
        if (restoreListener != null) {
            listener = restoreListener.get();
        }
        if (listener == null) {
            return;
        }
        if (restoring) {
            listener.onRestoreStarted();
        } else {
            listener.onRestoreFinished();
        }
    }

    public final List<DescriptionItem> getItems() {
        return items;
    }

    /**
     * An item already present by equals is not added again, but itemsChanged is still set.
     */
    public final synchronized void addItem(DescriptionItem item) {
        if (!items.contains(item)) {
            items.add(item);
        }
        itemsChanged = true;
    }

    /**
     * Only items whose state equals PENDING count. For example, pending items of sizes 100 and 50
     * plus one item in another state give 150; an empty list gives 0.
     */
    public final synchronized long getPendingSize() {
        long size = 0;
        for (DescriptionItem item : items) {
            if (DescriptionItem.DescriptionItemState.PENDING.equals(item.getState())) {
                size += item.getContentType().getSize();
            }
        }
        return size;
    }

    public final synchronized void onDownloadFinished() {
        log.debug("util.DownloadDescriptionItemHolder", "onDownloadFinished(): save list to file");
        itemsChanged = false;
        // A copy goes to fetchLocalItems under the name "lastdownload", so the clear further down
        // cannot empty what that call received.
        List<DescriptionItem> copyList = new ArrayList<DescriptionItem>(items);
        localDataEndPoint.fetchLocalItems(context, copyList, "lastdownload");
        Date date = new Date();
        preferenceManager.setLastDownloadDate(converter.convert(date));

        // The callback runs while the items are still in the list; they are cleared only
        // afterwards, together with overwrite, before the restore-finished notice.
        if (finishedCallback != null) {
            finishedCallback.onUploadDownloadFinished();
        }
        items.clear();
        overwrite = false;
        setRestoring(false);
    }

    public final synchronized void cancelItem(DescriptionItem item) {
        log.debug("util.DownloadDescriptionItemHolder", "cancelItem()");
        // The item is marked failed in place and stays in the list.
        item.setFailed();
    }

    public final SelectedItemsContainer getSelectedItems() {
        return selectedItems;
    }

    public final boolean isSkipped() {
        return skipped;
    }

    public final void setSkipped(boolean s) {
        skipped = s;
    }

    public final boolean isFailed() {
        return failed;
    }

    public final void setFailed(boolean failed) {
        log.debug("util.DownloadDescriptionItemHolder", "setIsFailed was: %b will be: %b", this.failed, failed);
        this.failed = failed;
    }

    /**
     * Set when the user chose to overwrite a file that already exists on the device; holds until the
     * download session finishes.
     */
    public final boolean isOverwrite() {
        return overwrite;
    }

    public final void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public final void setRestoreChangeListener(DownloadDescriptionItemHolder$OnRestoreChangeListener listener) {
        if (listener != null) {
            this.restoreListener = new WeakReference<DownloadDescriptionItemHolder$OnRestoreChangeListener>(listener);
        } else {
            this.restoreListener = null;
        }
    }
}

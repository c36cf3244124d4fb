/*
 * Checks in the background whether the user has anything to restore, and then posts a notification
 * and reports a boolean to a GUI callback. Something counts as restorable when a one-page search
 * finds a file, or when the server message store holds a nonzero SMS, MMS or call count.
 * onPreExecute sets a preference flag before the check runs, and doInBackground produces the
 * boolean. onPostExecute chooses the notification id from the mctTransferPending flag, so
 * setMctTransferPending must be called before the task finishes. An exception thrown during the
 * check is stored in a field and sends the callback to onError instead of onSuccess.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;

import javax.inject.Inject;
import javax.inject.Provider;

public class RestoreNotificationTask extends AbstractRestoreTask {

    private final Provider<SearchManager> searchManagerProvider;
    private final ServerMessageStore messageStore;
    private final PreferencesEndPoint preferences;
    private final GuiCallback<Boolean> callback;
    private final NotificationCreator notificationCreator;
    private NotificationManager notificationManager;

    /**
     * Written only by hasRestorableContent when it catches an exception and read later in
     * onPostExecute; any non-null value sends the callback to onError, while the result itself
     * stays false.
     */
    private Exception exception;
    private boolean mctTransferPending;

    @Override
    protected Object doInBackground(Object[] params) {
        return hasRestorableContent();
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean hasContent = (Boolean) result;
        if (hasContent != null && hasContent) {
            mLog.debug("RestoreNotificationTask", "Displaying Restore notification");
            int id;
            // When content is found, the flag only decides which notification id is used; the same
            // id goes to both createNotification and notifyWithVisibility, so the notification is
            // posted under the id it was built with.
            if (mctTransferPending) {
                id = 62250;
            } else {
                id = 20750;
            }
            final Notification notification = notificationCreator.createNotification(id);
            NotificationUtils.notifyWithVisibility(notificationManager, id, notification);
        } else {
            // With no content, a pending transfer still gets its own notification; with neither,
            // nothing is posted and only the exception state is logged.
            if (mctTransferPending) {
                mLog.debug("RestoreNotificationTask", "Displaying MCT Transfer notification");
                final Notification notification =
                        notificationCreator
                                .createNotification(42220);
                NotificationUtils.notifyWithVisibility(notificationManager, 42220,
                        notification);
            }
            if (exception != null) {
                mLog.debug("RestoreNotificationTask", "Exception: %s", exception);
            } else {
                mLog.debug("RestoreNotificationTask", "Exception: None");
            }
        }
        if (callback != null) {
            // A caught exception always takes precedence, so the callback gets onError with that
            // exception rather than onSuccess(false).
            if (hasContent != null && exception == null) {
                callback.onSuccess(hasContent);
            } else {
                callback.onError(exception);
            }
        } else {
            mLog.error("RestoreNotificationTask", "callback is null");
        }
    }

    @Inject
    public RestoreNotificationTask(Log log,
            Context context,
            ApiConfigManager apiConfigManager,
            ServerMessageStore messageStore,
            Provider<SearchManager> searchManagerProvider,
            NotificationCreator notificationCreator,
            PreferencesEndPoint preferences,
            GuiCallback<Boolean> callback) {
        super(log, apiConfigManager);
        this.searchManagerProvider = searchManagerProvider;
        this.messageStore = messageStore;
        this.preferences = preferences;
        this.callback = callback;
        this.notificationCreator = notificationCreator;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    protected void onPreExecute() {
        // Set before the background check begins, so the flag is recorded whether the check later
        // finds content, finds nothing or fails.
        preferences.putBoolean("restore_notif_chk_attempted", true);
    }

    private Boolean hasRestorableContent() {
        Boolean result = false;
        try {
            ItemRepositoryQuery itemRepositoryQuery = createItemRepositoryQuery();
            FolderDetailQueryParameters params = createQueryParameters(1);
            // The cancellation checks skip the network search and the message store lookup, and a
            // task cancelled before either one returns false.
            if (!isCancelled()) {
                params.setPage(1);
                SearchManager searchManager = searchManagerProvider.get();
                // Only the first page of results is fetched; a single file on it is enough to
                // return true, and the message store is then not read.
                if (searchManager.search(itemRepositoryQuery, params).getFiles().size() != 0) {
                    result = true;
                    mLog.debug("RestoreNotificationTask", "Found a file, returning true");
                }
            }

            if (!isCancelled() && !result) {
                MessagesCounts counts = messageStore.getCounts();
                // A null counts object is treated as nothing to restore, not as an error.
                if (counts != null && (counts.getSmsCount() > 0
                        || counts.getMmsCount() > 0 || counts.getCallCount() > 0)) {
                    result = true;
                    mLog.debug("RestoreNotificationTask", "Found something in the MessageStore, returning true");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.exception = e;
        }
        return result;
    }

    public final void setMctTransferPending(boolean transferPending) {
        this.mctTransferPending = transferPending;
    }
}

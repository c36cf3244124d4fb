/*
 * Runs a restore in the task's background step while holding a partial wake lock: first SMS and
 * MMS, then call logs, then any media items, which go to the download helper. Each message or
 * call-log phase gets a FutureTask from the message manager and runs it on the same thread. The
 * task is kept in a field so that onRestoreCancelled, reached through the message looper thread,
 * can cancel it. Before each phase the listener is told the current kind and the kinds still
 * pending. The description item holder's restoring flag is set at the start and cleared on
 * failure, on cancellation, on completion, or at the end when there is no media to download. After
 * the message phase, checkDefaultSmsApp may pass the default SMS role to another app.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Telephony;
import android.text.TextUtils;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.sms.SmsApplication;
import com.bridato.syncdrive.android.model.sms.SmsApplication$SmsApplicationData;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.MessageLooperThread$RestoreActionListener;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.ui.gui.activities.ComposeSmsActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.messaging.NoConfirmationSendService;
import com.bridato.syncdrive.android.ui.messaging.PushReceiver;
import com.bridato.syncdrive.android.ui.messaging.SmsReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * This task is also the message looper thread's restore action listener, but it is registered only
 * during the message and call-log phases.
 */
public class RestoreTask extends AsyncTask<Void, Void, Boolean> implements Constants,
        MessageLooperThread$RestoreActionListener {

    private final Context context;

    private final PackageManager packageManager;

    private final PreferencesEndPoint preferences;

    private final DefaultSmsAppUtils smsAppUtils;

    private final MessageManager messageManager;

    /**
     * Non-null while the message phase is set up or running, so onRestoreCancelled can cancel it;
     * it is set back to null only after a normal finish.
     */
    FutureTask<Boolean> messageTask;

    FutureTask<Boolean> callLogTask;

    private final DownloadHelper downloadHelper;

    private final SyncUtils syncUtils;

    private final PowerManager.WakeLock wakeLock;

    private final DownloadDescriptionItemHolder descriptionItemHolder;

    private final MessageLooperThread messageLooperThread;

    private final RestoreTask$RestoreTaskListener listener;

    private final MessagesCounts messagesCounts;

    private final boolean restoreMessages;

    private final boolean restoreCallLogs;

    private final List<DescriptionItem> mediaItems;

    private final boolean replaceExisting;

    /**
     * One random id per task instance, passed to both the message restore and the call-log
     * restore.
     */
    private final String sessionId = UUID.randomUUID().toString();

    @Inject
    public RestoreTask(Context context, Log log, PackageManager packageManager, PreferencesEndPoint preferences,
            DefaultSmsAppUtils smsAppUtils, MessageManager messageManager, DownloadHelper downloadHelper,
            SyncUtils syncUtils, PowerManager manager, DownloadDescriptionItemHolder descriptionItemHolder,
            MessageLooperThread messageLooperThread, RestoreTask$RestoreTaskListener listener,
            MessagesCounts messagesCounts, boolean restoreMessages, boolean restoreCallLogs,
            List<DescriptionItem> mediaItems, boolean replaceExisting) {
        super(log);
        this.context = context;
        this.packageManager = packageManager;
        this.preferences = preferences;
        this.smsAppUtils = smsAppUtils;
        this.messageManager = messageManager;
        this.syncUtils = syncUtils;
        this.downloadHelper = downloadHelper;
        this.descriptionItemHolder = descriptionItemHolder;
        this.messageLooperThread = messageLooperThread;
        this.listener = listener;
        this.messagesCounts = messagesCounts;
        this.restoreMessages = restoreMessages;
        this.restoreCallLogs = restoreCallLogs;
        this.mediaItems = mediaItems;
        this.replaceExisting = replaceExisting;
        // A partial wake lock keeps the CPU running with the screen off; it is acquired and
        // released only inside runRestore.
        this.wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RESTORE");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return runRestore();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only logs; the Boolean result is not passed to the listener here.
        mLog.debug("RestoreTask", "onPostExecute.called");
    }

    private Boolean runRestore() {
        Boolean success = true;
        try {
            syncUtils.acquireWakeLock(wakeLock, "RestoreTask");
            descriptionItemHolder.setRestoring(true);
            messageLooperThread.addListener(this);
            // Example: with messages and call logs on and two media items, the list is [MSG,
            // CALLLOGS, MEDIA]; the listener then sees MSG with [CALLLOGS, MEDIA], then CALLLOGS
            // with [MEDIA].
            List<RestoreTask$RestoreType> remainingRestores = new ArrayList<RestoreTask$RestoreType>();
            if (restoreMessages) {
                remainingRestores.add(RestoreTask$RestoreType.MSG);
            }
            if (restoreCallLogs) {
                remainingRestores.add(RestoreTask$RestoreType.CALLLOGS);
            }
            if (mediaItems != null && mediaItems.size() > 0) {
                remainingRestores.add(RestoreTask$RestoreType.MEDIA);
            }
            if (restoreMessages) {
                // Removing before notifying means the list passed on holds only the kinds that
                // come after the current one.
                remainingRestores.remove(RestoreTask$RestoreType.MSG);
                listener.notifyTypeRestoring(RestoreTask$RestoreType.MSG, remainingRestores);
                mLog.debug("RestoreTask", "to restore messages");
                success = restoreMessages();
                // A failed phase ends the run, so later phases, media included, are skipped.
                if (!success) {
                    descriptionItemHolder.setRestoring(false);
                    return false;
                }
            }
            if (restoreCallLogs) {
                remainingRestores.remove(RestoreTask$RestoreType.CALLLOGS);
                listener.notifyTypeRestoring(RestoreTask$RestoreType.CALLLOGS, remainingRestores);
                mLog.debug("RestoreTask", "to restore call logs");
                success = restoreCallLogs();
                if (!success) {
                    descriptionItemHolder.setRestoring(false);
                    return false;
                }
            }
            // Unregistered before media starts, so the looper's cancel and complete callbacks
            // reach this task only during the message and call-log phases.
            messageLooperThread.removeListener(this);
            if (mediaItems != null && mediaItems.size() > 0) {
                remainingRestores.clear();
                // The finally block below clears the restoring flag only when there are no media
                // items, so on this path the flag stays set.
                downloadHelper.downloadItems(mediaItems, true, replaceExisting);
            }
        } catch (Throwable e) {
            // Any failure lands here and returns false, including a CancellationException that a
            // cancelled FutureTask's get throws.
            success = false;
            e.printStackTrace();
            descriptionItemHolder.setRestoring(false);
        } finally {
            // The wake lock is released on every exit, the early returns included.
            syncUtils.releaseWakeLock(wakeLock, "RestoreTask");
            if (mediaItems == null || mediaItems.size() == 0) {
                descriptionItemHolder.setRestoring(false);
            }
        }
        return success;
    }

    private boolean restoreMessages() {
        boolean ret = false;

        List<MessageType> messageTypes = new ArrayList<MessageType>();
        messageTypes.add(MessageType.SMS);
        messageTypes.add(MessageType.MMS);

        // SMS and MMS are restored in one call. The second argument is the inverse of
        // replaceExisting, and the SMS plus MMS count goes last; for example, 40 SMS and 5 MMS
        // give 0 and 45.
        messageTask = messageManager.restore(listener, !replaceExisting, messageTypes, sessionId, 0,
                messagesCounts.getSmsCount() + messagesCounts.getMmsCount());

        try {
            // run does the work on this thread, so get returns at once afterwards; cancel(true)
            // from onRestoreCancelled interrupts this thread.
            messageTask.run();
            ret = messageTask.get().booleanValue();
            messageTask = null;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // A CancellationException thrown by the work itself is swallowed and the phase yields
            // false; any other cause is rethrown unchecked. If the future itself was cancelled,
            // get throws CancellationException directly, and it passes up to runRestore.
            if (!(e.getCause() instanceof CancellationException)) {
                throw new RuntimeException(e.getCause());
            }
        } finally {
            // Runs after every message restore whatever the outcome, so the role hand-off is
            // attempted even after a failure or cancellation.
            checkDefaultSmsApp();
        }
        return ret;
    }

    /**
     * If this app is the default SMS app, hands that role to another SMS app and disables this app's SMS
     * components.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    private void checkDefaultSmsApp() {
        // Nothing happens unless the SMS utils report that the default-app role is required.
        if (smsAppUtils.isDefaultSmsAppRequired()) {
            mLog.verbose("RestoreTask", "> checkNotDefaultSmsApp");

            String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(context);
            if (defaultSmsApp.equals(context.getPackageName())) {
                // The app saved under previousDefaultSmsApp is preferred if it is still installed.
                String otherSmsApp = preferences.getString("previousDefaultSmsApp");
                if (TextUtils.isEmpty(otherSmsApp) || !isPackageInstalled(otherSmsApp)) {
                    // Saved default app is missing or not available anymore; find any other available app
                    Collection<SmsApplication$SmsApplicationData> allSmsApps =
                            SmsApplication.getSmsApplications(context);
                    otherSmsApp = null;
                    // Takes the first listed SMS app whose package differs from this one; the
                    // order is whatever getSmsApplications returns.
                    for (SmsApplication$SmsApplicationData smsApplicationData : allSmsApps) {
                        mLog.debug("RestoreTask", "smsApplicationData = %s", smsApplicationData);
                        if (!context.getPackageName().equals(smsApplicationData.packageName)) {
                            otherSmsApp = smsApplicationData.packageName;
                            break;
                        }
                    }
                }

                // If no other SMS app is found, the role stays with this app and no components are
                // disabled.
                if (otherSmsApp != null) {
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, otherSmsApp);
                    // NEW_TASK is needed because the context may not be an activity; the system
                    // then shows the change-default prompt to the user.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);

                    // Components are disabled right after the prompt is started, without waiting
                    // for the user's answer.
                    disableComponent(SmsReceiver.class);
                    disableComponent(PushReceiver.class);
                    disableComponent(ComposeSmsActivity.class);
                    disableComponent(NoConfirmationSendService.class);
                }
            }

            mLog.verbose("RestoreTask", "< checkNotDefaultSmsApp");
        }
    }

    private void disableComponent(Class componentName) {
        ComponentName cn = new ComponentName(context, componentName);
        // DONT_KILL_APP keeps this process alive while the component state changes.
        packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private boolean isPackageInstalled(String packagename) {
        try {
            // An unknown package makes the lookup throw NameNotFoundException, which maps to
            // false.
            packageManager.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean restoreCallLogs() {
        boolean ret = false;

        List<MessageType> messageTypes = new ArrayList<MessageType>();
        messageTypes.add(MessageType.CALL);
        // Call logs pass the call count in the fifth argument and 0 in the last, the reverse of
        // the message phase, and no default SMS check follows.
        callLogTask = messageManager.restore(listener, !replaceExisting, messageTypes, sessionId,
                messagesCounts.getCallCount(), 0);

        try {
            callLogTask.run();
            ret = callLogTask.get().booleanValue();
            callLogTask = null;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            if (!(e.getCause() instanceof CancellationException)) {
                throw new RuntimeException(e.getCause());
            }
        }

        return ret;
    }

    @Override
    public final void onRestoreCancelled() {
        try {
            mLog.debug("RestoreTask", "onRestoreCancelled.called");
            // Only a task that exists and has not finished is cancelled; cancel(true) also
            // interrupts the thread running it inside runRestore.
            if (messageTask != null && !messageTask.isDone()) {
                messageTask.cancel(true);
            }

            if (callLogTask != null && !callLogTask.isDone()) {
                callLogTask.cancel(true);
            }
        } finally {
            // Inside finally, both flag updates happen even if a cancel call throws.
            listener.setRestoring(true);
            descriptionItemHolder.setRestoring(false);
        }
    }

    @Override
    public final void onRestoreCompleted() {
        mLog.debug("RestoreTask", "onRestoreCompleted.called");
        // Clears only the holder's flag; the listener is not told here.
        descriptionItemHolder.setRestoring(false);
    }

}

/*
 * Service, both bound and started, that turns intent actions into restore control steps. The
 * confirm actions open a cancel or resume screen as a new activity. The do actions call
 * cancelRestore or resumeMessageRestore on the injected MobileContentTransfer. Any other action is
 * only logged. Binding returns a local binder that holds this instance for in-process clients.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mctService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.MobileContentTransfer;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;

public class MediaTransferService extends InjectedService implements Constants {

    @Inject
    MobileContentTransfer mobileContentTransfer;
    /**
     * Created once per service instance and returned from every onBind call.
     */
    private final IBinder binder = new MediaTransferService$MediaTransferServiceLocalBinder(this);

    @Inject
    Log mLog;


    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        mLog.debug("MediaTransferService", "Action: %s", action);
        if ("confirm_cancel".equals(action)) {
            Intent cancelIntent = new Intent("com.minonia.p2p.CancelRestore");
            // An activity started from a Service context needs FLAG_ACTIVITY_NEW_TASK, because
            // there is no calling activity task to join.
            cancelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(cancelIntent);
        } else if ("do_cancel".equals(action)) {
            mobileContentTransfer.cancelRestore();
        } else if ("confirm_resume".equals(action)) {
            Intent resumeIntent = new Intent("com.minonia.p2p.ResumeRestore");
            // Uses the count sent with the intent, or the messages still to restore when none was sent.
            resumeIntent.putExtra("remaining_count", intent.getIntExtra("remaining_count", mobileContentTransfer.getMessagesToRestoreCount()));
            resumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(resumeIntent);
        } else if ("do_resume".equals(action)) {
            mobileContentTransfer.resumeMessageRestore();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

}

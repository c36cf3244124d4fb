/*
 * Shows an error dialog and, while setting up its view, resets the app through the sync service
 * and then starts a logout. initView calls resetApp, which builds a callback, gets a service
 * handler from the injected factory and issues RESET_APP. When the callback reports RESET_APP
 * success, runLogoutTask starts the logout task. The dialog text depends on the "errorCode" extra,
 * and the OK button closes the activity.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.nab.NabBaseActivity;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;

import java.util.Map;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

public class ErrorDialogActivity extends NabBaseActivity {

    /**
     * Assigned by prepareNabCallBack and handed to the service handler when the handler is
     * constructed.
     */
    NabCallback mNabCallback;

    NabSyncServiceHandler serviceHandler;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dl_error_dialog);
    }

    @Override
    public void initView() {
        // Runs before any view lookup, so the reset request is sent whichever error text is shown.
        resetApp();

        DialogTitle dialogTitle = (DialogTitle) findViewById(R.id.rename_title);
        DialogButtons dialogButtons = (DialogButtons) findViewById(R.id.buttons);
        TextView dialogBody = (TextView) findViewById(R.id.dialog_text_body);
        dialogBody.setVisibility(View.VISIBLE);
        // Only code 4551 selects the NAB title and retry text. Missing extras, a missing key
        // (which getInt reads as 0) or any other code fall back to the generic error texts.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt(
                "errorCode") == 4551) {
            dialogTitle.setTitleResource(R.string.NABError);
            dialogBody.setText(getString(R.string.generic_error_retry));
        } else {
            dialogTitle.setTitleResource(R.string.Error);
            dialogBody.setText(R.string.dl_error1);
        }
        dialogButtons.showFirstButton(getString(R.string.ok), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On HONEYCOMB or lower, a local SendFinishAction broadcast is sent before
                // finishing. Newer versions only finish this activity.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    Intent finishActivity = new Intent();
                    finishActivity.setAction("com.vcast.mediamanager.SendFinishAction");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                            finishActivity);
                }
                finish();
            }
        });

    }

    @Inject
    LogOutTaskFactory mLogOutTaskFactory;

    private void resetApp() {
        mNabUtil.setLoggedOutFalse();
        // This must come before the handler is created, because the factory receives mNabCallback
        // at construction and would otherwise get null or an older callback.
        prepareNabCallBack();
        serviceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(mNabCallback);
        serviceHandler.makeServiceCall(NabActions.RESET_APP, null);
    }

    private void prepareNabCallBack() {
        mNabCallback = new NabCallback() {

            @Override
            public void onNabCallFail(NabException e) {
            }

            @Override
            public void onNabCallSuccess(int operation, Map<String, Object> resultMap) {
                switch (operation) {

                    // Completion of the service call issued by resetApp()
                    case NabActions.RESET_APP:
                        runLogoutTask();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    protected void runLogoutTask() {
        // The receiver only defers to the base ResultReceiver, so the logout result is not acted
        // on here. With a null Handler, onReceiveResult would run on whichever thread sends the
        // result.
        mLogOutTaskFactory.createLogOutTaskWithoutExit(getApplicationContext(), true,
                new ResultReceiver(null) {

                    @Override
                    protected void onReceiveResult(int resultCode,
                            Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                    }
                }, false).execute();
    }
}

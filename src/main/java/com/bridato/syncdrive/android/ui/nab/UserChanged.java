/*
 * Screen shown when the signed-in user has changed, offering only a reset button; back is
 * disabled. The reset button starts three things: a logout task, a LocalContentsTask and a
 * RESET_APP call through the sync service handler. The callback finishes the screen when that call
 * succeeds. prepareNabCallBack must run before the handler is created, because the factory is
 * given mNabCallBack. A failed call is ignored, which leaves the user on this screen.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.Util.AsyncTaskHandler;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTask;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

public class UserChanged extends NabBaseActivity {

    private NabSyncServiceHandler serviceHandler;
    private NabCallback mNabCallBack;

    @Inject
    LogOutTaskFactory mLogOutTaskFactory;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    Provider<LocalDescriptionChecker> mLocalDescriptionCheckerProvider;

    @Inject
    LocalMediaScanner mLocalMediaScanner;

    @Inject
    AsyncTaskHandler mAsyncTaskHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prepareNabCallBack();

        serviceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(mNabCallBack);

        setContentView(R.layout.user_changed_0103);
        setTitle(R.string.user_changed_title);
        Button resetApp = (Button) findViewById(R.id.reset_account);
        resetApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                resetApp();
            }
        });
    }

    @Override
    public  void initView() {

    }

    /**
     * Left empty so that back cannot leave the screen. The user can only get past it through
     * reset.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void prepareNabCallBack() {
        // Only RESET_APP succeeding closes the screen. Results for other requests are ignored.
        mNabCallBack = new NabCallback() {

            @Override
            public void onNabCallSuccess(int request, Map<String,Object> data) {
                switch (request) {

                    case NabActions.RESET_APP:
                        finish();
                        break;
                    
                default:
                    break;
                }
            }

            @Override
            public void onNabCallFail(NabException pException) {

            }
        };
    }

   /**
    * The three steps are started one after another without waiting. Only the service call's
    * success finishes the activity.
    */
   final void resetApp() {
      runLogoutTask();
      // The null argument is passed as the task's fourth constructor parameter.
      mAsyncTaskHandler.executeAsyncTask(new LocalContentsTask(getApplicationContext(), mLog, mLocalDescriptionCheckerProvider, null), new Void[0]);
      serviceHandler.makeServiceCall(NabActions.RESET_APP, null);
   }

    private void runLogoutTask() {
        // Because the receiver is built with a null handler, onReceiveResult runs on whichever
        // thread sends the result. Whatever the result code, it resets the application state and
        // stops media scanning.
        mLogOutTaskFactory.createLogOutTask(getApplicationContext(), true, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
               super.onReceiveResult(resultCode, resultData);
                ((SyncDrive)getApplication()).resetApplicationState();
               mLocalMediaScanner.stopScanning();
            }
        }).execute();
    }
}

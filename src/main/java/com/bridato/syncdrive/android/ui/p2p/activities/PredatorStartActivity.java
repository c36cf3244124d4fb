package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.MobileContentTransferServiceWrapper;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

/**
 * Receive start screen; pressing start begins a WiFi transfer as the client side, the new phone that
 * takes the old phone's content.
 */
public class PredatorStartActivity extends MctAbstractStartupActivity {

    @Inject
    MobileContentTransferServiceWrapper mobileContentTransferServiceWrapper;

    @Override
    protected final Object getLogTag() {
        return "MCT_ToOrFrom";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_receive);
        applyDataCollectionDeviceSettings();
        findViewById(R.id.mct_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWifiTransfer("client.screen");
            }
        });
        // The pin is cleared and mobile data switched off for the transfer as soon as the screen
        // is created, before start is pressed.
        mobileContentTransferServiceWrapper.clearPin();
        autoConnectHandler.toggleMobileData(false, true);
        setHeaderText(R.string.mct_header_receive);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A progress dialog left from an earlier step is dismissed whenever this screen returns to
        // the foreground.
        dismissTransparentProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}

/*
 * Shows this device's WiFi SSID, IPv4 address and server port for manual entry. The values are
 * read once in onCreate and are not refreshed while the screen stays open, and each resume records
 * "manual" as the data-collection value.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;

public class ServerIpAndPortDisplayActivity extends MctBaseActivity {

    @Override
    protected final Object getLogTag() {
        return "MCT_ManualEntrySource";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderText(R.string.mct_server_info);
        setContentView(R.layout.mct_diagnostics);
        TextView ip = (TextView) findViewById(R.id.mct_diagnostics_ip);
        TextView port = (TextView) findViewById(R.id.mct_diagnostics_port);
        TextView ssid = (TextView) findViewById(R.id.mct_diagnostics_ssid);
        String ssidString = MobileContentTransferUtils.getWifiSsid(this);
        String ipString = MobileContentTransferUtils.getIpv4Address();
        // The port the server listens on.
        int portInt = mobileContentTransfer.getServerPort();
        ip.setText(ipString);
        // The port goes through String.valueOf because setText with an int would be read as a
        // string resource id.
        port.setText(String.valueOf(portInt));
        ssid.setText(ssidString);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setDataCollectionValue("manual");
    }
}

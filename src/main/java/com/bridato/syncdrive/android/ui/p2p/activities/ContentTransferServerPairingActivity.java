/*
 * Announces the old phone on the local network once it has Wi-Fi, and shows the network name and
 * the address for the new phone. onCreate registers a local receiver for network and SSID
 * broadcasts. It then either announces at once or, when the intent says Wi-Fi is not yet
 * connected, sets waitingForWifi so that the first network broadcast calls startAnnouncing.
 * onDestroy unregisters the receiver and stops pairing only if an announcement was actually
 * started.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;

/**
 * The old phone's pairing screen: with the content served, it announces this phone on the Wi-Fi
 * network (UDP pairing) so the new phone finds it, and shows the address for manual entry. The
 * new phone's PIN request opens ContentTransferServerPinActivity; its first content request opens
 * ContentTransferServerTransferActivity.
 */
public class ContentTransferServerPairingActivity extends MctBaseActivity
{
    private TextView statusText;
    private TextView ssidText;
    private TextView addressText;
    /**
     * Set only after startPairingBroadcast has been called, so onDestroy stops pairing only when
     * there is something to stop.
     */
    private boolean announcing = false;
    /**
     * True while the announcement waits for Wi-Fi. It is cleared before startAnnouncing runs, so a
     * later network broadcast does not announce a second time.
     */
    private boolean waitingForWifi = false;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // An SSID broadcast only updates the shown network name. The other action the filter
            // lets through, the network one, starts the announcement if it is still waiting.
            if ("com.minonia.p2p.ssid".equals(intent.getAction()))
            {
                ssidText.setText(getString(R.string.mct_pairing_ssid, intent.getStringExtra("ssid")));
            }
            else if (waitingForWifi)
            {
                // the phone has joined the router: announce it now
                waitingForWifi = false;
                startAnnouncing();
            }
        }
    };

    @Override
    protected final Object getLogTag()
    {
        return "MCT_PairingSource";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the base class has already exited, the layout, the views and the receiver are never
        // set up.
        if (getExited())
        {
            return;
        }
        setContentView(R.layout.mct_server_pairing);
        setHeaderText(R.string.mct_pairing_title);
        statusText = (TextView) findViewById(R.id.mct_pairing_status);
        ssidText = (TextView) findViewById(R.id.mct_pairing_ssid);
        addressText = (TextView) findViewById(R.id.mct_pairing_address);
        findViewById(R.id.mct_pairing_manual).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchActivity(ServerIpAndPortDisplayActivity.class);
            }
        });
        IntentFilter filter = new IntentFilter("com.minonia.p2p.network");
        filter.addAction("com.minonia.p2p.ssid");
        // The receiver is local to this app and stays registered until onDestroy, through any
        // number of network and SSID broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, filter);

        // Without a Wi-Fi connection yet (an auto-connect to a router is under way), the
        // announcement waits for the network broadcast.
        waitingForWifi = !getIntent().getBooleanExtra("is.wifi.already.connected", true);
        // The extra defaults to true, so an intent that does not carry it announces at once.
        if (waitingForWifi)
        {
            statusText.setText(R.string.mct_pairing_waiting_wifi);
        }
        else
        {
            startAnnouncing();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Hands the value "auto" to the data collector each time the screen comes to the front.
        setDataCollectionValue("auto");
    }

    /**
     * Broadcasts this phone's identity, keyed by the app's package so that only this app on the new
     * phone takes it up, with the server's address and port.
     */
    private void startAnnouncing()
    {
        // The network name is optional and only fills its line. A missing address, or a port of
        // zero or below, stops here with the no-network status and nothing announced.
        String ssid = MobileContentTransferUtils.getWifiSsid(this);
        String address = MobileContentTransferUtils.getIpv4Address();
        int port = mobileContentTransfer.getServerPort();
        mLog.debug(TAG, "startAnnouncing(): ssid: %s, address: %s, port: %d", ssid, address, port);
        if (ssid != null)
        {
            ssidText.setText(getString(R.string.mct_pairing_ssid, ssid));
        }
        if (address == null || port <= 0)
        {
            statusText.setText(R.string.mct_pairing_no_network);
            return;
        }
        // Reached only when there is an address and a port to announce.
        applyDataCollectionWifiSettings();
        addressText.setText(getString(R.string.mct_pairing_address, address, port));
        statusText.setText(R.string.mct_pairing_waiting_source);
        String displayName = mPreferencesEndPoint.getBoolean(MctSendActivity.PREF_FRIENDS_CAN_SEE_ME)
            ? Build.MODEL : address;
        // The role string "source" marks this phone as the sending side. The name, address and
        // port match what the screen shows.
        mobileContentTransfer.startPairingBroadcast(0, getPackageName(), "source", displayName, address, port);
        announcing = true;
    }

    @Override
    protected void onDestroy()
    {
        // The receiver goes first, so no late network broadcast can start a new announcement while
        // pairing is being stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
        if (announcing)
        {
            mobileContentTransfer.stopPairing();
        }
        super.onDestroy();
    }
}

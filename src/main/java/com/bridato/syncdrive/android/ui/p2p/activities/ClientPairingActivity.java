/*
 * The screen reacts to two groups of broadcasts. The network and SSID ones are registered in
 * onCreate and kept until onDestroy. The server-found and PIN ones are registered on each resume
 * and dropped on pause. Discovery starts in onResume, or, when the launching intent says Wi-Fi was
 * not connected yet, on the first network broadcast. Each found server enters the list once, keyed
 * by address and port. Picking a row, or auto-pairing the first one, connects and asks for a PIN.
 * The PIN result either opens the PIN entry screen or drops the failed row and warns.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.p2p.discovery.Identity;

/**
 * The new phone's pairing screen: it looks for old phones announcing themselves on the Wi-Fi
 * network (UDP pairing, keyed by the app's package), lists them, and asks the one picked for an
 * access code; once the old phone made one, ClientPinEntryActivity takes the code. With
 * "should.autopair" a single phone found is asked at once. Manual entry of the address is the
 * other way.
 */
public class ClientPairingActivity extends MctBaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Given to the discovery as the action its results are broadcast with; the receiver tells
     * results apart from PIN answers only by this action.
     */
    static final String ACTION_SERVER_FOUND = "com.minonia.p2p.SERVER_FOUND";

    /**
     * Passed to generatePin; any broadcast the receiver gets that is not ACTION_SERVER_FOUND is
     * handled as a PIN result.
     */
    static final String ACTION_PIN_CREATED = "com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT";

    private TextView statusText;
    private TextView ssidText;
    private ArrayAdapter<Identity> serversAdapter;
    /**
     * While true, onResume only shows the waiting text, and the first network broadcast clears it
     * and starts discovery.
     */
    private boolean waitingForWifi = false;
    /**
     * Stops onResume from starting a second discovery each time the screen returns, and tells
     * onDestroy whether stopPairing has to run.
     */
    private boolean discovering = false;
    /**
     * Cleared after the first automatic pair, so phones found later never trigger another one.
     */
    private boolean autoPair = false;
    /**
     * Built once on the first resume and registered again on every later resume.
     */
    private BroadcastReceiver receiver;

    /**
     * Lives from onCreate to onDestroy, so a Wi-Fi change that arrives while the screen is paused
     * is still seen.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The SSID broadcast only updates the label; every other action in the filter counts
            // as the network coming up.
            if ("com.minonia.p2p.ssid".equals(intent.getAction()))
            {
                ssidText.setText(getString(R.string.mct_pairing_ssid, intent.getStringExtra("ssid")));
            }
            else if (waitingForWifi)
            {
                // Cleared first, so a repeated network broadcast does not restart discovery.
                waitingForWifi = false;
                startDiscovery();
            }
        }
    };

    @Override
    protected final Object getLogTag()
    {
        return "MCT_PairingTarget";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the base setup reports the screen has exited, no views, adapter or receivers are
        // set up here.
        if (getExited())
        {
            return;
        }
        setContentView(R.layout.mct_client_pairing);
        setHeaderText(R.string.mct_pairing_title);
        statusText = (TextView) findViewById(R.id.mct_pairing_status);
        ssidText = (TextView) findViewById(R.id.mct_pairing_ssid);
        // An ArrayAdapter shows each Identity through its toString().
        serversAdapter = new ArrayAdapter<Identity>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.mct_pairing_list);
        list.setAdapter(serversAdapter);
        list.setOnItemClickListener(this);
        findViewById(R.id.mct_pairing_manual).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchActivity(ClientIpAndPortEntryActivity.class);
            }
        });
        // Auto-pairing happens only when the launcher asks for it.
        autoPair = getIntent().getBooleanExtra("should.autopair", false);
        // A missing extra counts as already connected, so discovery starts straight away in
        // onResume.
        waitingForWifi = !getIntent().getBooleanExtra("is.wifi.already.connected", true);
        IntentFilter filter = new IntentFilter("com.minonia.p2p.network");
        filter.addAction("com.minonia.p2p.ssid");
        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mClientAnalytics.trackState("TargetPairingView");
        setDataCollectionValue("auto");
        if (receiver == null)
        {
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (ACTION_SERVER_FOUND.equals(intent.getAction()))
                    {
                        // A null Identity in the extra is ignored by onServerFound.
                        onServerFound((Identity) intent.getSerializableExtra("result"));
                    }
                    else
                    {
                        onPinResult(intent);
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter(ACTION_SERVER_FOUND);
        filter.addAction(ACTION_PIN_CREATED);
        SyncDrive.registerAppReceiver(this, receiver, filter);
        if (waitingForWifi)
        {
            statusText.setText(R.string.mct_pairing_waiting_wifi);
        }
        else
        {
            startDiscovery();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // While paused, found servers and PIN answers are not handled.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
        if (discovering)
        {
            discovering = false;
            // stopping waits for the listening socket's timeout, so it runs off the UI thread
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    mobileContentTransfer.stopPairing();
                }
            }).start();
        }
        super.onDestroy();
    }

    private void startDiscovery()
    {
        // With no SSID known, the label keeps whatever an earlier SSID broadcast set.
        String ssid = MobileContentTransferUtils.getWifiSsid(this);
        if (ssid != null)
        {
            ssidText.setText(getString(R.string.mct_pairing_ssid, ssid));
        }
        String address = MobileContentTransferUtils.getIpv4Address();
        // With no IPv4 address there is nothing to search on; discovering stays false, so the next
        // onResume tries again.
        if (address == null)
        {
            statusText.setText(R.string.mct_pairing_no_network);
            return;
        }
        applyDataCollectionWifiSettings();
        statusText.setText(R.string.mct_pairing_searching);
        // If discovery is already running, only the status text is refreshed.
        if (!discovering)
        {
            discovering = true;
            mobileContentTransfer.startPairingDiscovery(0, getPackageName(), getPackageName(), address, address,
                ACTION_SERVER_FOUND);
        }
    }

    private void onServerFound(Identity server)
    {
        if (server == null)
        {
            return;
        }
        // Linear check on address and port. A phone that announces itself again is dropped, while
        // the same address with another port gets its own row.
        for (int i = 0; i < serversAdapter.getCount(); i++)
        {
            Identity known = serversAdapter.getItem(i);
            if (known.getAddress().equals(server.getAddress()) && known.getPort() == server.getPort())
            {
                return;
            }
        }
        mLog.debug(getLogTag().toString(), "server found: %s:%d", server.getAddress(), server.getPort());
        serversAdapter.add(server);
        // A count of 1 means this is the first row, so auto-pairing picks index 0 only when the
        // list was empty before.
        if (autoPair && serversAdapter.getCount() == 1)
        {
            autoPair = false;
            pair(0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        pair(position);
    }

    /**
     * Points the client at the old phone and asks it for an access code; the answer comes back
     * with the action ACTION_PIN_CREATED.
     */
    private void pair(int index)
    {
        // The index travels with the PIN request so a failed answer can name the row to remove.
        Identity server = serversAdapter.getItem(index);
        showProgress(R.string.p2p_connecting);
        // The client is pointed at the server before the PIN is asked for.
        mobileContentTransfer.connectToServer(server.getAddress(), server.getPort());
        mobileContentTransfer.generatePin(server.getAddress(), ACTION_PIN_CREATED, index);
    }

    private void onPinResult(Intent intent)
    {
        // The progress shown by pair() is dismissed whatever the result.
        dismissProgressDialog();
        if (intent.getBooleanExtra("result", false))
        {
            final Intent pinEntryIntent = new Intent(getApplicationContext(), ClientPinEntryActivity.class);
            // With NO_HISTORY, the PIN entry screen is not kept on the back stack once it is left.
            pinEntryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(pinEntryIntent);
        }
        else
        {
            // a phone that could not be reached leaves the list
            int index = intent.getIntExtra("mct_server_index", -1);
            // The list may have changed since the request. A missing index of -1, or one at or
            // past the count, removes nothing.
            if (intent.getBooleanExtra("refresh_mct_client_adapter", false) && index >= 0
                && index < serversAdapter.getCount())
            {
                serversAdapter.remove(serversAdapter.getItem(index));
            }
            // The warning shows whether or not a row was removed.
            showWarning(getString(R.string.p2p_connection_failed_message));
        }
    }
}

/*
 * Abstract base for the startup screens of a phone-to-phone content transfer. It starts the
 * network service, takes the phone down the server or client path, and sends the user either to a
 * Wi-Fi options screen or straight to a pairing screen. Content extraction runs on worker threads,
 * and progressHandler receives its progress on the UI thread as message 1234. That message comes
 * either from a broadcast relayed by progressReceiver or as a bare completion message, and the
 * handler updates the text or picks the next screen. With preferred routers configured, three
 * receivers (Wi-Fi state, scan results, connectivity) carry control forward asynchronously, and
 * they are kept in fields so teardown can drop them.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.ExtractionProgress;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.widget.TransparentProgressDialog;
import com.bridato.syncdrive.android.ui.p2p.MCTNetworkService;
import com.bridato.syncdrive.android.ui.p2p.utils.AccessPoint;
import com.bridato.syncdrive.android.ui.p2p.utils.AutoConnectHandler;
import com.bridato.syncdrive.android.ui.p2p.utils.RoutersList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

/**
 * Subclasses call startWifiTransfer with "server.screen" or "client.screen", and the routing
 * methods act only on those two strings; any other value takes the server branch in
 * startWifiTransfer but opens no screen in handleScanResults or openPairingScreen.
 */
public abstract class MctAbstractStartupActivity extends MctBaseActivity implements Constants {

    @Inject
    WifiStatusProvider mWifiStatusProvider;
    /**
     * Non-cancelable spinner created anew by each connectToWifiAndPair call; openPairingScreen and
     * refreshState dismiss it, but the options-screen paths do not.
     */
    public TransparentProgressDialog transparentProgressDialog;
    @Inject
    RoutersList mRoutersList;
    @Inject
    DebugProperties mDebugProperties;
    @Inject
    WifiManager wifiManager;
    @Inject
    AutoConnectHandler autoConnectHandler;
    /**
     * Registered on the activity context and unregistered in onPause and onDestroy; null means
     * nothing is pending, which the overridden unregisterReceiver treats as a no-op.
     */
    WifiScanReceiver wifiScanReceiver;
    WifiStateChangedReceiver wifiStateChangedReceiver;
    @Inject
    PreferencesEndPoint preferencesEndPoint;
    /**
     * Created once and reused, so onPause always unregisters the same instance onResume
     * registered.
     */
    private BroadcastReceiver progressReceiver;
    /**
     * Registered on the application context rather than the activity, so it keeps listening after
     * this screen pauses; onDestroy, a replacement in handleScanResults or its own success path
     * removes it.
     */
    private NetworkStateChangeReceiver networkStateChangeReceiver;
    /**
     * Built on the UI thread in onCreate, so its callback runs there; worker threads reach the
     * views only through message 1234.
     */
    Handler progressHandler;
    @Inject
    DialogFactory dialogFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1234: // Handle content extraction progress
                        // Only progressReceiver fills this bundle; the empty message from
                        // loadContent carries none, so progress is null and the completion branch
                        // runs.
                        ExtractionProgress progress = (ExtractionProgress) msg.getData().getSerializable("progress");

                        if (progress != null && !progress.isComplete()) {
                            // A key outside this list leaves item empty, so the text still shows
                            // both counts, only without a label.
                            String item = "";

                            if (progress.getKey().equals("mms")) {
                                item = getString(R.string.mct_car_all_mms);
                            } else if (progress.getKey().equals("sms")) {
                                item = getString(R.string.mct_car_all_sms);
                            } else if (progress.getKey().equals("call")) {
                                item = getString(R.string.calllog);
                            } else if (progress.getKey().equals("photos.sync")) {
                                item = getString(R.string.image);
                            } else if (progress.getKey().equals("videos.sync")) {
                                item = getString(R.string.video);
                            } else if (progress.getKey().equals("music.sync")) {
                                item = getString(R.string.music);
                            } else if (progress.getKey().equals("document.sync")) {
                                item = getString(R.string.document);
                            }

                            // Both counts go into the progress template as format arguments, e.g.
                            // key "sms" with current 40 and count 200 yields the SMS label, 40 and
                            // 200.
                            long current=progress.getCurrent();
                            long count=progress.getCount();
                            setProgressMessage(getString(R.string.mct_car_progress, item,current,count));
                        } else {
                            // Extraction is complete. Advance to next activity
                            dismissProgressDialog();
                            // With this flag set, pairing opens directly only for a non-empty SSID
                            // on a live Wi-Fi connection that is whitelisted or not blacklisted;
                            // every other case opens the server Wi-Fi options.
                            if (getResources().getBoolean(R.bool.mct_server_startreceiving_on_pairing_success)) {
                                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                String ssid = "";
                                if (mWifiStatusProvider.isWifiConnected() && wifiInfo != null) {
                                    ssid = wifiInfo.getSSID();
                                }
                                if (ssid != null && !ssid.equals("")) {
                                    boolean isValid = isWhiteListedRouter(ssid);
                                    // isKnownRouter is the blacklist check, so an SSID on both
                                    // lists passes; an unlisted SSID gives false and false here
                                    // and also opens pairing.
                                    if (isValid || !isKnownRouter(ssid)) {
                                        launchActivity(ContentTransferServerPairingActivity.class);
                                    } else {
                                        openServerWifiOptions();
                                    }

                                } else {
                                    openServerWifiOptions();
                                }

                            } else {
                                openServerWifiOptions();
                            }
                        }
                        // True marks message 1234 as handled; any other code returns false and is
                        // left to the Handler's own handleMessage.
                        return true;
				default:
                    return false;
                }
            }
        });

        // Called last, so overrides of initialize can already use progressHandler.
        initialize();
    }


    /**
     * Called at the end of onCreate: every startup screen begins the data collection of the
     * transfer.
     */
    protected void initialize() {
        startDataCollection();
    }

    /**
     * Starts the transfer from a startup screen, as the server ("server.screen") or the client
     * ("client.screen"). The client first confirms its number and network (request 15630, whose
     * result opens the Wi-Fi options); with preferred routers listed, Wi-Fi is turned on and the
     * phone joins one before pairing; otherwise the server turns Wi-Fi on and its content loading
     * leads on to pairing.
     */
    public final void startWifiTransfer(String nextActivity) {
        mLog.debug(getLogTag().toString(), "startWifiTransfer(%s)", nextActivity);
        applyDataCollectionWifiSettings();
        // The service is started on every call, including the early return for number entry below.
        startService(new Intent(getApplicationContext(), MCTNetworkService.class));
        // Without a valid number the client waits for the entry screen; the result handler then
        // resumes with prepareTarget and goes straight to the client options, skipping the
        // preferred-router check.
        if (nextActivity.equals("client.screen") && !hasValidMdn()) {
            startActivityForResult(createIntent(MctMdnEntryActivity.class), 15630);
            return;
        }
        if (nextActivity.equals("client.screen")) {
            mobileContentTransfer.prepareTarget();
        }
        // Automatic joining needs both the resource flag and at least one whitelisted router;
        // otherwise the client picks a network by hand.
        if (getResources().getBoolean(R.bool.mct_startup_connect_preferred) && !mRoutersList.isWhitelistEmpty()) {
            connectToWifiAndPair(nextActivity);
        } else if (nextActivity.equals("client.screen")) {
            openClientWifiOptions();
        } else {
            // The server path turns Wi-Fi on itself here, without waiting for the state broadcast
            // that connectToWifiAndPair uses.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            // Runs after the caller's own content loading has begun: the content is loaded here
            // when nobody loads it, and pairing follows at once when it is served already.
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A showing progress dialog means extraction is under way, and its completion
                    // message will choose the next screen, so nothing more is done here.
                    if (isExtracting()) {
                        return;
                    }
                    // A port of zero or below is taken to mean no server is serving content yet.
                    if (mobileContentTransfer.getServerPort() <= 0) {
                        loadContent();
                    } else if (mWifiStatusProvider.isWifiConnected()) {
                        launchActivity(ContentTransferServerPairingActivity.class);
                    } else {
                        openServerWifiOptions();
                    }
                }
            });
        }
    }

    /**
     * The phone's own number (or the one entered before) has ten digits and its network may
     * transfer.
     */
    private boolean hasValidMdn() {
        // The manually entered number is tried whenever the line number yields null or fewer than
        // ten characters; whichever is used must pass both the length test and isValidNetwork.
        String mdn = digitsOnly(mTelephonyManager.getLine1Number());
        if (mdn == null || mdn.length() < 10) {
            mdn = digitsOnly(mPreferencesEndPoint.getString("manual_mdn"));
        }
        return mdn != null && mdn.length() >= 10 && isValidNetwork(mdn);
    }

    private boolean isExtracting() {
        // Extraction is judged by the modal dialog loadContent shows, not by its worker thread, so
        // dismissing the dialog ends this state.
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Back on a startup screen after the server and pairing were stopped: leftover progress and the
     * Wi-Fi receivers of an earlier start are dropped.
     */
    protected final void refreshState() {
        dismissTransparentProgressDialog();
        // These receivers may never have been registered; the overridden unregisterReceiver skips
        // nulls and logs failures.
        unregisterReceiver(wifiStateChangedReceiver);
        unregisterReceiver(wifiScanReceiver);
        // Cleared so a later start registers fresh receivers and onPause has nothing left to
        // unregister.
        wifiStateChangedReceiver = null;
        wifiScanReceiver = null;
    }

    protected final boolean isWhiteListedRouter(String ssid) {
        return mRoutersList.isWhitelisted(ssid);
    }

    /**
     * Reports blacklist membership; the completion handler sends such routers, unless also
     * whitelisted, to the server Wi-Fi options.
     */
    protected final boolean isKnownRouter(String ssid) {
        return mRoutersList.isBlacklisted(ssid);
    }


    protected final void handleScanResults(List<ScanResult> result, String nextActivity) {
        mLog.debug(TAG, "Scanning for nearby Wifi Configs");

        // Keyed by SSID, so several access points broadcasting one whitelisted name count as a
        // single router, and the last one scanned wins.
        Map<String, ScanResult> routersToAutoconnect = new HashMap<String, ScanResult>();

        if (result != null && result.size() > 0) {
            for (ScanResult d : result) {
                String ssid = d.SSID;
                mLog.debug(TAG, "Scanned WIFI SSID is --> %s", ssid);
                if (mRoutersList.isWhitelisted(ssid)) {
                    routersToAutoconnect.put(d.SSID, d);
                }
            }
        }


        if (!(routersToAutoconnect == null || routersToAutoconnect.size() == 0)) {
            mClientAnalytics.trackAction("UseWhiteListedRouter",null);
        }
        // If exactly one device in range is whitelisted for auto connection
        if (routersToAutoconnect != null && routersToAutoconnect.size() == 1) {
            // Reached only with exactly one distinct whitelisted SSID; none or several, e.g. two
            // whitelisted networks in range, fall to the manual Wi-Fi options below.
            String key = (String) routersToAutoconnect.keySet().toArray()[0];
            ScanResult routerToConnect = routersToAutoconnect.get(key);

            // When already joined to a whitelisted router, no new connection is made and pairing
            // opens with the already-connected flag true.
            if (!isConnectedToWhiteListedRouter()) {
                AccessPoint handle = new AccessPoint(mLog, getApplicationContext(), preferencesEndPoint, routerToConnect);
                autoConnectHandler.createWifiConfig(handle);

                // Any listener from an earlier scan is removed first so only one is live, and the
                // new one is registered before connectToAccessPoint so the resulting connectivity
                // change is not missed.
                unregisterNetworkStateReceiver();
                networkStateChangeReceiver = new NetworkStateChangeReceiver(routerToConnect);
                getApplicationContext().registerReceiver(networkStateChangeReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                autoConnectHandler.connectToAccessPoint(handle);

                // Pairing opens at once with the flag false; the connectivity receiver later
                // announces the joined SSID by local broadcast.
                openPairingScreen(nextActivity, false);
            } else {
                // Go to auto-pairing
                openPairingScreen(nextActivity, true);
            }
        } else {
            if (nextActivity.equals("server.screen")) {
                openServerWifiOptions();
            } else if (nextActivity.equals("client.screen")) {
                openClientWifiOptions();
            }
        }
    }

    /**
     * Skips null receivers and logs the exception the activity throws for one that is not
     * registered; every teardown path in this class relies on this.
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                super.unregisterReceiver(receiver);
            } catch (Exception e) {
                mLog.error(TAG, "unregisterReceiver", e);
            }
        }
    }

    private void openPairingScreen(String nextscreen, boolean isWifiAlreadyConnected) {
        // The spinner is closed before leaving, and both pairing screens get the same extra
        // telling them whether Wi-Fi was already up.
        dismissTransparentProgressDialog();
        if (nextscreen.equals("server.screen")) {
            Intent intent = new Intent(this, ContentTransferServerPairingActivity.class);
            intent.putExtra("is.wifi.already.connected", isWifiAlreadyConnected);
            startActivity(intent);

        } else if (nextscreen.equals("client.screen")) {
            Intent intent = new Intent(this, ClientPairingActivity.class);
            intent.putExtra("is.wifi.already.connected", isWifiAlreadyConnected);
            startActivity(intent);
        }
    }

    private boolean isConnectedToWhiteListedRouter() {
        String ssid = null;
        // With connection info present its SSID string goes to the whitelist check unchanged;
        // without it the result is false.
        if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSSID() != null) {
            ssid = wifiManager.getConnectionInfo().getSSID();
        }
        return ssid != null && mRoutersList.isWhitelisted(ssid);
    }


    protected final void loadContent() {
        mobileContentTransfer.prepareSource();
        mobileContentTransfer.startServer(0,getResources().getInteger(R.integer.mct_synced_cleared_timer));

        // Deferred loading passes null action and key and a zero interval, shows no dialog and
        // sends no completion message, so progressHandler never advances this screen.
        if (getResources().getBoolean((R.bool.mct_server_deffered_loading_content))) {
            mLog.debug(getLogTag().toString(), "Deferred loading content");

            new Thread(new Runnable() {
                @Override
                public void run() {
                	mobileContentTransfer.loadContent(null, null, 0L, getString(R.string.mct_statscreen_account));
                }
            }).start();
        } else {
            // Showing this dialog is what makes isExtracting true until the completion branch of
            // the handler dismisses it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(getString(R.string.mct_car_extracting));
                }
            });

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    	// The action and the "progress" key are the ones progressReceiver listens
                    	// for and copies into message 1234.
                    	mobileContentTransfer.loadContent("com.minonia.p2p.ACTION_EXTRACTION_PROGRESS", "progress", 500L, getString(R.string.mct_statscreen_account));
                        // Sent only after loadContent returns; it carries no progress, so the
                        // handler takes its completion branch.
                        progressHandler.sendEmptyMessage(1234);
                    }
                }).start();
            }
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 15630:
                // A cancelled entry leaves the user here with only the network service started.
                if (resultCode == RESULT_OK) {
                    mobileContentTransfer.prepareTarget();
                    openClientWifiOptions();

                }
                break;
        default:
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void openClientWifiOptions() {
        Intent options = new Intent(getApplicationContext(), MctWiFiOptionsActivity.class);
        // The client options screen gets the client pairing intent to start next, while the server
        // variant gets next_as_close false instead.
        options.putExtra("next_as_intent", createIntent(ClientPairingActivity.class));
        options.putExtra("next_scan_button_enable", true);
        startActivity(options);
    }

    private void openServerWifiOptions() {
        Intent options = new Intent(getApplicationContext(), MctWiFiOptionsActivity.class);
        options.putExtra("next_as_close", false);
        options.putExtra("next_scan_button_enable", true);
        startActivity(options);
    }

    final public void connectToWifiAndPair(String nextActivity) {

        transparentProgressDialog = new TransparentProgressDialog(this);
        transparentProgressDialog.setCancelable(false);
        transparentProgressDialog.show();

        // With Wi-Fi off, scanning has to wait for the enabled broadcast, so the state receiver
        // carries nextActivity forward; with Wi-Fi on, the latest scan results are used at once.
        if (!wifiManager.isWifiEnabled()) {
            mLog.debug(TAG, "Wifi is disconnected. So enabling Wifi");
            mLog.debug(TAG, "Enabling Wifi for MCT transfer since its Turned off");
            /** Register for Wifi enabled broadcast */
            wifiStateChangedReceiver = new WifiStateChangedReceiver(nextActivity);

            registerReceiver(wifiStateChangedReceiver,
                    new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            wifiManager.setWifiEnabled(true);
        } else {
            processScanResults(nextActivity);
        }
    }



    /**
     * Processes the latest Wifi scan results, if there are any.
     */
    private void processScanResults(String nextActivity) {
        // Cached results from the last scan are used when present; only an empty list starts a
        // fresh scan and waits for its broadcast.
        List<ScanResult> result = wifiManager.getScanResults();
        if (result != null && result.size() > 0) {
            handleScanResults(result, nextActivity);
        } else {
            // Any earlier scan receiver is dropped first, so repeated calls keep a single
            // registration.
            unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = new WifiScanReceiver(nextActivity);
            registerReceiver(wifiScanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();
        }
    }

    public final void dismissTransparentProgressDialog() {
        if (transparentProgressDialog != null) {
            // Dismissal goes through the dialog factory; the field stays set, so later calls hand
            // it the same dialog again.
            dialogFactory.dismissDialog(this, transparentProgressDialog);
        }
    }

    class WifiStateChangedReceiver extends BroadcastReceiver {
        /**
         * Despite its name, this holds the next-screen string passed to the constructor, not a
         * network name.
         */
        private String ssid;

        public WifiStateChangedReceiver(String nextActivity) {
            super();
            ssid = nextActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only WIFI_STATE_ENABLED is acted on; enabling, disabling and unknown states are
            // ignored.
            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                case WifiManager.WIFI_STATE_ENABLED:

                    LocalBroadcastManager.getInstance(MctAbstractStartupActivity.this).unregisterReceiver(
                            wifiStateChangedReceiver);

                    if (getResources().getBoolean(R.bool.mct_startup_connect_preferred)) {
                        // A scan is requested, but the cached results are read at once; an empty
                        // list leaves the scan receiver to wait for fresh ones.
                        wifiManager.startScan();
                        mLog.debug(TAG, "Wifi enabled for MCT --and Now trying to connect to router");
                        List<ScanResult> result = wifiManager.getScanResults();
                        if (result != null && result.size() > 0) {
                            handleScanResults(result, ssid);
                        } else {
                            // Register for Scan results
                            mLog.debug(TAG, "Scan Results did not show up. Register for Scan Broadcast");
                            wifiScanReceiver = new WifiScanReceiver(ssid);
                            registerReceiver(wifiScanReceiver, new IntentFilter(
                                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                        }
                    }

                    break;
            }
        }
    }

    class WifiScanReceiver extends BroadcastReceiver {
        private String ssid;

        public WifiScanReceiver(String nextActivity) {
            super();
            ssid = nextActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            mLog.debug(TAG, "Inside WifiScan Receiver");
            // Once on a whitelisted router, further scan broadcasts are ignored; otherwise the new
            // list is handled, or another scan starts if it is still empty.
            if (!isConnectedToWhiteListedRouter()) {

                processScanResults(ssid);
            }

        }

    }

    class NetworkStateChangeReceiver extends BroadcastReceiver {

        /**
         * The router being joined; its SSID is what gets announced after the connection comes up.
         */
        private ScanResult scanResult;

        public NetworkStateChangeReceiver(ScanResult scanResult) {
            this.scanResult = scanResult;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo wifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Connectivity broadcasts also fire for other networks and for disconnects, so this
            // acts only when Wi-Fi is connected to a whitelisted router.
            if (wifiInfo.isConnected() && isConnectedToWhiteListedRouter()) {
                mLog.debug(TAG, "Network is changed and is autoconnected to MCT router");
                try {
                    // Removed from the application context it was registered on, so it fires once;
                    // the field still refers to it, and unregisterNetworkStateReceiver catches the
                    // resulting exception.
                    getApplicationContext().unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // If already unregistered - ignore
                }
                String ssid = scanResult.SSID;

                // Two local broadcasts follow, first the joined SSID and then one with no extras;
                // both stay within this app.
                Intent in = new Intent();
                in.setAction("com.minonia.p2p.ssid");
                in.putExtra("ssid", ssid);
                LocalBroadcastManager.getInstance(MctAbstractStartupActivity.this).sendBroadcast(in);

                mLog.debug(TAG, "Sending the broadcast to initiate the scan");
                Intent scanIntent = new Intent();
                scanIntent.setAction("com.minonia.p2p.network");
                LocalBroadcastManager.getInstance(MctAbstractStartupActivity.this).sendBroadcast(scanIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (progressReceiver == null) {
            progressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The serializable extra is copied into the message bundle under the key the
                    // handler reads.
                    Message msg = progressHandler.obtainMessage(1234);
                    Bundle data = new Bundle();
                    data.putSerializable("progress", intent.getSerializableExtra("progress"));
                    msg.setData(data);

                    progressHandler.sendMessage(msg);
                }
            };
        }
        registerReceiver(progressReceiver, new IntentFilter("com.minonia.p2p.ACTION_EXTRACTION_PROGRESS"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress broadcasts sent while paused are lost, but the final completion message still
        // reaches the handler directly.
        unregisterReceiver(progressReceiver);
        unregisterReceiver(wifiStateChangedReceiver);
        unregisterReceiver(wifiScanReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The network receiver is removed only here, not in onPause, so it keeps listening while
        // the pairing screen opened on top pauses this one.
        unregisterReceiver(wifiStateChangedReceiver);
        unregisterReceiver(wifiScanReceiver);
        unregisterNetworkStateReceiver();
    }

    private void unregisterNetworkStateReceiver() {
        if (networkStateChangeReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(networkStateChangeReceiver);
            } catch (IllegalArgumentException e) {
                // If already unregistered - ignore
            }
            // Cleared whether or not unregistering succeeded, so later calls do nothing.
            networkStateChangeReceiver = null;
        }
    }


}

/*
 * Lists nearby and saved Wi-Fi networks, lets the user connect to one, and connects on its own to
 * whitelisted networks that are in range. A broadcast receiver is registered in onResume and
 * removed in onPause. It passes every Wi-Fi broadcast to handleWifiIntent, which rebuilds the
 * list, updates each item's connection state, schedules delayed auto-connects and applies a
 * configuration passed in the arguments. The Scanner handler repeats WifiManager.startScan every
 * 10 seconds while Wi-Fi is on. Connecting calls the hidden connect method through reflection and
 * falls back to addNetwork, enableNetwork and reconnect; if credentials are missing, the host
 * activity is asked to show a credentials screen instead. The cached connection info and detailed
 * state, and the connected and connectRequested flags, are shared by the receiver, the list
 * rebuild and the auto-connect task.
 */
package com.bridato.syncdrive.android.ui.p2p.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerPairingActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.AccessPoint;
import com.bridato.syncdrive.android.ui.p2p.utils.AutoConnectHandler;
import com.bridato.syncdrive.android.ui.p2p.utils.RoutersList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Acts as both the click and the long click listener for the list; long clicks return false, so
 * they are never consumed.
 */
public class SelectWiFiNetworkFragment extends AbstractBaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Runs the delayed auto-connect task on the main thread; onDestroy removes every pending
	 * callback.
	 */
	protected final Handler handler = new Handler();
	/**
	 * A single reused task; each new schedule replaces its access point and drops any earlier
	 * pending post.
	 */
	protected final AutoConnectionRunnable autoConnectionRunnable = new AutoConnectionRunnable();
	/**
	 * Mirrors NetworkInfo.isConnected() from the last network state broadcast. While true,
	 * supplicant changes keep the cached detailed state, and connected blacklisted networks are
	 * dropped after each scan.
	 */
	private final AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Set when the user taps a network or a configuration from the arguments is applied; nothing
	 * in this class resets it, so from then on scan results no longer schedule auto-connects.
	 */
	private final AtomicBoolean connectRequested = new AtomicBoolean(false);
	/**
	 * Next-button settings read from the arguments in onCreate; by default the button finishes the
	 * activity.
	 */
	private boolean nextAsClose = true;
	private Intent nextIntent = null;
	private boolean nextScanButtonEnabled = false;

	private AccessPointsAdapter adapter;
	private ActionBar actionBar;

	/**
	 * Assigned in onActivityCreated; onResume and every receiver path use it, so they rely on that
	 * step having run first.
	 */
	protected WifiManager wifiManager;
	/**
	 * Last known connection info and detailed state, passed to every AccessPoint.update so rebuilt
	 * items show the current link. Both are cleared when Wi-Fi is disabled or in any state other
	 * than enabled.
	 */
	private WifiInfo connectionInfo;
	private NetworkInfo.DetailedState detailedState;
	protected TextView statusText;
	protected ListView listView;
	protected TextView emptyView;

	@Inject
	PreferencesEndPoint mPreferencesEndPoint;
	@Inject
	RoutersList mRoutersList;
	@Inject
	AutoConnectHandler mAutoConnectHandler;

	private final IntentFilter intentFilter;
	/**
	 * Delegates every registered action to handleWifiIntent.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			handleWifiIntent(intent);
		}
	};

	private final Scanner scanner = new Scanner();

	public SelectWiFiNetworkFragment() {
		intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// No branch in handleWifiIntent handles this action, so it only triggers the step that
		// applies a pending configuration at the end of that method.
		intentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
		intentFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// next_as_close keeps its default of true when it is absent, and
			// next_scan_button_enable defaults to false.
			nextAsClose = getArguments().getBoolean("next_as_close", nextAsClose);
			nextIntent = getArguments().getParcelable("next_as_intent");
			nextScanButtonEnabled = getArguments().getBoolean("next_scan_button_enable");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container nothing is inflated, so adapter, statusText and emptyView stay null;
		// the null checks on adapter and emptyView elsewhere cover this.
		if (container == null)
			return null;

		View root = inflater.inflate(R.layout.access_point_list_fragment, null);
		statusText = (TextView) root.findViewById(R.id.status_text);

		listView = (ListView) root.findViewById(R.id.list);

		adapter = new AccessPointsAdapter(getActivity().getApplicationContext(), inflater);
		setHasOptionsMenu(true);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		emptyView = (TextView) root.findViewById(R.id.empty_view);
		listView.setEmptyView(emptyView);

		// The cast requires an ActionBarActivity host. When present, the bar is reduced to its
		// title, with no home or up affordance.
		actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View itemView, int position, long itemId) {

		// adapter is null when onCreateView returned early.
		if (adapter == null)
			return;

		AccessPoint accessPoint = (AccessPoint) adapter.getItem(position);

		// For a whitelisted network, the configuration is rebuilt when none exists or it still
		// lacks credentials for its security type, so stored router passwords are applied before
		// connecting.
		if (accessPoint.isWhiteListed() && (accessPoint.getConfiguration() == null
				|| (accessPoint.getSecurity() == AccessPoint.SECURITY_WEP && accessPoint.getConfiguration().wepKeys == null)
				|| (accessPoint.getSecurity() == AccessPoint.SECURITY_PSK && TextUtils.isEmpty(accessPoint.getConfiguration().preSharedKey)))) {

			buildWifiConfiguration(accessPoint);
		}
		// Marks the connection as manual, so later scan broadcasts stop scheduling automatic ones.
		connectRequested.set(true);
		connectToAccessPoint(accessPoint);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View itemView, int position, long itemId) {

		return false;
	}

	/**
	 * Returns true only when an attempt was handed to WifiManager. It returns false when the
	 * request is refused (null, blacklisted or already connected) or when credentials are missing
	 * and the credentials screen is asked for instead.
	 */
	protected final boolean connectToAccessPoint(AccessPoint accessPoint) {

		if (accessPoint == null) {
			return false;
		} else if (accessPoint.isBlackListed() || accessPoint.isConnected()) {
			return false;
		} else if (accessPoint.getSecurity() == AccessPoint.SECURITY_NONE) {
			// Open networks get a configuration here so that they pass the credentials check
			// below.
			accessPoint.generateOpenNetworkConfig();
		}

		final boolean isAuthError = accessPoint.isAuthError();
		// Connects directly only when there was no earlier authentication failure, a configuration
		// exists, WEP networks have keys and PSK networks have a non-empty key. For example, a PSK
		// network whose key is empty goes to the credentials branch.
		if (!isAuthError
				&& accessPoint.getConfiguration() != null
				&& (accessPoint.getSecurity() != AccessPoint.SECURITY_WEP || accessPoint.getConfiguration().wepKeys != null)
				&& (accessPoint.getSecurity() != AccessPoint.SECURITY_PSK || !TextUtils.isEmpty(accessPoint.getConfiguration().preSharedKey))) {
			mLog.d("SelectWiFiNetworkFragment", "connectToAccessPoint(%s)", accessPoint.getSsid());

			wifiManager.disconnect();

			/* Try to find, in the system, a hidden method connect() which supports passing
			 * success and failure callbacks for connection-related operations. */
			try {
				Class<?> ActionListener = Class.forName("android.net.wifi.WifiManager$ActionListener");
				Method connect = WifiManager.class.getDeclaredMethod("connect", WifiConfiguration.class, ActionListener);
				connect.setAccessible(true);

				// For whitelisted networks, mobile data is toggled through the auto-connect
				// handler before the connect call.
				if (accessPoint.isWhiteListed())
					mAutoConnectHandler.toggleMobileData(false, true);

				/* roughly equivalent to the following:
				 * WifiManager.connect(accessPoint.getConfiguration(), null) */
				connect.invoke(wifiManager, accessPoint.getConfiguration(), null);
				// Success is reported as soon as invoke returns, because no listener is passed to
				// report the outcome.
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				mLog.d("SelectWiFiNetworkFragment", "Can't find connect() method fall back to normal flow");
			}

			/* Fallback to the previous way of connection: first add credentials, then connect to the
			 * access point. */
			if (accessPoint.getNetworkId() == -1) {
				// A network id of -1 means the network is not yet saved. addNetwork returns the
				// new id, or -1 on failure, and that id is stored on the access point before the
				// configuration is saved.
				accessPoint.setNetworkId(wifiManager.addNetwork(accessPoint.getConfiguration()));
				wifiManager.saveConfiguration();
			}
			// Passing true disables all other configured networks, so the device attaches to this
			// one.
			wifiManager.enableNetwork(accessPoint.getNetworkId(), true);

			return wifiManager.reconnect();

		} else {
			// These arguments describe the network for the credentials screen, including whether
			// the last attempt failed authentication.
			Bundle args = new Bundle();
			args.putString("AP_SSID", accessPoint.getSsid());
			args.putString("AP_SECURITY", accessPoint.getSecurityName());
			args.putInt("AP_SECURITY_INT", accessPoint.getSecurityCode());
			args.putInt("AP_NETWORK_ID", accessPoint.getNetworkId());
			args.putInt("AP_SIGNAL", accessPoint.getSignal());
			args.putBoolean("AP_IS_AUTH_ERROR", isAuthError);

			Activity activity = getActivity();
			// Only an MctWiFiOptionsActivity host can show the credentials screen; with any other
			// host nothing is shown, and false is returned.
			if (activity instanceof MctWiFiOptionsActivity) {
				((MctWiFiOptionsActivity)activity).showFragment(args);
			}
		}

		return false;
	}

	private void updateStatusText(int count) {
		if( count > 0 ) {
			statusText.setText(R.string.wifi_available_networks_msg);
		} else {
			statusText.setText(R.string.no_wifi_available_networks_msg);
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Obtained here because the activity is attached by now; onResume, which first uses it,
        // runs later.
        wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
    }

	@Override
	public void onDestroy() {
		// Drops a pending auto-connect, so it cannot run after the fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
        getActivity().registerReceiver(receiver, intentFilter);
        // Refreshes at once, so the list is current without waiting for the first broadcast.
        refreshAccessPoints();
	}

	@Override
	public void onPause() {
		super.onPause();
        getActivity().unregisterReceiver(receiver);
        // Stops the scan loop and resets its failure count, so no scans are started while paused.
        scanner.stopScanning();
	}

	/**
	 * Fills the access point's configuration in place, creating and attaching one if absent, from
	 * its SSID, network id, security and stored password, and returns it. For an unknown security
	 * code it returns null, while the access point keeps the partly filled configuration.
	 */
	protected final WifiConfiguration buildWifiConfiguration(AccessPoint accessPoint) {

		WifiConfiguration configuration = accessPoint.getConfiguration();

		if (configuration == null) {
			configuration = new WifiConfiguration();
			accessPoint.setConfiguration(configuration);
		}

		int security = accessPoint.getSecurity();
		// An empty SSID leaves the configuration's SSID and network id as they were.
		if (!TextUtils.isEmpty(accessPoint.getSsid())) {
			configuration.SSID = AccessPoint.convertToQuotedString(accessPoint.getSsid());
			configuration.networkId = accessPoint.getNetworkId();
		}

		// The value getRouterName returns for the SSID is used as the password below; when it is
		// empty, no key is set and the network stays without credentials.
		String password = mRoutersList.getRouterName(accessPoint.getSsid());

		switch (security) {
			case AccessPoint.SECURITY_NONE:
				configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				break;

			case AccessPoint.SECURITY_WEP:
				configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				if (!TextUtils.isEmpty(password)) {
					int length = password.length();
					// A 10-, 26- or 58-character all-hex value is stored raw as a hex key;
					// anything else is quoted as ASCII. For example, abcde becomes "abcde" with
					// the quotes included.
					if ((length == 10 || length == 26 || length == 58) &&
							password.matches("[0-9A-Fa-f]*")) {
						configuration.wepKeys[0] = password;
					} else {
						configuration.wepKeys[0] = '"' + password + '"';
					}
				}
				break;

			case AccessPoint.SECURITY_PSK:
				configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				if (!TextUtils.isEmpty(password)) {
					// Exactly 64 hex digits are taken as a raw key; a passphrase such as
					// mypassword is stored as "mypassword".
					if (password.matches("[0-9A-Fa-f]{64}")) {
						configuration.preSharedKey = password;
					} else {
						configuration.preSharedKey = '"' + password + '"';
					}
				}
				break;
			// EAP only gets the SSID and network id set above; no key management or credentials
			// are filled in.
			case AccessPoint.SECURITY_EAP:
				break;
			default:
				configuration = null;
				break;
		}

		return configuration;
	}

	/**
	 * Handles one broadcast: it refreshes the list or connection state by action, then, whatever
	 * the action, tries the configuration passed in the arguments.
	 */
	protected final void handleWifiIntent(Intent intent) {

		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
				case WifiManager.WIFI_STATE_DISABLED:
					clearAccessPoints();
					connectionInfo = null;
					detailedState = null;
					scanner.stopScanning();
					break;

				case WifiManager.WIFI_STATE_ENABLED:
					/* Start scanning for new access points */
					scanner.startScanning();
					break;

				// Enabling, disabling and unknown states drop the cached connection data and stop
				// scanning but keep the list.
				default:
					connectionInfo = null;
					detailedState = null;
					scanner.stopScanning();
					break;
			}
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) ||
                "android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(action) ||
                "android.net.wifi.LINK_CONFIGURATION_CHANGED".equals(action)) {

			// Refreshes first, so the checks below see the entries built from the latest scan.
			refreshAccessPoints();

			/* Try to auto connect if an access point known is available */
			if (adapter != null) {
				List<AccessPoint> accessPoints = adapter.accessPoints;

				// Only the first connected blacklisted entry is handled; it is disconnected and
				// its network disabled.
				if (connected.get()) {
					for (AccessPoint accessPoint : accessPoints) {
						if (accessPoint.isConnected() && accessPoint.isBlackListed()) {
							/* Disconnect from the connected blacklisted network and disable it */
							wifiManager.disconnect();
							wifiManager.disableNetwork(accessPoint.getNetworkId());
							mLog.d("SelectWiFiNetworkFragment", "connectToWhiteListedAccessPoint(), disable connected blacklisted network");
							break;
						}
					}
				}

				// Picks the first entry in sorted order that is whitelisted, reachable and not in
				// the failed state. If a whitelisted entry that is already connected comes first,
				// the search stops without a candidate.
				if (!connectRequested.get()) {
					AccessPoint accessPoint = null;
					for (AccessPoint item : accessPoints) {
						if (item.isConnected() && item.isWhiteListed()) {
							mLog.d("SelectWiFiNetworkFragment", "connectToWhiteListedIfNotConnected(), ignore already connected");
							break;
						} else if (item.isWhiteListed() && item.isReachable() && item.getState() != AccessPoint.STATE_FAILED) {
							accessPoint = item;
							break;
						}
					}

					if (accessPoint != null && !accessPoint.isConnected() &&
							!autoConnectionRunnable.getSsid().equals(accessPoint.getSsid())) {
						/* It was already trying to connect to the same network or the device is
						 * already connected to it? Then ignore it. */

						handler.removeCallbacksAndMessages(null);
						// Because an SSID that is already scheduled is skipped above, repeated
						// scans keep the original 10-second timer; only a different candidate
						// restarts it.
						autoConnectionRunnable.setAccessPoint(accessPoint);
						handler.postDelayed(autoConnectionRunnable, 10000L);
					}
				}
			}
		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
			// While connected, a null state is passed so the cached detailed state is kept;
			// otherwise the supplicant state is mapped to a detailed state.
			SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			if (!connected.get()) {
				updateConnectionState(WifiInfo.getDetailedStateOf(supplicantState));
			} else {
				updateConnectionState((NetworkInfo.DetailedState)null);
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Updates the connected flag before the refresh, so the later scan handling sees the
			// new link status.
			connected.set(networkInfo.isConnected());
			refreshAccessPoints();

			updateConnectionState(networkInfo.getDetailedState());
		} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
			// A signal change only re-applies the current connection info to the items.
			updateConnectionState((NetworkInfo.DetailedState)null);
		}

        // A configuration stored under AP_WIFI_CONFIGURATION is saved and connected to after every
        // broadcast. It stays in the arguments until connectToAccessPoint returns true, so later
        // broadcasts retry it.
        if (getArguments() != null) {
			WifiConfiguration configuration = getArguments().getParcelable("AP_WIFI_CONFIGURATION");
			if (configuration != null) {
				try {
					Class<?> ActionListener = Class.forName("android.net.wifi.WifiManager$ActionListener");
					Method connect = WifiManager.class.getDeclaredMethod("save", WifiConfiguration.class, ActionListener);
					connect.setAccessible(true);
					connect.invoke(wifiManager, configuration, null);
					/* save successful */
				} catch (Exception e) {
					e.printStackTrace();
					mLog.d("SelectWiFiNetworkFragment", "Can't find save() method");

					// In the fallback, the configuration is added as a new network when the
					// credentials screen reported an auth error or when it has no id yet.
					if (getArguments().getBoolean("AP_IS_AUTH_ERROR") ||
                            configuration.networkId == -1) {
						configuration.networkId = wifiManager.addNetwork(configuration);
						wifiManager.saveConfiguration();
					}
				}

				// The auth error flag counts for the first attempt only; later retries decide from
				// the network id alone.
				getArguments().remove("AP_IS_AUTH_ERROR");

				Activity activity = getActivity();
				if (activity != null) {
					AccessPoint accessPoint = new AccessPoint(mLog, activity.getBaseContext(), mPreferencesEndPoint, configuration);
					// Whitelist and blacklist flags must be set before connecting, since
					// connectToAccessPoint refuses blacklisted networks.
					applyRouterInfo(accessPoint);

					connectRequested.set(true);
					if (connectToAccessPoint(accessPoint)) {
						getArguments().remove("AP_WIFI_CONFIGURATION");
					}
				}
			}
		}
	}

    /**
     * Stops scanning while an IP address is being obtained and otherwise keeps the loop running. A
     * null state keeps the cached detailed state while the connection info is re-read.
     */
    private void updateConnectionState(NetworkInfo.DetailedState state) {

		if (!wifiManager.isWifiEnabled()) {
            scanner.stopScanning();
        } else {
            if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                scanner.stopScanning();
            } else {
                scanner.startScanning();
            }

            connectionInfo = wifiManager.getConnectionInfo();
			if (state != null)
				detailedState = state;

			if (adapter != null) {
				for (int i = adapter.getCount() - 1; i >= 0; i--) {
					AccessPoint item = (AccessPoint) adapter.getItem(i);

					if (item !=	null) {
						// Each item receives the same connection info and state, and compares them
						// against itself.
						item.update(connectionInfo, detailedState, adapter);
						if (item.isConnected()) {
							item.isBlackListed();
						}
					}
				}
			}
        }
    }

	/**
	 * Rebuilds the list from saved configurations and scan results when Wi-Fi is enabled, and
	 * clears it while Wi-Fi is off or turning off.
	 */
	private void refreshAccessPoints() {
		if ( getActivity() == null ) {
			return;
		}
        switch (wifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLING:
                clearAccessPoints();
                break;

            case WifiManager.WIFI_STATE_DISABLED:
                clearAccessPoints();
                break;

            // While Wi-Fi is enabling, the list empties but keeps its current empty-view text.
            case WifiManager.WIFI_STATE_ENABLING:
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
				}
                break;

            case WifiManager.WIFI_STATE_ENABLED:

				if (emptyView != null) {
					emptyView.setText(R.string.wifi_empty_list);
				}

				if (adapter != null) {
					Context context = getActivity().getBaseContext();
					ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>();

					// Groups entries by SSID, so each scan result can be merged into the entries
					// that already exist for it.
					Multimap<String, AccessPoint> buffer = new Multimap<String, AccessPoint>();
					List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

					if (configuredNetworks != null) {
						for (WifiConfiguration configuration : configuredNetworks) {
							// Saved networks go first, so scan results merge into them rather than
							// creating duplicates.
							AccessPoint accessPoint = new AccessPoint(mLog, context, mPreferencesEndPoint, configuration);

							/* Always apply last connection info and detailed state, otherwise
							 * access points will not display the correct state. */
							accessPoint.update(connectionInfo, detailedState, adapter);

							accessPoints.add(accessPoint);
							applyRouterInfo(accessPoint);
							buffer.put(accessPoint.getSsid(), accessPoint);
						}
					}

					List<ScanResult> scanResults = wifiManager.getScanResults();
					if (scanResults != null) {
						for (ScanResult result : scanResults) {

							// Skips results with no SSID and ad-hoc networks, whose capabilities
							// contain [IBSS].
							if (result.SSID != null && result.SSID.length() != 0 && !result.capabilities.contains("[IBSS]")) {
								boolean found = false;

								// A result is offered to every entry with its SSID, and a new
								// scan-only entry is added only when none accepts it. For example,
								// two results for an unsaved SSID create one entry, and the second
								// result is offered to it.
								for (AccessPoint accessPoint : buffer.get(result.SSID)) {
									if (accessPoint.update(result, adapter)) {
										found = true;
									}
								}

								if (!found) {
									AccessPoint accessPoint = new AccessPoint(mLog, context, mPreferencesEndPoint, result);
									accessPoints.add(accessPoint);
									applyRouterInfo(accessPoint);
									buffer.put(accessPoint.getSsid(), accessPoint);
								}
							}
						}
					}

					// Uses AccessPoint's natural order, which is also the order in which
					// auto-connect picks its first match.
					Collections.sort(accessPoints);

					updateStatusText(accessPoints.size());
					adapter.setAccessPoints(accessPoints);
					adapter.notifyDataSetChanged();
				} else {
					// Without an adapter, the status shows that no networks are available.
					updateStatusText(0);
				}
                break;

            default:
                break;
        }
    }

	/**
	 * Empties the list and sets the empty view to the no-networks message.
	 */
	private void clearAccessPoints() {
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		}

		if (emptyView != null) {
			emptyView.setText(R.string.wifi_no_available_networks);
		}
	}

	/**
	 * Both flags are looked up independently for the same SSID and overwrite earlier values.
	 */
	private void applyRouterInfo(AccessPoint accessPoint) {
		if (accessPoint != null && mRoutersList != null) {
			accessPoint.setWhiteListed(mRoutersList.isWhitelisted(accessPoint.getSsid()));
			accessPoint.setBlackListed(mRoutersList.isBlacklisted(accessPoint.getSsid()));
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.space_menu, menu);
    }

    /**
     * Every menu item acts as Next. A supplied intent comes first, then closing, then opening the
     * pairing screen; the auto-pair extra is added when the scan button is enabled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		Activity activity = getActivity();
		if (activity != null) {
			if (nextIntent != null) {
				if (nextScanButtonEnabled) {
					nextIntent.putExtra("should.autopair", true);
				}

				startActivity(nextIntent);
			} else if (nextAsClose) {
				activity.finish();
			} else {
				Intent intent = new Intent(activity, ContentTransferServerPairingActivity.class);
				if (nextScanButtonEnabled) {
					intent.putExtra("should.autopair", true);
				}
				startActivity(intent);
			}
		}

        return true;
    }

	/**
	 * Runs a delayed auto-connect for the scheduled access point; setAccessPoint, run and getSsid
	 * synchronize on the task, so they never see a half-set value.
	 */
	protected final class AutoConnectionRunnable implements Runnable {

		AccessPoint accessPoint;

		@Override
		public final void run() {
			synchronized (this) {
				if (accessPoint != null) {
					mLog.d("SelectWiFiNetworkFragment", "autoConnectHandler.run(%s)", accessPoint.getSsid());
					// Rechecks the state, because the point may have connected or become
					// unreachable during the 10-second delay.
					if (!accessPoint.isConnected() && accessPoint.isWhiteListed() && accessPoint.isReachable()) {
						buildWifiConfiguration(accessPoint);

						// Skips the connection when a secured network still lacks credentials.
						// Open networks always proceed, and EAP networks always skip, since
						// neither the WEP nor the PSK exception applies to them.
						if (accessPoint.getSecurity() != AccessPoint.SECURITY_NONE &&
								(accessPoint.getSecurity() != AccessPoint.SECURITY_WEP || accessPoint.getConfiguration().wepKeys == null) &&
								(accessPoint.getSecurity() != AccessPoint.SECURITY_PSK || TextUtils.isEmpty(accessPoint.getConfiguration().preSharedKey))) {
							mLog.d("SelectWiFiNetworkFragment", "autoConnectHandler.run(%s) skip connectToAccessPoint()", accessPoint.getSsid());
						} else {
							mLog.d("SelectWiFiNetworkFragment", "autoConnectHandler.run(%s) connectToAccessPoint()", accessPoint.getSsid());
							connectToAccessPoint(accessPoint);
						}
					} else {
						mLog.d("SelectWiFiNetworkFragment", "autoConnectHandler.run(%s), fail! isConnected: %b, isWhiteListed: %b, isReachable: %b", accessPoint.getSsid(), accessPoint.isConnected(), accessPoint.isWhiteListed(), accessPoint.isReachable());
					}
				}
			}
		}

		protected final void setAccessPoint(AccessPoint accessPoint) {
			synchronized (this) {
				this.accessPoint = accessPoint;
			}
		}

		/**
		 * Returns an empty string rather than null, so the equals check in handleWifiIntent needs
		 * no null check.
		 */
		public final String getSsid() {
			String ssid = null;
			synchronized (this) {
				if (accessPoint != null)
					ssid = accessPoint.getSsid();
			}
			return ssid != null ? ssid : "";
		}
	}

	/**
	 * A self-rescheduling scan loop driven by message 0.
	 */
	@SuppressLint("HandlerLeak")
	private class Scanner extends Handler {

		private int failureCount = 0;

		public final void startScanning() {
			// Does not queue a second message, so only one scan loop runs at a time.
			if (!hasMessages(0)) {
				sendEmptyMessage(0);
			}
		}

		public final void stopScanning() {
			failureCount = 0;
			removeMessages(0);
		}

		@Override
		public void handleMessage(Message message) {

			// After three failures in a row, either no manager or startScan returning false, a
			// toast is shown and the loop ends until startScanning runs again. For example: fail,
			// retry after 10 seconds, fail, retry, fail, stop.
			if (wifiManager == null || !wifiManager.startScan()) {
				failureCount++;
				if (failureCount >= 3) {
					failureCount = 0;
					Activity activity = getActivity();
					if (activity != null) {
						Toast.makeText(activity, R.string.wifi_failed_scanning, Toast.LENGTH_LONG).show();
					}
					return;
				}
			} else {
				failureCount = 0;
			}

			// Each pass reschedules itself 10 seconds later.
			sendEmptyMessageDelayed(0, 10000L);
		}
	}

    /**
     * Maps one key to several values, keeping insertion order within each key.
     */
    protected class Multimap<K, V> {

		private final HashMap<K, List<V>> map;

		protected Multimap() {
			map = new HashMap<K, List<V>>();
		}

		final List<V> get(K key) {
			List<V> list = map.get(key);
			// Returns an empty list for an unknown key, so callers can loop over the result
			// without a null check.
			return list == null ? Collections.<V> emptyList() : list;
		}

		final void put(K key, V value) {
			List<V> list = map.get(key);
			if (list == null) {
				list = new ArrayList<V>(3);
				map.put(key, list);
			}
			list.add(value);
		}
    }

	/**
	 * Backs the list with a Vector that the fragment replaces in full on every refresh.
	 */
	protected class AccessPointsAdapter extends BaseAdapter {

		protected Vector<AccessPoint> accessPoints;
		protected Context context;
		protected LayoutInflater inflater;
		public AccessPointsAdapter(Context context, LayoutInflater inflater) {
			this.accessPoints = new Vector<AccessPoint>();
			this.context = context;
			this.inflater = inflater;
		}

		/**
		 * Copies the given entries into the adapter's own Vector, replacing everything it held.
		 */
		public final void setAccessPoints(List<AccessPoint> accessPoints) {
			this.accessPoints.clear();
			this.accessPoints.addAll(accessPoints);
		}

		public final void clear() {
			accessPoints.clear();
		}

		@Override
		public int getCount() {
			return accessPoints.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions at or beyond the count return null instead of throwing.
			return position < getCount() ? accessPoints.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view without a holder tag is treated as new and inflated again.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.access_point_item_fragment, null);
				holder.setIcon((ImageView) convertView.findViewById(R.id.access_point_icon));
				holder.setOverflow(convertView.findViewById(R.id.access_point_overflow));
				holder.setDuration((TextView) convertView.findViewById(R.id.access_point_ssid));
				holder.setAuthor((TextView) convertView.findViewById(R.id.access_point_security));
				holder.setCaption((TextView) convertView.findViewById(R.id.access_point_caption));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AccessPoint accessPoint = (AccessPoint) getItem(position);
			if (accessPoint != null) {
				// Blacklisted entries are drawn at alpha 100 of 255 and lose the overflow
				// background.
				int alpha = 255;
				if (!accessPoint.isBlackListed()) {
					if (holder.getOverflow() != null)
						holder.getOverflow().setBackgroundResource(R.drawable.access_point_overflow);
				} else {
					alpha = 100;
					if (holder.getOverflow() != null) {
						holder.getOverflow().setBackgroundDrawable(null);
					}
				}

				if (holder.getDuration() != null) {
					// Keeps the view's text colors and changes only their alpha, so state colors
					// still apply.
					holder.getDuration().setTextColor(holder.getDuration().getTextColors().withAlpha(alpha));
					holder.getDuration().setText(accessPoint.getSsid());
				}

				if (holder.getAuthor() != null) {
					holder.getAuthor().setTextColor(holder.getAuthor().getTextColors().withAlpha(alpha));
					holder.getAuthor().setText(accessPoint.getSummary());
				}

				if (holder.getIcon() != null) {
					accessPoint.applyIcon(holder.getIcon());
					holder.getIcon().setAlpha(alpha);
				}

				TextView caption = holder.getCaption();
				if (caption != null) {
					String text = accessPoint.getCaption();
					// The caption is hidden when empty, so rows without one take no extra space.
					if (!TextUtils.isEmpty(text)) {
						caption.setVisibility(View.VISIBLE);
						caption.setText(text);
					} else {
						caption.setVisibility(View.GONE);
					}
				}
			}

			return convertView;
		}
	}
}

/*
 * Collects a password for one network and builds the WifiConfiguration that is handed back to the
 * hosting MctWiFiOptionsActivity. onCreateView fills the form from the arguments. connect runs
 * buildConfiguration and, unless it returns null, passes the configuration and the auth-error flag
 * through showList; cancel passes null. showList does nothing when the fragment sits in any other
 * activity.
 */
package com.bridato.syncdrive.android.ui.p2p.fragments;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.AccessPoint;

/**
 * The password form for a network of the Wi-Fi list that cannot be joined without one (or whose
 * password was refused). Its arguments are those SelectWiFiNetworkFragment hands on (AP_SSID,
 * AP_SECURITY, AP_SECURITY_INT, AP_NETWORK_ID, AP_IS_AUTH_ERROR); connect returns to the list with
 * the network's configuration as AP_WIFI_CONFIGURATION, which the list saves and joins; cancel
 * returns to the list as it was.
 */
public class SetupWiFiNetworkFragment extends AbstractBaseFragment {

	private EditText passwordField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no view is made.
		if (container == null)
			return null;

		// Missing arguments become an empty bundle, so every lookup below falls back to its
		// default.
		final Bundle args = getArguments() != null ? getArguments() : new Bundle();
		View root = inflater.inflate(R.layout.mct_wifi_setup, container, false);
		((TextView) root.findViewById(R.id.mct_setup_ssid)).setText(args.getString("AP_SSID"));
		((TextView) root.findViewById(R.id.mct_setup_security)).setText(args.getString("AP_SECURITY"));
		// The error line shows only when the list reports that an earlier password was refused.
		if (args.getBoolean("AP_IS_AUTH_ERROR")) {
			root.findViewById(R.id.mct_setup_error).setVisibility(View.VISIBLE);
		}

		passwordField = (EditText) root.findViewById(R.id.mct_setup_password);
		((CheckBox) root.findViewById(R.id.mct_setup_show_password)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Switches between visible and masked input while keeping the text class.
						passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked
								? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
								: InputType.TYPE_TEXT_VARIATION_PASSWORD));
						// Puts the cursor at the end of the typed text after the input type
						// changes.
						passwordField.setSelection(passwordField.getText().length());
					}
				});

		root.findViewById(R.id.mct_setup_connect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect(args);
			}
		});
		root.findViewById(R.id.mct_setup_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList(null);
			}
		});
		return root;
	}

	private void connect(Bundle args) {
		WifiConfiguration configuration = buildConfiguration(args, passwordField.getText().toString());
		// Null means the key management is neither PSK nor NONE. The user is told, and the form
		// stays open.
		if (configuration == null) {
			Toast.makeText(getActivity(), R.string.mct_wifi_setup_eap_not_supported, Toast.LENGTH_LONG).show();
			return;
		}
		mLog.debug("SetupWiFiNetworkFragment", "connect(%s)", args.getString("AP_SSID"));
		Bundle result = new Bundle();
		result.putParcelable("AP_WIFI_CONFIGURATION", configuration);
		// The auth-error flag travels back with the configuration.
		result.putBoolean("AP_IS_AUTH_ERROR", args.getBoolean("AP_IS_AUTH_ERROR"));
		showList(result);
	}

	private void showList(Bundle extras) {
		Activity activity = getActivity();
		if (activity instanceof MctWiFiOptionsActivity) {
			((MctWiFiOptionsActivity) activity).showFragment(extras);
		}
	}

	/**
	 * The configuration of the network with the password typed in, by the key management the list
	 * passed (AP_SECURITY_INT; WEP shows as key management NONE with the security name "WEP").
	 * Keys follow the same rules as the routers' own: WEP hex keys of 10, 26 or 58 digits and WPA
	 * keys of 64 hex digits stay raw, any other password is quoted. Null for EAP networks.
	 */
	static WifiConfiguration buildConfiguration(Bundle args, String password) {
		WifiConfiguration configuration = new WifiConfiguration();
		configuration.SSID = AccessPoint.convertToQuotedString(args.getString("AP_SSID"));
		// The id is -1 when the arguments carry no saved network id.
		configuration.networkId = args.getInt("AP_NETWORK_ID", -1);

		// A missing security value defaults to an open network.
		int keyManagement = args.getInt("AP_SECURITY_INT", WifiConfiguration.KeyMgmt.NONE);
		if (keyManagement == WifiConfiguration.KeyMgmt.WPA_PSK) {
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			if (!TextUtils.isEmpty(password)) {
				// Example: a 64-character hex password is stored as it is, while secret12 is
				// stored wrapped in double quotes. An empty password leaves preSharedKey unset.
				configuration.preSharedKey = password.matches("[0-9A-Fa-f]{64}") ? password : '"' + password + '"';
			}
		} else if (keyManagement == WifiConfiguration.KeyMgmt.NONE) {
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			// Only a WEP network with a password gets auth algorithms and a key. An open network,
			// or WEP with an empty password, gets key management NONE alone.
			if ("WEP".equals(args.getString("AP_SECURITY")) && !TextUtils.isEmpty(password)) {
				configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				int length = password.length();
				// Example: the 10-digit hex password 0123456789 stays raw. A 5-character password,
				// or a 10-character one containing a non-hex letter, is quoted.
				configuration.wepKeys[0] = (length == 10 || length == 26 || length == 58)
						&& password.matches("[0-9A-Fa-f]*") ? password : '"' + password + '"';
			}
		} else {
			// Any other key management, such as EAP, gets no configuration.
			return null;
		}
		return configuration;
	}
}

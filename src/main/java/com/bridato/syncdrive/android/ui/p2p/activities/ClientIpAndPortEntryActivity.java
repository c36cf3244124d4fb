/*
 * Lets the user type a server IP address and port by hand, keeps the connect button enabled only
 * while both values are valid, and starts the connection when the button is pressed. Text watchers
 * and focus listeners on both fields call validateInputs, which also shows an error on a field
 * once it has been edited or left. A click connects to the server and asks it for a PIN. The
 * answer arrives as a broadcast, and the receiver registered in onResume turns it into either the
 * PIN entry screen or a warning. The receiver is unregistered in onPause, so it listens only while
 * the screen is in front.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;

public class ClientIpAndPortEntryActivity extends MctBaseActivity implements View.OnClickListener {

	EditText ipAddressField, portField;
	private Button connectButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeaderText(R.string.manual_entry_screen_title);
		setContentView(R.layout.ip_and_port_manual_entry);
		connectButton = (Button) findViewById(R.id.button_connect);
		// Starts disabled because both fields begin empty; only validateInputs turns it on.
		connectButton.setEnabled(false);
		connectButton.setOnClickListener(this);
		ipAddressField = (EditText) findViewById(R.id.ip_address_field);
		ipAddressField.setFocusableInTouchMode(true);
    ipAddressField.addTextChangedListener(new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }
          @Override
          public void afterTextChanged(Editable s) {
            // Clears any earlier error as soon as the text changes; validateInputs sets it again
            // only if the field is invalid and no longer focused.
            ipAddressField.setError(null);
            final String ipAddress = ipAddressField.getText().toString().trim();
            final String port = portField.getText().toString().trim();
              // The flag becomes true on the first non-empty text and is never reset, so clearing
              // the field afterwards can still show an error.
              if (!ipAddressEdited && !TextUtils.isEmpty(ipAddress)) {
                  ipAddressEdited = true;
              }
            validateInputs(ipAddress, port);
          }
        });
    ipAddressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
              // Leaving the field marks it edited even when it is empty, so tabbing past an empty
              // IP field shows the invalid address error.
              if (!hasFocus) {
                  final String ipAddress = ipAddressField.getText().toString().trim();
                  final String port = portField.getText().toString().trim();
                  ipAddressEdited = true;
                  validateInputs(ipAddress, port);
              }
          }
        });
		portField = (EditText) findViewById(R.id.port_field);
		portField.setFocusableInTouchMode(true);
	    portField.addTextChangedListener(new TextWatcher() {
	          @Override
	          public void onTextChanged(CharSequence s, int start, int before, int count) {}
	          @Override
	          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	          @Override
	          public void afterTextChanged(Editable s) {
              portField.setError(null);
	            final String ipAddress = ipAddressField.getText().toString().trim();
	            final String port = portField.getText().toString().trim();
                // Same one-way flag as for the IP field, here for the port.
                if (!portEdited && !TextUtils.isEmpty(port)) {
                    portEdited = true;
                }
	            validateInputs(ipAddress, port);
	          }
          });
        portField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
              @Override
              public void onFocusChange(View v, boolean hasFocus) {
                  if (!hasFocus) {
                      final String ipAddress = ipAddressField.getText().toString().trim();
                      final String port = portField.getText().toString().trim();
                      portEdited = true;
                      validateInputs(ipAddress, port);
                  }
              }
            });

		final TextView wifiSsidTextView = (TextView)findViewById(R.id.textview_wifi_ssid);
		wifiSsidTextView.setText(mobileContentTransferUtils.getWifiSsid(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Created once and reused across resumes, so the instance unregistered in onPause is the
		// one registered here.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Closes the progress dialog opened in onClick, whatever the result.
					dismissProgressDialog();
					// A missing "result" extra counts as failure.
					final boolean tokenVerified = intent.getBooleanExtra("result", false);

					if (tokenVerified) {
						final Intent pinEntryIntent = new Intent(getApplicationContext(), ClientPinEntryActivity.class);
						// NO_HISTORY keeps the PIN screen off the back stack once the user leaves
						// it.
						pinEntryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(pinEntryIntent);
					} else {
						showWarning(getString(R.string.p2p_connection_failed_message));
					}
				}
			};
		}
		SyncDrive.registerAppReceiver(this, receiver, new IntentFilter("com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT"));
		setDataCollectionValue("manual");
	}

	private BroadcastReceiver receiver;

	@Override
	public void onPause(){
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * Accepts any whole number from 0 to 65535; empty or non-numeric text fails the parse and
	 * yields false. Example: "8080" is valid, while "70000" and "80a" are not.
	 */
	private static boolean isValidPort(final String port) {
		boolean isValid = false;
		try {
			final int number = Integer.valueOf(port);
			// valid port range is 0..65535
			if ((number <= 65535) && (number >= 0)) {
				isValid = true;
			}
		} catch (final NumberFormatException nfe) {
		}
		return isValid;
	}

	private static boolean isValidIpAddress(final String ipAddress) {
		boolean isValid = false;
		if (ipAddress.length() > 0) {
			final String[] elements = ipAddress.split("\\.");
			if (elements.length == 4) {
				isValid = true;
				for (final String str : elements) {
					// each element must be a number from 0 to 255
					try {
						final int i = Integer.valueOf(str);
						if ((i < 0) || (i > 255)) {
							isValid = false;
							break;
						}
					} catch (final NumberFormatException nfe) {
						isValid = false;
						break;
					}
				}
			}
		}
		return isValid;
	}

	@Override
	protected final Object getLogTag() {
		return "MCT_ManualEntryTarget";
	}

	boolean ipAddressEdited = false;
    boolean portEdited = false;
	/**
	 * Called with trimmed text after each edit and each focus loss. The button state always
	 * follows the current text, but an error appears only for a field that is invalid, not focused
	 * and already edited, so the user is not warned while still typing. Example: typing
	 * "192.168.1" keeps the button disabled with no error, and moving focus away then shows the
	 * error.
	 */
	protected final void validateInputs(final String ipAddress, final String port) {
		final boolean ipValid = isValidIpAddress(ipAddress);
		final boolean portValid = isValidPort(port);
		connectButton.setEnabled((ipValid && portValid));
		if (!ipValid && !ipAddressField.isFocused() && ipAddressEdited) {
			ipAddressField.setError(getString(R.string.p2p_invalid_ip_address_message));
		}
        if (!portValid && !portField.isFocused() && portEdited) {
            portField.setError(getString(R.string.p2p_invalid_port_number_message));
        }
	}

	@Override
	public void onClick(final View v) {
		final String ipAddress = ipAddressField.getText().toString().trim();
		final String portString = portField.getText().toString().trim();

		showProgress(R.string.p2p_connecting);

		// The button is enabled only while isValidPort accepts the current trimmed text, so this
		// parse gets a number in 0..65535. The action passed to generatePin matches the filter
		// registered in onResume.
		final int port = Integer.parseInt(portString);
		// set the parameters for the peer
		mobileContentTransfer.connectToServer(ipAddress, port);

		// ask the server for a PIN; the result is broadcast with this action
		mobileContentTransfer.generatePin("someText", "com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT", 0);
	}
}

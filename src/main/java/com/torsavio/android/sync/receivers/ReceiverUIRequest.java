/*
 * Maps setup broadcasts to a service start in this package. Start and get-UI requests reuse one
 * ISyncManager intent with different action extras, while selections and end-of-setup replace it
 * with dedicated intents. The end-of-setup path also records a flag in the hux_prefs preferences
 * before the service is started.
 */
package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.sync.utils.HuxConstants;

/**
 * Receives setup requests from HUX and forwards them as service intents.
 */
public class ReceiverUIRequest extends BroadcastReceiver implements HuxConstants { 

	@Override
	public void onReceive(Context context, Intent intent) {

		// This is the default target; an unrecognised action still starts this intent, carrying no
		// action extra.
		Intent serviceIntent = new Intent("com.minonia.android.sync.rpc.ISyncManager");

		if (intent.getAction().equals("com.vcast.mediamanager.START_CLOUD")) {

			serviceIntent.putExtra("action",
					"sp/broadcast/hux/start");

		} else if (intent.getAction().equals(
				"com.vcast.mediamanager.ReceiverUIRequest.ACTION_GET_UI")) {
			serviceIntent.putExtra("action",
					"sp/broadcast/hux/getUI");

		} else if (intent.getAction().equals(
				"com.vcast.mediamanager.ReceiverSelections.SEND_SELECTIONS")) {
			serviceIntent = new Intent(
					"com.minonia.hh.DO_PROVISION");
			serviceIntent.putExtra("SEND_SELECTIONS",
					intent.getStringExtra("com.vcast.mediamanager.ReceiverSelections.SELECTIONS_OBJECT"));
			

		} else if (intent.getAction().equals(
				"com.vcast.mediamanager.END_SETUP")) {

			serviceIntent = new Intent(
					"com.minonia.hh.END_SETUP");

			// commit writes synchronously, so the flag is stored before the service below is
			// started.
			context.getSharedPreferences(
					"hux_prefs",
					Context.MODE_PRIVATE).edit()
					.putBoolean("com.vcast.mediamanager.END_SETUP", true)
					.commit();

		}
		
		context.startService(serviceIntent.setPackage(context.getPackageName()));
	}
}

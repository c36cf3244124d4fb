/*
 * Turns two sync broadcasts into a service start for this app. It passes the account name when
 * present and the original intent as the trigger.
 */
package com.bridato.syncdrive.android.ui.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;

public class SyncReceiver extends InjectedBroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context,intent);
		// Only the pending-sync and retry-pending actions are forwarded; any other action does
		// nothing.
		if(intent.getAction().equalsIgnoreCase("com.minonia.android.sync.notifications.ACTION_SYNC_PENDING") || intent.getAction().equalsIgnoreCase("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING")){
            Log.d(getClass().getName(),"onReceive Invoked");
			Intent i = new Intent("com.minonia.android.sync.contentHub.service.ReceiverAction");
			i.putExtra("SYNC_RECEIVER", true);
			if (intent.hasExtra("com.minonia.android.sync.extra.ACCOUNT_NAME")) {
			    String accountName = intent.getExtras().getString(
				        "com.minonia.android.sync.extra.ACCOUNT_NAME");
			    i.putExtra("com.minonia.android.sync.extra.ACCOUNT_NAME", accountName);
			}
			i.putExtra("OP_TRIGGER", intent);
			// setPackage limits the implicit service intent to this app's own package.
			context.startService(i.setPackage(context.getPackageName()));
	    }
	       
	}
	
}

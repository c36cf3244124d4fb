/*
 * Turns an alarm or boot-completed broadcast into a start request for this app's own sync service,
 * labelled with the sp/broadcast/alarm action; any other action is ignored.
 */
package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.wsg.Params;

/**
 * AlarmBroadcastReceiver is a broadcast receiver
 * that forwards alarm and boot broadcasts to the sync service.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver implements Params {	
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if ("com.minonia.android.sync.service.impl.handler.ALARM_RECEIVED".equals(intent.getAction()) || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
			
			Intent serviceIntent = new Intent(context.getPackageName() + ".sync.rpc.ISyncManager");
			serviceIntent.putExtra("action", "sp/broadcast/alarm");
			
			// The account name is copied only when the incoming extras hold that key, so a
			// broadcast without extras yields a request carrying only the action.
			if (intent.getExtras() != null && intent.getExtras().containsKey("accountName")){
				serviceIntent.putExtra("accountName", intent.getExtras().getString("accountName"));
			}
			
			// setPackage limits the implicit intent to this package.
			context.startService(serviceIntent.setPackage(context.getPackageName()));
		}
	}

}

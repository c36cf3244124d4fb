/*
 * On the update-complete event, reads updateUrl from preferences and opens it in an external
 * activity through an ACTION_VIEW intent. If no URL is stored, it fails with error 11 and starts
 * nothing.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class UpdateServiceHandler extends AbstractHandler {
	private static final String LOG_TAG = UpdateServiceHandler.class.getSimpleName();

    public UpdateServiceHandler() {
    	super("sp/action/updateOperation/complete");
    }

	@Override
	protected void handleEventInternal(Event event, ServiceReference sr) throws SyncplatformServiceException {
       String updateUrl = fPreferences.getString("updateUrl",(String)null);

		if (updateUrl == null){
			throw new SyncplatformServiceException(11, 
			    "Cannot perform update. Update URL is not available");
		}

		log.info(LOG_TAG, "UpdateServiceHandler: Initiating service update");

		Intent updateServiceIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(updateUrl));
		// The context comes from a service lookup and may not be an Activity; starting an activity
		// from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		updateServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Context context = (Context)fContext.getService(Context.class.getName());

		context.startActivity(updateServiceIntent);
    }
 }

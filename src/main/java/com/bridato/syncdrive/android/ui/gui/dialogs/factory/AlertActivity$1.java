/*
 * Handles clicks on AlertActivity's first button. It runs the listener registered for that dialog
 * id, if there is one, then sets buttonPressed, removes both registry entries for the id and
 * finishes the activity.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.view.View;

class AlertActivity$1 implements View.OnClickListener
{
	final AlertActivity activity;
	final View.OnClickListener listener;
	final String key;

	AlertActivity$1( AlertActivity activity, View.OnClickListener listener, String key )
	{
		this.activity = activity;
		this.listener = listener;
		this.key = key;
	}

	@Override
	public void onClick( View v )
	{
		if( this.listener != null )
        {
            this.listener.onClick( v );
        }
        activity.buttonPressed = true;
		// This recovers the dialog id from the key. For example, "backup_OK" gives "backup", so
		// the lines below drop both "backup_OK" and "backup_CANCEL".
		String baseKey = (this.key.endsWith( "_OK" ))? this.key.substring( 0, this.key.indexOf( "_OK" )): this.key.substring( 0, this.key.indexOf( "_CANCEL" ) );
		AlertActivity.listeners.remove( baseKey + "_OK" );
		AlertActivity.listeners.remove( baseKey + "_CANCEL" );
		this.activity.finish();
	}
}

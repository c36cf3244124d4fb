/*
 * Handles clicks on AlertActivity's second button. It runs the registered listener, if there is
 * one, then sets buttonPressed, removes both registry entries for the id and finishes the
 * activity.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.view.View;

class AlertActivity$2 implements View.OnClickListener
{
	final AlertActivity activity;
	final View.OnClickListener listener;
	final String key;

	AlertActivity$2( AlertActivity activity, View.OnClickListener listener, String key )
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
		// The key passed in ends in "_CANCEL", so "backup_CANCEL" gives "backup". Both of that
		// id's entries are then removed.
		String baseKey = (this.key.endsWith( "_OK" ))? this.key.substring( 0, this.key.indexOf( "_OK" )): this.key.substring( 0, this.key.indexOf( "_CANCEL" ) );
		AlertActivity.listeners.remove( baseKey + "_OK" );
		AlertActivity.listeners.remove( baseKey + "_CANCEL" );
		this.activity.finish();
	}
}

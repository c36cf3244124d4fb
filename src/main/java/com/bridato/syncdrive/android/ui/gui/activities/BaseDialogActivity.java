/*
 * Base for dialog-style screens that keeps a dismissed flag and reads the large-screen resource
 * flag.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.res.Resources;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public abstract class BaseDialogActivity extends AbstractActivity {
    @Inject protected Resources mResources;
	protected boolean dismissed=false; 

	/**
	 * Setter and getter share the instance lock, so a read after a write on another thread sees
	 * the written value.
	 */
	public final synchronized void setDismissed( boolean dismissed ){
		this.dismissed =  dismissed;
	}

	public final synchronized boolean isDismissed(){
		return this.dismissed;
	}
	
    public final boolean isLargeScreen() {
        return mResources.getBoolean(R.bool.large_screen);
    }
}

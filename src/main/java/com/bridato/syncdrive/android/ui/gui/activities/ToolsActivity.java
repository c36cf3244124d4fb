/*
 * Hosts the tools screen: it sets the sliding menu and the title, then makes sure a ToolsFragment
 * fills the content view, and it logs an analytics state on each resume.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.gui.fragments.ToolsFragment;
import com.bridato.syncdrive.android.ui.R;

public class ToolsActivity extends BaseActivity implements Constants {
	
	private ToolsFragment toolsFragment;
	private Bundle savedState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		enableSlidingMenu(R.string.sliding_menu_tools);
		setActionBarTitle(R.string.tools);
		FragmentManager fm = getSupportFragmentManager();
		
		// On a fresh start the fragment is added only when the content view holds none. On
		// recreation the fragment manager restores it, so it is only picked up, and toolsFragment
		// stays null when the restored fragment is of another type.
		if(savedState == null) {
			Fragment f = fm.findFragmentById(android.R.id.content);
			if(f == null) {
                toolsFragment = new ToolsFragment();
                fm.beginTransaction().replace(android.R.id.content, toolsFragment).commit();
            }
		} else {
			Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
			if(f instanceof ToolsFragment){
				toolsFragment = (ToolsFragment) f;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mClientAnalytics.trackState("Tools");
	}
}

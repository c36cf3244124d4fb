/*
 * Shows a yes/no warning screen whose title, heading and body come from the launching intent's
 * extras, each given either as a string resource id or as a ready string. Yes starts the media
 * upload screen and passes on whether the tablet layout is in use. No and the back key both return
 * to the main menu, and each of these choices then finishes this screen.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.UploadMediaActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

public class NoContentWarningActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Set from showTabletUI() in onCreate and forwarded to the upload screen as its
	 * use_dialog_theme extra.
	 */
	private boolean useDialogTheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.no_content_warning_activity_005c);
		
		useDialogTheme = showTabletUI();
		
		DialogTitle title = (DialogTitle) findViewById(R.id.title);

		// getExtras() returns null when the intent carries no extras, so the launcher must always
		// supply a bundle. A non-zero TITLE resource id wins over TITLE_FULL, and with neither set
		// the title keeps the visibility the layout gives it.
		int titleRes = getIntent().getExtras().getInt("TITLE");
		String titleFull = getIntent().getExtras().getString("TITLE_FULL");
		if(titleRes != 0) {
			title.setTitleResource(titleRes);
			title.setVisibility(View.VISIBLE);
		} else if(titleFull != null) {
			title.setTitle(titleFull);
			title.setVisibility(View.VISIBLE);
		}
		
		showTextIfPresent(R.id.message_view_0178, "HEAD", "HEAD_FULL");
		showTextIfPresent(R.id.id_0179, "BODY", "BODY_FULL");
		
		final DialogButtons buttons = (DialogButtons) findViewById(R.id.warning_buttons);
		buttons.showFirstButton(getString(R.string.button_yes), this);
        buttons.showSecondButton(getString(R.string.button_no), this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final boolean retValue;
		
		switch (keyCode) {
        // Back is handled like No: it goes to the main menu rather than to whatever started this
        // screen, and returning true stops the default back handling.
        case KeyEvent.KEYCODE_BACK:
        	openMainMenu();
        	finish();
            retValue = true;
            
            break;
        default:
        	retValue = super.onKeyDown(keyCode, event);
        }
		
		return retValue;
	}
	
	/**
	 * Follows the same rule as the title: a non-zero id under key is used first, and the string
	 * under keyFull only as a fallback. For example, BODY=0 with BODY_FULL set shows that string,
	 * and with neither set the view is left untouched.
	 */
	private void showTextIfPresent(int viewId, String key, String keyFull) {
		final TextView view = (TextView) findViewById(viewId);
		final Bundle extras = getIntent().getExtras();
		final int resId = extras.getInt(key);
		
		if(resId != 0) {
			view.setText(resId);
			view.setVisibility(View.VISIBLE);
		} else {
			final String fullText = extras.getString(keyFull);
			
			if(fullText != null) {
				view.setText(fullText);
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	private void openMainMenu() {
	  	final Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
		
		// CLEAR_TOP clears the activities above an existing main menu in the task instead of
		// stacking another copy on top.
		mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainMenuIntent);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == com.bridato.syncdrive.android.ui.R.id.first_button) {
			Intent intent = new Intent(this, UploadMediaActivity.class);
			intent.putExtra("use_dialog_theme", useDialogTheme);
			startActivity(intent);
		} else if(v.getId() == com.bridato.syncdrive.android.ui.R.id.second_button) {
			openMainMenu();
		}
		
		// Runs after every click, so even a view other than the two buttons closes this screen.
		finish();
	}
}

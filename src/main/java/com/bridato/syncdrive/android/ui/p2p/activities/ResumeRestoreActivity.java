/*
 * Dialog-styled screen asking whether to resume an unfinished download, with the remaining item
 * count from the intent in its message. Both buttons report to onClick; yes starts
 * MediaTransferService with the resume action, and either choice closes the screen.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mctService.MediaTransferService;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.R;

public class ResumeRestoreActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mct_dialog);
		DialogTitle title = (DialogTitle) findViewById(R.id.mct_title);
		title.setTitleResource(R.string.mct_resume_download);
		// A missing remaining_count extra shows as 0 in the message.
		String resumeMsg = getString(R.string.mct_resume_message,
				getIntent().getIntExtra("remaining_count", 0));
		final TextView message = (TextView) findViewById(R.id.mct_message);
		message.setText(resumeMsg);

		DialogButtons buttons = (DialogButtons) findViewById(R.id.pmcts_dialog_buttons);
		// The activity itself listens to both buttons, so onClick tells them apart by view id.
		buttons.showFirstButton(
				getString(R.string.mct_yes),
				this);
		buttons.showSecondButton(
				getString(R.string.mct_no),
				this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the first (yes) button sends the resume action to the service; any other click
		// just closes the dialog.
		if (id == R.id.first_button) {
			Intent intentToResumeRequest = new Intent(this,
					MediaTransferService.class);
			intentToResumeRequest
					.setAction("do_resume");
			startService(intentToResumeRequest);
		}
		finish();
	}
}

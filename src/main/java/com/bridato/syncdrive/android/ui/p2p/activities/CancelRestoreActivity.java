/*
 * Shows the shared mct_dialog layout with the cancel-transfer title and message and two buttons.
 * Both buttons close the screen. Only the first one, yes, first sends MediaTransferService a start
 * request carrying the action do_cancel.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mctService.MediaTransferService;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

/**
 * Dialog-style screen asking whether to stop the running transfer, the counterpart of
 * ResumeRestoreActivity: MediaTransferService opens it with the action
 * com.minonia.p2p.CancelRestore, and yes sends the service "do_cancel".
 */
public class CancelRestoreActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mct_dialog);
		DialogTitle title = (DialogTitle) findViewById(R.id.mct_title);
		title.setTitleResource(R.string.mct_cancel_transfer_title);
		((TextView) findViewById(R.id.mct_message)).setText(R.string.mct_cancel_transfer_message);

		DialogButtons buttons = (DialogButtons) findViewById(R.id.pmcts_dialog_buttons);
		// Both buttons share this activity as their listener, and onClick tells them apart by view
		// id.
		buttons.showFirstButton(getString(R.string.mct_yes), this);
		buttons.showSecondButton(getString(R.string.mct_no), this);
	}

	@Override
	public void onClick(View v) {
		// Any click other than first_button, including no, only finishes the screen.
		if (v.getId() == R.id.first_button) {
			Intent intentToCancelRequest = new Intent(this, MediaTransferService.class);
			intentToCancelRequest.setAction("do_cancel");
			// startService delivers the action to the service's onStartCommand, starting the
			// service first if it is not running.
			startService(intentToCancelRequest);
		}
		finish();
	}
}

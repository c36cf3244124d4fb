/*
 * Turns a ModelException from a share request into a warning dialog on the given activity.
 * showError compares the exception's code string against fixed values and picks a title and
 * message string resource for the first match. Codes that match nothing get a generic message. It
 * then hands them to showDialog, which appends the code to the message and shows a dialog built by
 * DialogFactory. Nothing is shown when the activity is null or already finishing.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.DialogsKeyListener;

public class ShareErrorDisplayer {

	private final DialogFactory dialogFactory;

	AlertDialog.Builder alertDialogBuilder;
	Activity activity;
	public ShareErrorDisplayer(
			DialogFactory dialogFactory, Activity activity) {

		this.dialogFactory = dialogFactory;
		this.activity = activity;
		alertDialogBuilder = new AlertDialog.Builder(activity);

		// The builder is made non-cancelable, and key presses on it go to a DialogsKeyListener.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setOnKeyListener(new DialogsKeyListener());
	}

	public final void showError(ModelException e) {
		// Skips the dialog entirely when there is no activity or it is closing, since there would
		// be no window to attach it to.
		if (activity != null && !activity.isFinishing()) {

			// Codes are compared as exact strings down this chain, and the first match wins, so
			// each call shows at most one dialog.
			if (e.getCode().equals("4003022")) {

			    showDialog(activity.getString(R.string.share_error_title),activity.getString(R.string.share_error_request_rejected), DialogDetails.MessageType.WARNING, e.getCode());
			}
		
			else if (e.getCode().equals("4009000")) {

				showDialog(activity.getString(R.string.share_error_title),activity.getString(R.string.share_error_request_not_processed), DialogDetails.MessageType.WARNING, e.getCode());

			}
			else if (e.getCode().equals("4031001")) {

				showDialog(activity.getString(R.string.share_error_title),activity.getString(R.string.share_error_not_allowed), DialogDetails.MessageType.WARNING, e.getCode());

			}
			else if (e.getCode().equals("4031002")) {

				showDialog(activity.getString(R.string.share_error_title),activity.getString(R.string.share_error_not_allowed_account), DialogDetails.MessageType.WARNING, e.getCode());

			}
			else if (e.getCode().equals("4031003")) {

				showDialog(activity.getString(R.string.share_error_title),activity.getString(R.string.share_error_not_allowed_item), DialogDetails.MessageType.WARNING, e.getCode());

			}
			else if (e.getCode().equals("4031004")) {

				showDialog(activity.getString(R.string.share_error_title),activity.getString(R.string.share_error_not_allowed_recipients), DialogDetails.MessageType.WARNING, e.getCode());

			}
			else if (e.getCode().equals("4031005")) {

				showDialog(activity.getString(R.string.share_error_title),activity.getString(R.string.share_error_no_longer_allowed), DialogDetails.MessageType.WARNING, e.getCode());

			}
			// server side failures
			else if ((e.getCode().equals("5031000"))
					|| (e.getCode().equals("5031001"))
					|| (e.getCode().equals("5031002"))
					|| (e.getCode().equals("5031003"))
					|| (e.getCode().equals("5039000"))
					|| (e.getCode().equals("5039001"))) {
			    
			    // All six service-unavailable codes share one message, but the code that
			    // showDialog appends still tells them apart for the user.
			    showDialog(activity.getString(R.string.share_error_title),activity.getString(R.string.share_error_service_unavailable), DialogDetails.MessageType.WARNING,e.getCode());
                
			}
			else if (e.getCode().equals("4003003")) {
			
			    showDialog(activity.getString(R.string.share_error_items_title),activity.getString(R.string.share_error_items_message), DialogDetails.MessageType.WARNING, e.getCode());
                
			}

			else if (e.getCode().equals("4003005")) {

			    showDialog(activity.getString(R.string.share_error_recipients_message),activity.getString(R.string.share_error_recipients_title), DialogDetails.MessageType.WARNING, e.getCode());
 
			}

			else if (e.getCode().equals("err_io")) {

				String title = activity.getString(R.string.share_error_title);
				String message = activity.getString(R.string.share_error_connection);
				DialogDetails.MessageType type = DialogDetails.MessageType.ERROR;
                showDialog(title, message, DialogDetails.MessageType.WARNING, e.getCode());

			} else {

			    // Any code not listed above falls back to the generic share error text.
			    showDialog(activity.getString(R.string.share_error_title),activity.getString(R.string.share_error_generic), DialogDetails.MessageType.WARNING,e.getCode());

			}

		}

	}
	
	/**
	 * Every branch ends here. The code is appended to the message, so code 4003022 shows the
	 * rejected-request text followed by " (code:4003022)". The dialog gets a single OK button
	 * label, and the remaining three DialogDetails arguments are null.
	 */
	private void showDialog(String title, String message, DialogDetails.MessageType msgType, String errorCode){
	    DialogDetails details = new DialogDetails(activity, msgType,
                title, message + " (code:" + errorCode + ")", activity.getString(R.string.button_ok), null, null, null);
	    CustomAlertDialog dialog = DialogFactory.createDialog(details);
        // Records the activity as the owner of the dialog before it is shown.
        dialog.setOwnerActivity(activity);
     // If the activity's window token is no longer valid, show throws BadTokenException. The
     // exception is logged and the dialog is dropped instead of letting it escape.
     try {
		    dialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(ShareErrorDisplayer.class.getName(), "Activity is not there ", e);
		}
	}
}

/*
 * Turns error conditions into on-screen dialogs for an Activity. Plain string messages go through
 * one reused AlertDialog.Builder, so each call overwrites the message and OK button that the
 * previous call left on it. A NabException is mapped by its numeric error code to a title and
 * message string resource. One of three private constructErrorMessage overloads then builds a
 * DialogDetails, asks the DialogFactory for a CustomAlertDialog, binds it to the activity and
 * shows it, logging rather than crashing if the activity window is already gone. The two remaining
 * public methods show fixed ERROR-type dialogs through the same factory path.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.Log;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

/**
 * Two independent display paths live here: the builder-based String overloads, which need only a
 * Context, and the factory-based paths, which read strings and the owner from activity and so need
 * the Activity constructors.
 */
public class ErrorDisplayer {
    /**
     * Creates every CustomAlertDialog for the NabException codes and for the two fixed ERROR
     * dialogs; the String overloads never touch it.
     */
    private final DialogFactory mDialogFactory;
    /**
     * Plan name formatted into the message for code 4602; only the three-argument constructor
     * assigns it, so with the other constructors it stays null.
     */
    private String currentPlan;
	/**
	 * Reset to null at the start of every NabException dialog; nothing else in this class assigns
	 * it.
	 */
	public String changeParam;
	/**
	 * Owner window and string source for all factory dialogs; the Context constructor leaves it
	 * null, which makes showErrorDialog(NabException) return at its guard without showing
	 * anything.
	 */
	Activity activity;
	/**
	 * Shared by all String overloads, and its setters persist between calls, so each call must set
	 * everything it relies on: message, OK button and cancelable state.
	 */
	AlertDialog.Builder errorDailogBuilder;
    /**
     * Assigned only by the Context constructor.
     */
    private Context context;

	public ErrorDisplayer(final DialogFactory pDialogFactory, final Activity pActivity) {
		
		this.mDialogFactory = pDialogFactory;
		this.activity = pActivity;
		errorDailogBuilder = new AlertDialog.Builder(pActivity);
		// Non-cancelable by default, so Back does not close the string dialogs; only the listener
		// overload turns it on, and only for a single show.
		errorDailogBuilder.setCancelable(false);
		// Key events on builder dialogs are routed to DialogsKeyListener.
		errorDailogBuilder.setOnKeyListener(new DialogsKeyListener());
	}

    /**
     * Runs the shared setup first, then keeps the plan name that the code 4602 message needs.
     */
    public ErrorDisplayer(final DialogFactory pDialogFactory, final Activity pActivity, String cuuerentPlan) {

        this(pDialogFactory,pActivity);
        currentPlan=cuuerentPlan;
    }
    /**
     * Same builder setup as the Activity constructor, but with a plain Context. The String
     * overloads work as usual, while activity stays null, so the NabException overload shows
     * nothing.
     */
    public ErrorDisplayer(final DialogFactory pDialogFactory, final Context pContext) {

        this.mDialogFactory = pDialogFactory;
        this.context = pContext;
        errorDailogBuilder = new AlertDialog.Builder(pContext);
        errorDailogBuilder.setCancelable(false);
        errorDailogBuilder.setOnKeyListener(new DialogsKeyListener());
    }

	/**
	 * Replaces whatever message and OK button an earlier call left on the shared builder. Here OK
	 * simply cancels the dialog. Each show() creates a fresh dialog from the builder's state at
	 * that moment, so dialogs already on screen are not changed.
	 */
	public void showErrorDialog(String pMessage){
		errorDailogBuilder.setMessage(pMessage);
		errorDailogBuilder.setPositiveButton(R.string.button_ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		errorDailogBuilder.show();
	}

	/**
	 * Shows the message with an OK button that runs the given listener; cancelable says whether
	 * Back may also close the dialog.
	 */
	public void showErrorDialog(String pMessage, OnClickListener pOkListener, boolean cancelable) {
		errorDailogBuilder.setMessage(pMessage);
		errorDailogBuilder.setPositiveButton(R.string.button_ok, pOkListener);
		errorDailogBuilder.setCancelable(cancelable);
		errorDailogBuilder.show();
		// The shared builder goes back to non-cancelable for the other String dialogs.
		errorDailogBuilder.setCancelable(false);
	}

	/**
	 * Maps the exception's error code to a title and a message resource and shows a WARNING
	 * dialog. It returns early when there is no activity or the activity is finishing, because a
	 * dialog cannot be attached to it then. Many codes share one message through case
	 * fall-through, and any code not listed reaches the default. For example, code 401 falls with
	 * 27, 403 and others into the invalid-account branch and shows nab_error_title with that text
	 * followed by " (code:401)".
	 */
	public void showErrorDialog(NabException exception){
		if (activity == null || activity.isFinishing()){
			return;
		}
		changeParam = null;
        // Code 5 uses the listener overload. Codes 33, 46, 4546 and 4551 use the three-argument
        // overload, with no code in the text and an OK button that finishes the activity. Every
        // other branch uses the four-argument overload, which appends the code.
        switch (exception.getErrorCode()) {
            case 1:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_service_not_ready), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 2:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_parameters_missing), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 3:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_invalid_parameters), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4: {
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_unsupported_data_class), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            }
            case 5:
                // Only code 5 gets a dialog that can be closed neither by Back nor by an outside
                // touch; its OK listener cancels the dialog.
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_communication), DialogDetails.MessageType.WARNING, exception.getErrorCode(), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;
            case 6:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_authentication), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 7:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_configuration), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 8:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_server_busy), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 9:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_security), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 10:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_database), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 11:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_unknown), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            // 13 and 14 show the same update-required text, but the suffix keeps the real value,
            // e.g. " (code:14)".
            case 13:
            case 14:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_update_required), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 15:
                constructErrorMessage(activity.getString(R.string.sign_in_problem_title), activity.getString(R.string.nab_error_mdn_changed), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 16:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_account_exists), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 19:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_user_not_eligible), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 20:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_device_locked), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 21:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_account_locked), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 22:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_server_connection_failed), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 23:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_operation_not_allowed), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 24:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_operation_failed), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 25:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_sync_unauthorized), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            // Eight codes from unrelated ranges share the invalid-account message; each still
            // shows its own number in the suffix.
            case 27:
            case 401:
            case 403:
            case 430:
            case 4086:
            case 4177:
            case 4178:
            case 10007:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_invalid_account), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 29:
            case 31:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_service_unavailable), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 30:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_contacts_sync_disabled), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 32:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_sync_temporarily_disabled), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 33:
                // Three-argument overload, so no code suffix, and tapping OK finishes the
                // activity.
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.device_mdn_not_found_message), DialogDetails.MessageType.WARNING);
                break;
            case 36:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_pin_sms_not_received), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 38:
            case 4544:
            case 4545:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_account_not_set_up), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 40:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_invalid_subscriber), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 41:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_user_suspended), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 42:
                constructErrorMessage(activity.getString(R.string.nab_backup_not_found_title), activity.getString(R.string.nab_error_endpoint_not_found), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            // The text depends on the exception's message. Null keeps the generic unknown text.
            // "business" in any letter case, e.g. "Business", fills the format with the business
            // cloud name. Any other non-null value picks the personal cloud name. OK then finishes
            // the activity.
            case 46: {
                String errorMsg = activity.getString(R.string.nab_error_unknown);

                if (exception.getErrorMessage() != null)    {
                    if (exception.getErrorMessage().equalsIgnoreCase("business")) {
                        errorMsg = activity.getString(R.string.no_cloud_account_for_sign_in_format, activity.getResources().getString(R.string.cloud_name_business));
                    } else {
                        errorMsg = activity.getString(R.string.no_cloud_account_for_sign_in_format, activity.getResources().getString(R.string.cloud_name_personal));
                    }
                }

                constructErrorMessage(activity.getString(R.string.cloud_sign_in_title), errorMsg, DialogDetails.MessageType.WARNING);
                break;
            }
            case 350:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_sign_in_service_unreachable), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 351:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_sign_in_service_rejected), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 352:
            case 353:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_sign_in_failed), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 404:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_account_not_found), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 416:
                constructErrorMessage(activity.getString(R.string.plan_duplicate_order_title), activity.getString(R.string.plan_duplicate_order_message), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 417:
                constructErrorMessage(activity.getString(R.string.plan_prepaid_title), activity.getString(R.string.plan_prepaid_message), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 422:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_unprocessable), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 425:
                constructErrorMessage(activity.getString(R.string.plan_business_account_title), activity.getString(R.string.plan_business_account_message), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 426:
            case 427:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_account_service_unreachable), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 433:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_session_expired), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 434:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_session_invalid), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 500:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_unknown), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 3001:
            case 3002:
            // Server-supplied text is shown whenever it is non-null; only a null message falls
            // back to the generic request-failed string. The code suffix is appended either way.
            case 3003: {
                String errorMsg = activity.getString(R.string.nab_error_request_failed);

                if (exception.getErrorMessage() != null)    {
                    errorMsg = exception.getErrorMessage();
                }

                constructErrorMessage(activity.getString(R.string.nab_error_title), errorMsg, DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            }
            case 3004:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_request_failed), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 3006:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_rollback_cannot_undo), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4001:
            case 4002:
            case 4003:
            case 4004:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_duplicates_service), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4005:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_matching_contact_not_found), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            // Fifteen codes share the device-link-failed text.
            case 4010:
            case 4052:
            case 4053:
            case 4061:
            case 4065:
            case 4090:
            case 4092:
            case 4096:
            case 4098:
            case 4105:
            case 4135:
            case 4148:
            case 4154:
            case 4158:
            case 4168:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_device_link_failed), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4019:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_server_database), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4106:
                constructErrorMessage(activity.getString(R.string.device_limit_title), activity.getString(R.string.device_limit_message), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4509:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_invalid_email), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4542:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_mdn_account_exists), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4543:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_email_in_use), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4546:
                // No code suffix, and OK finishes the activity.
                constructErrorMessage(activity.getString(R.string.account_not_active_title), activity.getString(R.string.account_not_active_message), DialogDetails.MessageType.WARNING);
                break;
            case 4549:
            // Same rule as 3001–3003, but under the attention title and with the unknown message
            // as the fallback for a null exception message.
            case 4550: {
                String errorMsg = activity.getString(R.string.nab_error_unknown);

                if (exception.getErrorMessage() != null)    {
                    errorMsg = exception.getErrorMessage();
                }

                constructErrorMessage(activity.getString(R.string.nab_attention_title), errorMsg, DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            }
            case 4551:
                // No code suffix, and OK finishes the activity.
                constructErrorMessage(activity.getString(R.string.account_merge_title), activity.getString(R.string.merge_account_suspended_message), DialogDetails.MessageType.WARNING);
                break;
            case 4600:
                constructErrorMessage(activity.getString(R.string.dialog_title_error_default), activity.getString(R.string.plan_service_unavailable_message), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4601:
                constructErrorMessage(activity.getString(R.string.plan_invalid_subscriber_title), activity.getString(R.string.plan_invalid_subscriber_message), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 4602:
                // currentPlan is filled into the format; it comes from the three-argument
                // constructor.
                constructErrorMessage(activity.getString(R.string.plan_change_pending_title), activity.getString(R.string.plan_change_pending_format, currentPlan), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 7800:
            case 7801:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.link_accounts_failed), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 7802:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.link_accounts_already_linked), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 10001:
                constructErrorMessage(activity.getString(R.string.nab_error_title), activity.getString(R.string.nab_error_user_not_found), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 10009:
                constructErrorMessage(activity.getString(R.string.account_locked_title), activity.getString(R.string.account_locked_message), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 10024:
                constructErrorMessage(activity.getString(R.string.profile_incomplete_title), activity.getString(R.string.profile_incomplete_message), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 10025:
                constructErrorMessage(activity.getString(R.string.sign_in_not_available_title), activity.getString(R.string.sign_in_not_available_message), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            case 10026:
                constructErrorMessage(activity.getString(R.string.sign_in_failed_title), activity.getString(R.string.sign_in_failed_message), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
            // Any unlisted code, including 12, 17 or 0, gets the generic unknown message under the
            // attention title, still followed by its code.
            default:
                constructErrorMessage(activity.getString(R.string.nab_attention_title), activity.getString(R.string.nab_error_unknown), DialogDetails.MessageType.WARNING, exception.getErrorCode());
                break;
        }
	}

    /**
     * Coded path: the code is appended to the text, so a message "Server busy" with code 8 becomes
     * "Server busy (code:8)". Unlike the other two overloads, it sets no first-button listener on
     * DialogDetails.
     */
    private void constructErrorMessage(String errorTitle, String finalMessage,
			MessageType warning, int pErrorCode) {
		DialogDetails details = new DialogDetails(activity, warning, errorTitle, finalMessage + " (code:"+pErrorCode+")" , activity.getString(
				R.string.button_ok), null,
				null, null);
		CustomAlertDialog mCustomDialog = mDialogFactory.createDialog(details);
		// Binds the dialog to the activity as its owner before showing.
		mCustomDialog.setOwnerActivity(activity);
		// show() throws BadTokenException when the activity's window token is no longer valid. The
		// exception is logged and the dialog dropped instead of crashing the app.
		try {
			mCustomDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(ErrorDisplayer.class.getName(), "Activity is not there ",e);
		}
	}
	
	/**
	 * Builds the text exactly like the four-argument overload, then adds the caller's OK listener.
	 */
	private void constructErrorMessage(String errorTitle,
			String finalMessage, MessageType warning, int pErrorCode, OnClickListener pOnClickListener) {
		DialogDetails details = new DialogDetails(activity, warning,
				errorTitle,
				finalMessage + " (code:"+pErrorCode+")",
				activity.getString(R.string.button_ok), null, null, null) ;
		// The listener is attached to DialogDetails before createDialog, so the factory sees it
		// when building the dialog.
		details.setFirstButtonListener(pOnClickListener);
		CustomAlertDialog mCustomDialog = mDialogFactory.createDialog(details);
		mCustomDialog.setOwnerActivity(activity);
		// Neither Back nor an outside touch dismisses this dialog, which leaves the OK button and
		// its listener as the way to close it.
		mCustomDialog.setCancelable(false);
		mCustomDialog.setCanceledOnTouchOutside(false);
		try {
			mCustomDialog.show();
		}
		catch (BadTokenException e) {
			Log.e(ErrorDisplayer.class.getName(), "Activity is not there ",e);
		}
	}

	/**
	 * Uncoded variant: the message is shown exactly as passed. OK finishes the activity, so the
	 * user leaves the screen after reading it.
	 */
	private void constructErrorMessage(String pErrorTitle,
			String pFinalMessage, MessageType pWarning) {
		DialogDetails details = new DialogDetails(activity, pWarning,
				pErrorTitle, pFinalMessage, activity.getString(R.string.button_ok),
				null, null, null);
		// The listener calls finish() on the activity captured in the field, not on the dialog.
		details.setFirstButtonListener(new OnClickListener() {
			@Override
			public void onClick(DialogInterface pArg0, int pArg1) {
				activity.finish();
			}
		});
		CustomAlertDialog mCustomDialog = mDialogFactory.createDialog(details);
		mCustomDialog.setOwnerActivity(activity);
		try {
			mCustomDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(ErrorDisplayer.class.getName(), "Activity is not there ",e);
		}
	}

	/**
	 * Fixed ERROR dialog with the default error title and the terms_load_failed text.
	 */
	public void showSncConfigDownloadFailureDialog(
			final OnClickListener pNegativeButtonListener) {
		// The caller's listener goes into DialogDetails right after the OK label, the argument
		// that the constructErrorMessage overloads pass as null.
		DialogDetails details = new DialogDetails(activity, DialogDetails.MessageType.ERROR, activity.getString(R.string.dialog_title_error_default), activity.getString(R.string.terms_load_failed), activity.getString(R.string.button_ok), pNegativeButtonListener, null, null);		
		CustomAlertDialog mCustomDialog = mDialogFactory.createDialog(details);
		mCustomDialog.setOwnerActivity(activity);
		try {
			mCustomDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(ErrorDisplayer.class.getName(), "Activity is not there ",e);
		}
	}

	/**
	 * Built the same way as the method above; only the title and message resources differ.
	 */
	public void showSelectErrorDialog(
			final OnClickListener pNegativeButtonListener) {
		DialogDetails details = new DialogDetails(activity, DialogDetails.MessageType.ERROR, activity.getString(R.string.select_data_error_title), activity.getString(R.string.select_data_error_message), activity.getString(R.string.button_ok), pNegativeButtonListener, null, null);		
		CustomAlertDialog mCustomDialog = mDialogFactory.createDialog(details);
		mCustomDialog.setOwnerActivity(activity);
		try {
			mCustomDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(ErrorDisplayer.class.getName(), "Activity is not there ",e);
		}
	}
	
}

/*
 * Drives the in-app rating prompt: it decides whether to show it, picks which dialog to open from
 * the stored screen state, and records the user's answers. doConditionsMeet checks stored flags
 * and then evaluates an expression from config over the current params. show then opens the
 * initial prompt, the rating dialog or the feedback dialog. Dialog choices update the screen state
 * through ConfigManager and queue status tasks on SyncTaskQueue, and the closing choices notify
 * the optional RatingOnChoiceMadeListener. showDialog and dismissDialog maintain the userInFlow
 * flag, which stops show from opening a second flow.
 */
package com.welmerix.appenrich.android.sdk.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

import com.welmerix.appenrich.android.sdk.Appenrich;
import com.welmerix.appenrich.android.sdk.GlobalInfo;
import com.welmerix.appenrich.android.sdk.Views;
import com.welmerix.appenrich.android.sdk.config.Config.RatingScreenState;
import com.welmerix.appenrich.android.sdk.config.ConfigManager;
import com.welmerix.appenrich.android.sdk.logic.Expression;
import com.welmerix.appenrich.android.sdk.param.ParamsManager;
import com.welmerix.appenrich.android.sdk.rating.provider.GooglePlayStoreRatingProvider;
import com.welmerix.appenrich.android.sdk.rating.view.DebugDialog;
import com.welmerix.appenrich.android.sdk.rating.view.DiscardDialog;
import com.welmerix.appenrich.android.sdk.rating.view.InitialPromptDialog;
import com.welmerix.appenrich.android.sdk.rating.view.RatingDialog;
import com.welmerix.appenrich.android.sdk.sync.SyncTaskQueue;
import com.welmerix.appenrich.android.sdk.utils.DateUtils;
import com.welmerix.appenrich.android.sdk.utils.Log;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class RatingManager {

	final ConfigManager			configManager;

	private final ParamsManager	paramsManager;

	/**
	 * True between showDialog and dismissDialog. One flag is shared by every dialog, so dismissing
	 * any of them clears it.
	 */
	private boolean				userInFlow	= false;

	RatingOnChoiceMadeListener	ratingOnChoiceMadeListener;

	public RatingManager(final ConfigManager configManager, final ParamsManager paramsManager) {
		this.configManager = configManager;
		this.paramsManager = paramsManager;
	}

	public void setRatingOnChoiceMadeListener(final RatingOnChoiceMadeListener ratingOnChoiceMadeListener) {
		this.ratingOnChoiceMadeListener = ratingOnChoiceMadeListener;
	}

	/**
	 * The checks run in order and the first hit returns false: already rated, reminder not yet
	 * due, remind-later limit reached. The expression is evaluated only when all three pass. Any
	 * exception, including one from parsing or evaluation, is logged and gives false, so the
	 * prompt is not shown.
	 */
	public boolean doConditionsMeet() {
		try {

			boolean result = false;
			if (hasAlreadyRated()) {
				Log.info("### ==>> User has already rated!");

			} else if (!hasReminderExpired()) {
				Log.info("### ==>> User has asked to be reminded later!");
			} else if (hasExceededRemindLaterCount()) {
				Log.info("### ==>> User has already exceeded their limit of " + configManager.get().getMaxRemindLaterCount() + " later count, so won't show them the prompt again!");
			} else {

				final String ratingLogicExpression = getRatingLogicExpression();

				if (ratingLogicExpression == null) {
					Log.error("### ==>> No Rating Logic Defined **** ");
					result = false;
				} else {
					final Expression expression = new Expression(ratingLogicExpression);
					// Each param is bound as a string variable before evaluation. A null value
					// makes toString throw, and the outer catch turns that into false.
					for (final Map.Entry<String, String> entry : getParams().entrySet()) {
						expression.setVariable(entry.getKey(), entry.getValue().toString());
						Log.debug("Param: " + entry.getKey() + " = " + entry.getValue());
					}
					Log.debug("RPN: " + expression.toRPN());

					// A nonzero result means show. For example, an expression that evaluates to 1
					// gives true, and one that evaluates to 0 gives false.
					result = !expression.eval().equals(new BigDecimal(0));
					Log.info("Rating logic evaluation: result = " + result);

				}
			}
			return result;
		} catch (final Exception e) {
			Log.error("Error in evaluating rating logic.", e);
			return false;
		}
	}

	private boolean hasExceededRemindLaterCount() {
		final int alreadyPrompted = configManager.get().getRemindLaterCount();
		final int maxAllowedLimit = configManager.get().getMaxRemindLaterCount();
		// The limit is inclusive: with a max of 3, a count of 3 already blocks the prompt (3 >=
		// 3).
		final boolean crossedLimit = alreadyPrompted >= maxAllowedLimit;

		Log.debug("hasExceededRemindLaterCount: alreadyPrompted = " + alreadyPrompted + ", maxAllowedLimit = " + maxAllowedLimit + ", crossedLimit = " + crossedLimit);
		return crossedLimit;
	}

	private boolean hasReminderExpired() {
		final long now = DateUtils.now();
		final long remindAt = configManager.get().getRatingRemindAt();

		Log.debug("remindAt = " + DateUtils.dateToIso8601String(remindAt) + ", now = " + DateUtils.dateToIso8601String(now));

		// The comparison is strict, so when now equals remindAt the reminder has not yet expired.
		return now > remindAt;
	}

	private boolean hasAlreadyRated() {
		final boolean hasRated = configManager.get().hasRated();
		Log.debug("doConditionsMeet: hasRated = " + hasRated);
		return hasRated;
	}

	/**
	 * A new provider is built on each call, including the one used for the error message in
	 * onRate.
	 */
	public RatingProvider getRatingProvider() {
		return new GooglePlayStoreRatingProvider();
	}

	/**
	 * A null return makes doConditionsMeet log an error and return false.
	 */
	public String getRatingLogicExpression() {
		final String ratingLogic = configManager.get().getRatingLogic();

		Log.info("Rating logic evaluation: expression = " + ratingLogic);

		return ratingLogic;
	}

	public Map<String, String> getParams() {
		return paramsManager.get();
	}

	/**
	 * Does nothing while a flow dialog is open. Otherwise the stored state resumes where the user
	 * left off: NONE opens the initial prompt, NOW_OR_LATER the rating dialog, and CANCEL the
	 * feedback dialog.
	 */
	public void show(final Activity activity) {

		Log.debug("RatingManager: show: ratingScreenState = " + getRatingScreenState());

		if (userInFlow) {
			Log.debug("RatingManager: show: userInFlow = " + userInFlow + ", User is already in flow!");
		} else {
			switch (getRatingScreenState()) {
				case NONE:
					displayInitialPrompt(activity);
					break;
				case NOW_OR_LATER:
					displayRatingDialog(activity);
					break;
				case CANCEL:
					displayDiscardDialog(activity);
					break;
			}
		}

	}

	public void displayInitialPrompt(final Activity activity) {
		final RatingManager manager = this;
		final InitialPromptDialog dialog = new InitialPromptDialog(activity);
		dialog.setCancelable(false);
		dialog.setOnChoiceMadeListener(new InitialPromptDialog.OnChoiceMadeListener() {
			@Override
			public void onYes() {
				// The state is saved before the next dialog opens, so if the user leaves now, the
				// next show goes straight to the rating dialog.
				manager.setRatingScreenState(RatingScreenState.NOW_OR_LATER);
				SyncTaskQueue.getInstance().add(new RatingFeedbackStatusUpdate("like"));
				// dismissDialog clears userInFlow, and displayRatingDialog sets it again when the
				// next dialog shows.
				manager.dismissDialog(dialog);
				manager.displayRatingDialog(activity);
			}

			@Override
			public void onNo() {
				manager.setRatingScreenState(RatingScreenState.CANCEL);
				SyncTaskQueue.getInstance().add(new RatingFeedbackStatusUpdate("dislike"));
				manager.dismissDialog(dialog);
				manager.displayDiscardDialog(activity);
			}
		});
		showDialog(dialog);
	}

	public void displayRatingDialog(final Activity activity) {
		final RatingManager manager = this;
		final RatingDialog dialog = new RatingDialog(activity);

		dialog.setOnChoiceMadeListener(new RatingDialog.OnChoiceMadeListener() {
			@Override
			public void onRemind() {
				// Keeping NOW_OR_LATER means the next show reopens the rating dialog rather than
				// the initial prompt.
				manager.setRatingScreenState(RatingScreenState.NOW_OR_LATER);
				SyncTaskQueue.getInstance().add(new RatingFeedbackStatusUpdate("later"));
				manager.dismissDialog(dialog);
				try {

					final long reminderInterval = manager.configManager.get().getRatingRemindInterval();
					// The next prompt is put off by the configured interval from now, and
					// doConditionsMeet blocks it until that time passes. The incremented count
					// feeds the remind-later limit check.
					final long remindAt = DateUtils.addMinsToNow(reminderInterval);
					Log.info("onRemind: reminderInterval = " + reminderInterval + ", remindAt = " + remindAt + ", date = " + DateUtils.dateToIso8601String(remindAt));

					Appenrich.getConfigManager().setRatingRemindAt(remindAt);
					Appenrich.getConfigManager().addRemindLaterCount();

				} finally {
					// The finally block notifies the listener even if reading the interval or
					// saving the reminder throws.
					manager.dismissDialog(dialog);
					if (manager.ratingOnChoiceMadeListener != null) {
						manager.ratingOnChoiceMadeListener.onRemind();
					}
				}
			}

			@Override
			public void onRate() {
				// Reset to NONE before the store opens, so any later flow starts from the initial
				// prompt.
				manager.setRatingScreenState(RatingScreenState.NONE);
				manager.dismissDialog(dialog);
				try {
					// The provider receives the app package name in a map under the key package.
					manager.getRatingProvider().startRating(activity, new HashMap<String, String>() {
						{
							put("package", GlobalInfo.getInstance().getPackageName());
						}
					});

					// Reached only when startRating returns normally. On either caught exception
					// the user is not marked as rated and no rated status is queued.
					Appenrich.getConfigManager().setHasRated(true);
					SyncTaskQueue.getInstance().add(new RatingFeedbackStatusUpdate("rated"));

				} catch (final IllegalArgumentException e) {
					// The two exceptions get different messages: IllegalArgumentException uses the
					// provider's text, and ActivityNotFoundException uses the
					// appenrich_rating_error string resource.
					showErrorDialog(manager.getRatingProvider().activityNotFoundMessage(activity));
				} catch (final ActivityNotFoundException e) {
					showErrorDialog(Views.findStringByName(activity, "appenrich_rating_error"));
				} finally {
					manager.dismissDialog(dialog);
					// onRate fires whether or not the store opened.
					if (manager.ratingOnChoiceMadeListener != null) {
						manager.ratingOnChoiceMadeListener.onRate();
					}
				}
			}

			// Shows a one-button alert whose OK dismisses it through the manager, so the alert
			// updates userInFlow like any other flow dialog.
			private void showErrorDialog(final String s) {
				final AlertDialog dialog = new AlertDialog.Builder(activity).create();
				dialog.setTitle(Views.findStringByName(activity, "appenrich_oops"));
				dialog.setMessage(s);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, Views.findStringByName(activity, "appenrich_ok"), new AlertDialog.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int i) {
						manager.dismissDialog(dialog);
					}
				});
				manager.showDialog(dialog);
			}

		});
		dialog.setCancelable(false);
		showDialog(dialog);
	}

	public void displayDiscardDialog(final Activity activity) {
		final RatingManager manager = this;

		final DiscardDialog dialog = new DiscardDialog(activity);
		dialog.setOnChoiceMadeListener(new DiscardDialog.OnChoiceMadeListener() {
			@Override
			public void onSend(final String message) {
				Log.debug("DiscardDialog: onSend: message = " + message);
				// The flow ends here, so the next show starts from the initial prompt.
				manager.setRatingScreenState(RatingScreenState.NONE);
				SyncTaskQueue.getInstance().add(new RatingFeedbackStatusUpdate("feedback_provided"));
				manager.dismissDialog(dialog);
				// Blank text, such as "  ", trims to length 0 and queues no upload. The
				// feedback_provided status is queued either way.
				if (message != null && message.trim().length() > 0) {
					SyncTaskQueue.getInstance().add(new RatingFeedbackUploadTask(message));
				}
				if (manager.ratingOnChoiceMadeListener != null) {
					manager.ratingOnChoiceMadeListener.onFeedback();
				}
			}

			@Override
			public void onCancel() {
				manager.setRatingScreenState(RatingScreenState.NONE);
				SyncTaskQueue.getInstance().add(new RatingFeedbackStatusUpdate("feedback_cancel"));
				Log.debug("DiscardDialog: onCancel");
				manager.dismissDialog(dialog);
				if (manager.ratingOnChoiceMadeListener != null) {
					manager.ratingOnChoiceMadeListener.onDiscard();
				}
			}
		});
		// Both choices dismiss the dialog themselves. The back key cannot close it.
		dialog.setCancelable(false);
		showDialog(dialog);

		// marked as rated, so the prompt is not shown again
		Appenrich.setHasRated(true);
	}

	public void displayDebugDialog(final Activity activity) {
		showDialog(new DebugDialog(activity, this));
	}

	public RatingScreenState getRatingScreenState() {
		return configManager.get().getRatingScreenState();
	}

	/**
	 * The state is stored through ConfigManager, which lets show resume an unfinished flow later.
	 */
	public void setRatingScreenState(final RatingScreenState screenState) {
		configManager.setRatingScreenState(screenState);
	}

	/**
	 * Every dialog in the flow, including error and debug dialogs, goes through here so that
	 * userInFlow follows what is on screen.
	 */
	final void showDialog(final Dialog dialog) {
		dialog.show();

		userInFlow = true;
	}

	final void dismissDialog(final Dialog dialog) {
		dialog.dismiss();

		userInFlow = false;
	}

}

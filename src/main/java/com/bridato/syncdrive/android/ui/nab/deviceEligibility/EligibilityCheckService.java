/*
 * Runs the device eligibility workflow as queued wakeful work, with doWakefulWork dispatching on
 * the intent action. One AccountEligibility stored under "account_eligibility" in "ch_prefs" is
 * the state shared between runs and AlarmListener. Its fields are used as they stand: name holds a
 * state code, phone the formatted next alarm time, email an expiry in epoch milliseconds, and
 * reason and token the full and summary texts. A check asks the sync manager for eligibility,
 * stores the reply, and then shows a notification, runs a pending user action or schedules the
 * next alarm.
 */
package com.bridato.syncdrive.android.ui.nab.deviceEligibility;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.wsgModel.AccountEligibility;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.ui.nab.ReedemNow;
import com.bridato.syncdrive.android.ui.nab.SelectsErrorDialog;
import com.bridato.syncdrive.android.ui.nab.SelectsLoading;
import com.bridato.syncdrive.android.ui.nab.SelectsProgramActivity;
import com.bridato.syncdrive.android.ui.nab.util.LargeStringTransaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

@SuppressWarnings("deprecation")
public class EligibilityCheckService extends com.bridato.syncdrive.android.ui.nab.deviceEligibility.WakefulIntentService {

	public static final String ACTION_CHECK_ELIGIBILITY = "check_eligibility";
	public static final String ACTION_CHECK_EXPIRED = "check_expired";
	public static final String ACTION_DEVICE_REBOOTED = "device_rebooted";
	public static final String ACTION_USER_DISMISSED = "user_dismissed";
	public static final int NOTIFICATION_FOR_VZ_SELECT = 42732;
	public static final String INTENT_ACTION_DONE_LOADING = "com.eligibility.doneLoading.ACTION";
	public static final String ACTION_INITIALIZE = "initialize";
	public static final String ACTION_USER_DECISION = "user_decision";
	/**
	 * Same string as ACTION_USER_DECISION. handleAction compares actionToDo with it, so callers
	 * pass "user_decision" as the action to do.
	 */
	public static final String BUNDLE_KEY_USER_DECISION = "user_decision";
	public static final String BUNDLE_KEY_PREVIOUS_ACTION = "previous_action";
	public static final String BUNDLE_KEY_ACTION_TO_DO = "action_to_do";
	public static final String INTENT_ACTION_FINISH_ACTIVITY = "com.eligibility.finishActivity.ACTION";
	public static final String ACTION_REGISTER_GCM = "register_gcm";

	public EligibilityCheckService() {
		super("EligibilityCheckService");
	}

	/**
	 * 21600000 ms is six hours. It is used for both the default alarm time and the retry time.
	 */
	private final static long NEXT_CALL_TIME_DELAY = 21600000;
	@Inject
	NotificationCreator mNotificationCreator;
	private SyncManagerClientHelper syncManagerClientHelper;
	@Inject
	NabUtil mNabUtil;
	@Inject
	GcmController gcmController;

	@Override
	protected void doWakefulWork(Intent intent) {
		// This runs first on every action so that checkForEligibility and
		// updateAccountWithDecision have a helper. The helper is built once per service instance.
		initSyncManagerClientHelperInstance();
		ComplexPreferences cp = ComplexPreferences.getComplexPreferences(getApplicationContext(), "ch_prefs", 0);
		String action = intent.getAction();
		String actionToDo = intent.getStringExtra(BUNDLE_KEY_ACTION_TO_DO);
		// A missing decision extra reads as 5. After a recorded update, decision 5 stops the
		// alarms.
		int userDecision = intent.getIntExtra(BUNDLE_KEY_USER_DECISION, 5);
		String previousAction = intent.getStringExtra(BUNDLE_KEY_PREVIOUS_ACTION);
		// Unknown actions fall through and do nothing.
		if (action.equals(ACTION_INITIALIZE)) {
			initializeAccountEligibility(cp);
		} else if (action.equals(ACTION_REGISTER_GCM)) {
			gcmController.checkForGCMAndGetRegistrationId();
		} else if (action.equals(ACTION_CHECK_ELIGIBILITY)) {
			checkForUserEligibility(cp, actionToDo, userDecision, previousAction);
		} else if (action.equals(ACTION_CHECK_EXPIRED)) {
			handleExpiry(intent, cp, actionToDo, userDecision);
		} else if (action.equals(ACTION_USER_DISMISSED)) {
			handleUserHasDismissed(cp);
		} else if (action.equals(ACTION_DEVICE_REBOOTED)) {
			handleDeviceReboot(cp);
		}
	}

	/**
	 * After a reboot, only an eligible stored state is reset to 1 and rechecked. The
	 * previous-action extra makes checkForUserEligibility treat the run as background, so failures
	 * show no dialog.
	 */
	private void handleDeviceReboot(ComplexPreferences cp) {
		if (cp != null) {
			AccountEligibility mAccountEligibility = cp.getObject("account_eligibility", AccountEligibility.class);
			if (mAccountEligibility != null && mAccountEligibility.isEligible()) {
				mAccountEligibility.setName(String.valueOf("1"));
				cp.putObject("account_eligibility", mAccountEligibility);
				cp.commit();
				Intent i = new Intent(getApplicationContext(), com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService.class);
				i.setAction(ACTION_CHECK_ELIGIBILITY);
				i.putExtra(BUNDLE_KEY_PREVIOUS_ACTION, ACTION_DEVICE_REBOOTED);
				EligibilityCheckService.sendWakefulWork(getApplicationContext(), i);
			}
		}
	}

	/**
	 * Dismissal sets state 1 and not eligible, then reschedules. The stored phone time is left
	 * unchanged, so the alarm keeps its earlier time.
	 */
	private void handleUserHasDismissed(ComplexPreferences cp) {
		AccountEligibility mAccountEligibility = cp.getObject("account_eligibility", AccountEligibility.class);
		mAccountEligibility.setName(String.valueOf("1"));
		mAccountEligibility.setEligible(false);
		cp.putObject("account_eligibility", mAccountEligibility);
		cp.commit();
		scheduleAlarms(new com.bridato.syncdrive.android.ui.nab.deviceEligibility.AlarmListener(), getApplicationContext(), false);
	}

	/**
	 * The notification id comes from the notifid extra. If the stored expiry (email, epoch ms) has
	 * passed, a loading screen is shown and a fresh check is queued with the same action and
	 * decision; that check runs handleAction once the server answers with state 3. Otherwise the
	 * stored texts are used at once.
	 */
	private void handleExpiry(Intent intent, ComplexPreferences cp, String actionToDo, int userDecision) {
		cancelNotification(intent);
		AccountEligibility mAccountEligibility = cp.getObject("account_eligibility", AccountEligibility.class);
		if (System.currentTimeMillis() >= Long.parseLong(mAccountEligibility.getEmail())) {
			displayLoading();
			Intent i = new Intent(getApplicationContext(), com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService.class);
			i.setAction(ACTION_CHECK_ELIGIBILITY);
			i.putExtra(BUNDLE_KEY_ACTION_TO_DO, actionToDo);
			i.putExtra(BUNDLE_KEY_USER_DECISION, userDecision);
			EligibilityCheckService.sendWakefulWork(getApplicationContext(), i);
		} else {
			handleAction(mAccountEligibility, actionToDo, userDecision);
		}
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private void handleAction(AccountEligibility mAccountEligibility, String actionToDo, int userDecision) {
		if (actionToDo.equals(SelectsProgramActivity.class.getSimpleName())) {
			// The texts travel through LargeStringTransaction's static setters rather than intent
			// extras, so they must be set before startActivity.
			LargeStringTransaction.setToc_text_full(mAccountEligibility.getReason());
			LargeStringTransaction.setToc_text_summary(mAccountEligibility.getToken());
			Intent i = new Intent(getApplicationContext(), com.bridato.syncdrive.android.ui.nab.SelectsProgramActivity.class);
			i.putExtra("is_this_notification_fromGCM", false);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else if (actionToDo.equals(BUNDLE_KEY_USER_DECISION)) {
			boolean recorded = updateAccountWithDecision(userDecision);
			Intent i = new Intent(INTENT_ACTION_FINISH_ACTIVITY);
			// A decision the server did not record closes the screen, shows the error and keeps
			// state "1" with a check in six hours, so the program is offered again.
			if (!recorded) {
				LocalBroadcastManager.getInstance(EligibilityCheckService.this).sendBroadcast(i);
				displayError();
				scheduleAlarmForFuture(ComplexPreferences.getComplexPreferences(getApplicationContext(), "ch_prefs", 0), mAccountEligibility, true);
				return;
			}
			// Once recorded, only decisions 4 and 5 stop the alarms and close the open activity; 4 also
			// opens the redeem screen. Other codes are still sent to the server but change nothing locally.
			switch (userDecision) {
				case 4:
					cancelAlarms(getApplicationContext());
					LocalBroadcastManager.getInstance(EligibilityCheckService.this).sendBroadcast(i);
					Intent j = new Intent(getApplicationContext(), com.bridato.syncdrive.android.ui.nab.ReedemNow.class);
					j.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(j);
					break;

				case 5:
					cancelAlarms(getApplicationContext());
					LocalBroadcastManager.getInstance(EligibilityCheckService.this).sendBroadcast(i);
					break;
			}
		}
	}

	private void cancelNotification(Intent intent) {
		// A value of 0 or a missing extra means there is no notification to cancel.
		int notifId = intent.getIntExtra("notifid", 0);
		if (notifId > 0) {
			NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notifManager.cancel(notifId);
		}
	}

	private void checkForUserEligibility(ComplexPreferences cp, String actionToDo, int userDecision, String previousAction) {
		// A non-empty actionToDo means a user is waiting, so failures open the error dialog. Alarm
		// and reboot runs pass none and fail silently.
		boolean isCalledFromNotification = !TextUtils.isEmpty(actionToDo) ? true : false;
		if (!TextUtils.isEmpty(previousAction) && previousAction.equals(ACTION_DEVICE_REBOOTED)) {
			isCalledFromNotification = false;
		}
		AccountEligibility mAccountEligibility = cp.getObject("account_eligibility", AccountEligibility.class);
		// Without a stored state, create the default one and then run the check with it
		while (mAccountEligibility == null) {
			initializeAccountEligibility(cp);
			gcmController.checkForGCMAndGetRegistrationId();
			mAccountEligibility = cp.getObject("account_eligibility", AccountEligibility.class);
		}
		// Checks run only in state 1. Any other stored code makes this call do nothing until the
		// state is set back to 1, as scheduleAlarmForFuture, dismissal and reboot do.
		if (Integer.parseInt(mAccountEligibility.getName()) == 1) {
			OperationResult mOperationResult = checkForEligibility();
			Map<String, Object> extras;
			AccountEligibility mserverAccountEligibility;
			// A null result also covers a NabException swallowed in checkForEligibility. Either
			// way the retry is set six hours ahead.
			if (mOperationResult == null || (extras = mOperationResult.getExtras()) == null) {
				if (isCalledFromNotification) {
					displayError();
				}
				scheduleAlarmForFuture(cp, mAccountEligibility, true);
				return;
			}
			if (!extras.containsKey("results_0")) {
				if (isCalledFromNotification) {
					displayError();
				}
				scheduleAlarmForFuture(cp, mAccountEligibility, true);
			} else {
				mserverAccountEligibility = (AccountEligibility) extras.get("results_0");
				// Server state 3 takes the eligible path. The alarm time and texts are copied, and
				// the expiry becomes now plus the server's email value in ms; for example, 600000
				// gives an expiry ten minutes from now.
				if (Integer.parseInt(mserverAccountEligibility.getName()) == 3) {
					mAccountEligibility.setPhone(mserverAccountEligibility.getPhone());
					mAccountEligibility.setEmail(String.valueOf(System.currentTimeMillis() + Long.parseLong(mserverAccountEligibility.getEmail())));
					mAccountEligibility.setReason(mserverAccountEligibility.getReason());
					mAccountEligibility.setToken(mserverAccountEligibility.getToken());
					cp.putObject("account_eligibility", mAccountEligibility);
					cp.commit();
					// With a waiting action, the done-loading broadcast is sent and the action
					// runs right away. Otherwise the user is told through a notification.
					if (!TextUtils.isEmpty(actionToDo)) {
						LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INTENT_ACTION_DONE_LOADING));
						handleAction(mAccountEligibility, actionToDo, userDecision);
					} else {
						displayNotificationToUser(cp, mAccountEligibility, mserverAccountEligibility);
					}
				} else {
					// Any other server state is stored as the new code along with the server's
					// alarm time. State 2 keeps retrying at that time, because
					// scheduleAlarmForFuture resets the code to 1 and keeps the given time. Other
					// codes set no alarm.
					mAccountEligibility.setName(mserverAccountEligibility.getName());
					mAccountEligibility.setPhone(mserverAccountEligibility.getPhone());
					cp.putObject("account_eligibility", mAccountEligibility);
					cp.commit();
					if (!TextUtils.isEmpty(actionToDo)) {
						displayError();
					}
					if (Integer.parseInt(mserverAccountEligibility.getName()) == 2) {
						scheduleAlarmForFuture(cp, mAccountEligibility, false);
					}
				}
			}
		}
	}

	private void displayNotificationToUser(ComplexPreferences cp, AccountEligibility mAccountEligibility, AccountEligibility mserverAccountEligibility) {
		// The state stays 1 so later alarms still run a check. eligible is set to true, which
		// handleDeviceReboot needs before it will recheck after a reboot.
		mAccountEligibility.setName(String.valueOf("1"));
		mAccountEligibility.setPhone(mserverAccountEligibility.getPhone());
		mAccountEligibility.setEmail(String.valueOf(System.currentTimeMillis() + Long.parseLong(mserverAccountEligibility.getEmail())));
		mAccountEligibility.setEligible(true);
		mAccountEligibility.setReason(mserverAccountEligibility.getReason());
		mAccountEligibility.setToken(mserverAccountEligibility.getToken());
		LargeStringTransaction.setToc_text_full(mAccountEligibility.getReason());
		LargeStringTransaction.setToc_text_summary(mAccountEligibility.getToken());
		cp.putObject("account_eligibility", mAccountEligibility);
		cp.commit();
		Notification notification = mNotificationCreator.createNotification(NOTIFICATION_FOR_VZ_SELECT);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationUtils.notifyWithVisibility(notificationManager, NOTIFICATION_FOR_VZ_SELECT, notification);
	}

	/**
	 * Resets the state to 1 so the next alarm runs a check. With updateTime the alarm is six hours
	 * from now; otherwise the phone time already stored is kept. The commit must come before
	 * scheduleAlarms, because AlarmListener reads the time from preferences, not from this object.
	 */
	private void scheduleAlarmForFuture(ComplexPreferences cp, AccountEligibility mAccountEligibility, boolean updateTime) {
		mAccountEligibility.setName(String.valueOf("1"));
		if (updateTime) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd, HH:mm:ss zzz");
			mAccountEligibility.setPhone(sdf.format(new Date(System.currentTimeMillis() + NEXT_CALL_TIME_DELAY)));
		}
		cp.putObject("account_eligibility", mAccountEligibility);
		cp.commit();
		scheduleAlarms(new com.bridato.syncdrive.android.ui.nab.deviceEligibility.AlarmListener(), getApplicationContext(), true);
	}

	private void displayError() {
		// Done-loading is sent before the error dialog opens, so callers do not send it themselves
		// on failure.
		LocalBroadcastManager.getInstance(EligibilityCheckService.this).sendBroadcast(new Intent(INTENT_ACTION_DONE_LOADING));
		Intent i = new Intent(getApplicationContext(), com.bridato.syncdrive.android.ui.nab.SelectsErrorDialog.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private void displayLoading() {
		Intent i = new Intent(getApplicationContext(), com.bridato.syncdrive.android.ui.nab.SelectsLoading.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@SuppressWarnings("unchecked")
	private OperationResult checkForEligibility() {
		OperationResult mOperationResult = null;
		try {
			mOperationResult = syncManagerClientHelper.getSyncManager().checkDeviceEligibility(getParameters());
		} catch (NabException e) {
		}
		return mOperationResult;
	}

	/**
	 * The default state is code 1, not eligible, with the alarm time six hours ahead and an email
	 * value of 600000 stored as is. No alarm is scheduled here.
	 */
	private void initializeAccountEligibility(ComplexPreferences cp) {
		AccountEligibility mAccountEligibility = new AccountEligibility();
		mAccountEligibility.setName(String.valueOf("1"));
		mAccountEligibility.setEmail("600000");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd, HH:mm:ss zzz");
		mAccountEligibility.setPhone(sdf.format(new Date(System.currentTimeMillis() + NEXT_CALL_TIME_DELAY)));
		mAccountEligibility.setEligible(false);
		cp.putObject("account_eligibility", mAccountEligibility);
		cp.commit();
	}

	/**
	 * The provisioned number is sent under two keys, and only when it is non-empty. The program
	 * flag is always sent.
	 */
	private Map<String, Object> getParameters() {
		Map<String, Object> params = new HashMap<String, Object>();
		String mdn = mNabUtil.getProvisionedMdnFromPreferences();
		if (!TextUtils.isEmpty(mdn)) {
			params.put("newMdn", mdn);
			params.put("accountName", mdn);
		}
		params.put("vzwselects", true);
		return params;
	}

	private void initSyncManagerClientHelperInstance() {
		if (null == syncManagerClientHelper) {
			syncManagerClientHelper = new SyncManagerClientHelper(getApplicationContext());
		}
	}

	/**
	 * Any non-null reply counts as recorded. A NabException or a null reply returns false, which
	 * handleAction treats as a failure and retries.
	 */
	private boolean updateAccountWithDecision(int userDecision) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("vzwselects", true);
		params.put("param_decision_code", userDecision);
		try {
			return syncManagerClientHelper.getSyncManager().updateAccount(params, null) != null;
		} catch (NabException e) {
			e.printStackTrace();
		}
		return false;
	}

}

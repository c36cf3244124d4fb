/*
 * Schedules the eligibility check alarm from stored state and, when the alarm fires, hands a check
 * request to EligibilityCheckService. scheduleAlarms reads the stored AccountEligibility from the
 * "ch_prefs" preferences, parses its phone text as a date and sets an RTC_WAKEUP alarm for that
 * moment. sendWakefulWork then queues the check_eligibility action.
 */
package com.bridato.syncdrive.android.ui.nab.deviceEligibility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.wsgModel.AccountEligibility;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmListener implements WakefulIntentService.AlarmListener {

	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context) {
		ComplexPreferences cp = ComplexPreferences.getComplexPreferences(context.getApplicationContext(), "ch_prefs", 0);
		AccountEligibility mAccountEligibility = cp.getObject("account_eligibility", AccountEligibility.class);
		// The pattern must match the one EligibilityCheckService formats with. The zone part lets
		// the stored text parse back to the same instant.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd, HH:mm:ss zzz");
		Date futureDate;
		if (mAccountEligibility == null) {
			return; // nothing checked yet (a new phone): no alarm to set
		}
		try {
			// Text that does not match the pattern only logs, and no alarm is set.
			futureDate = sdf.parse(mAccountEligibility.getPhone());
			mgr.set(AlarmManager.RTC_WAKEUP, Long.parseLong(Long.toString(futureDate.getTime())), pi);

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendWakefulWork(Context context) {
		// No extras are set, so the service treats the run as a background check: failures open no
		// error dialog, and success shows a notification.
		Intent i = new Intent(context.getApplicationContext(), com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService.class);
		i.setAction("check_eligibility");
		EligibilityCheckService.sendWakefulWork(context.getApplicationContext(), i);
	}

	@Override
	public long getMaxAge() {
		return Long.MAX_VALUE;
	}

}

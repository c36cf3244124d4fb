package com.bridato.syncdrive.android.ui.nab.deviceEligibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.ui.nab.SelectsErrorDialog;
import com.bridato.syncdrive.android.ui.nab.gcm.GcmIntentService;
import com.torsavio.android.wsgModel.AccountEligibility;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Job 26: after a reboot the system's BOOT_COMPLETED reaches the eligibility AlarmReceiver, which sets
 * the next eligibility check again from the stored record; a new phone has none and sets no alarm. An
 * eligibility push reaches the GCM receiver and its service, which starts the check.
 */
@RunWith(RobolectricTestRunner.class)
public class EligibilityAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void bootSetsTheStoredCheckAgainAndNothingOnANewPhone() throws Exception {
        boot();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        long nextCheck = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        AccountEligibility eligibility = new AccountEligibility();
        eligibility.setPhone(new SimpleDateFormat("yyyy MM dd, HH:mm:ss zzz").format(new Date(nextCheck)));
        ComplexPreferences preferences = ComplexPreferences.getComplexPreferences(app, "ch_prefs", 0);
        preferences.putObject("account_eligibility", eligibility);
        preferences.commit();
        boot();

        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(nextCheck, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anEligibilityPushStartsTheCheckOnAPhoneWithNoStoredRecord() {
        shadowOf(app).clearStartedServices();
        // the push the cloud sends, as the system hands it to the app's GCM receiver
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("feature", "vzwselects").putExtra("eligible", "true"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), push.getComponent().getClassName());

        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();

        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(EligibilityCheckService.class.getName(), check.getComponent().getClassName());
        assertEquals("check_eligibility", check.getAction());
    }

    @Test
    public void aDecisionThatCannotBeRecordedShowsTheErrorAndIsOfferedAgain() {
        AccountEligibility eligibility = new AccountEligibility();
        eligibility.setName("1");
        eligibility.setEmail(String.valueOf(Long.MAX_VALUE));
        eligibility.setEligible(true);
        ComplexPreferences preferences = ComplexPreferences.getComplexPreferences(app, "ch_prefs", 0);
        preferences.putObject("account_eligibility", eligibility);
        preferences.commit();
        // the user declines on the program screen; no account service is there to record it
        Intent decision = new Intent(app, EligibilityCheckService.class).setAction("check_expired")
                .putExtra("action_to_do", "user_decision").putExtra("user_decision", 5);
        Robolectric.buildIntentService(EligibilityCheckService.class, decision).create().handleIntent();

        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(SelectsErrorDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void boot() {
        // as the system delivers it to this receiver (the contacts sync's boot receiver is not tested here)
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(app.getPackageManager().queryBroadcastReceivers(boot, 0).stream()
                .anyMatch(receiver -> AlarmReceiver.class.getName().equals(receiver.activityInfo.name)));
        new AlarmReceiver().onReceive(app, boot);
    }
}

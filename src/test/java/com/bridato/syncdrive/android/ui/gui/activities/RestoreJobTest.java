package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.PhoneProviders;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 9: from home's tools list, the messages and calls the message store holds for the account are
 * counted on the restore screen, restored into the phone's SMS and call-log providers, and a second
 * restore writes none of them twice.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SignedInApp phone;

    @Before
    public void setUp() throws Exception {
        // Home's sliding menu opens the tools; sign-in does not reach home yet (it stops at the sign-up's
        // data classes), so the test opens the tools as the menu does once the account is signed in.
        phone = SignedInApp.start();
        phone.launch();
        phone.signIn(NabCloud.PASSWORD);
        phone.until(() -> phone.top() instanceof SignUpFlowStepDataClasses || phone.top() instanceof MainMenuActivity, 60000);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // installed, the package is signed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 48, -126, 1, 2, 3 }) };
        PhoneProviders.install();
    }

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void messagesAndCallsOfTheAccountAreRestoredOnce() throws Exception {
        String user = preferences().getString("UserID", "");
        phone.messages.store(user, "{\"type\":\"sms\",\"direction\":\"in\",\"sender\":\"5550199\",\"received\":"
                + "\"2014-05-13T16:53:21+0000\",\"body\":\"message 1\",\"attribute\":[{\"name\":\"d\",\"value\":\"1\"}]}");
        phone.messages.store(user, "{\"type\":\"sms\",\"direction\":\"out\",\"recipient\":[\"5550199\"],\"sent\":"
                + "\"2014-05-13T16:54:00+0000\",\"body\":\"message 2\",\"attribute\":[{\"name\":\"d\",\"value\":\"2\"}]}");
        phone.messages.store(user, "{\"type\":\"call\",\"direction\":\"out\",\"recipient\":[\"5550142\"],\"sent\":"
                + "\"2014-05-13T17:00:00+0000\",\"duration\":61,\"attribute\":[{\"name\":\"a\",\"value\":\"2\"}]}");
        phone.open(new Intent(app, ToolsActivity.class).putExtra("is_stand_alone_version", false));
        Activity tools = phone.top();

        for (int run = 0; run < 2; run++) {
            ((ListView) tools.findViewById(R.id.tools_main_list)).performItemClick(null, 0, 0);
            phone.until(() -> phone.top() instanceof RestoreActivity
                    && phone.top().findViewById(R.id.restore_button).isShown(), 20000);
            Activity restore = phone.top();
            assertEquals("Messages (2)", ((TextView) restore.findViewById(R.id.action_button_5_title)).getText().toString());
            assertEquals("Call logs (1)", ((TextView) restore.findViewById(R.id.action_button_6_title)).getText().toString());
            restore.findViewById(R.id.restore_button).performClick();
            phone.until(() -> phone.top() == tools && !PhoneProviders.calls.strings("SELECT _id FROM calls").isEmpty(), 20000);
            phone.pump(3000);
        }
        assertEquals(List.of("5550199|message 1", "5550199|message 2"),
                PhoneProviders.sms.strings("SELECT address || '|' || body FROM sms ORDER BY date"));
        assertEquals(List.of("5550142|61"), PhoneProviders.calls.strings("SELECT number || '|' || duration FROM calls"));
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences(app.getString(R.string.application_label), 0);
    }
}

/*
 * Drives the debug panel under Robolectric after signing in to home. The panel is opened by an
 * explicit intent naming DebugPanelActivity and must be exported. Its sync and wsg fields must
 * show the loopback address. Tapping done_button_0363 writes the edited wsg address to the
 * settings provider. The test then calls GET_ACCOUNT_SUMMARY through app.nab and expects a
 * NabException with no new request counted at app.nab.wsg.
 */
package com.bridato.syncdrive.android.ui.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.torsavio.android.sync.provider.Settings$SettingsTable;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 15, the debug panel: nothing in the app opens it, so a tester starts it from outside by its
 * name (adb shell am start -n). It shows the server addresses the app uses; the tester changes one
 * and taps OK: the app's setting holds the new address, and the contacts engine goes there.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPanelJobTest {

    private SignedInApp app;

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void aTesterStartsThePanelAndItsOkAppliesTheAddresses() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // on a phone the app holds its own signature permission, which its settings provider asks of writers
        shadowOf(context).grantPermissions("com.vcast.mediamanager.CLOUD_PERMISSION");
        app = SignedInApp.home();
        Intent start = new Intent().setClassName(context.getPackageName(), DebugPanelActivity.class.getName());
        // exported comes from the manifest's activity entry; without it no start by name from
        // outside the app could reach the panel.
        assertTrue("started from outside the app", context.getPackageManager().getActivityInfo(start.getComponent(), 0).exported);
        // Starts the activity from this explicit intent and returns it, cast to reach its edit
        // fields.
        DebugPanelActivity panel = (DebugPanelActivity) app.open(start);
        // Lets the panel load the current settings into its fields before they are read.
        app.pump(500);
        // Both fields show the loopback address the signed-in app was set up with.
        assertEquals("http://127.0.0.1:8089", panel.syncUrlEditText.getText().toString());
        assertEquals("http://127.0.0.1:8089", panel.wsgUrlEditText.getText().toString());

        // an address on this machine where no gateway answers
        panel.wsgUrlEditText.setText("http://127.0.0.1:8089/elsewhere");
        // done_button_0363 is the panel's OK; the next line waits up to 10000 ms for the panel to
        // finish.
        panel.findViewById(R.id.done_button_0363).performClick();
        app.until(() -> panel.isFinishing(), 10000);
        // The new address is read back from the settings provider under the key wsg.url.
        assertEquals("http://127.0.0.1:8089/elsewhere", Settings$SettingsTable.getStringSetting(context.getContentResolver(), "wsg.url"));
        // Gives the app time to pick up the changed setting before the engine is called.
        app.pump(1000);
        // the contacts engine now asks the gateway there, and gets no answer
        int before = app.nab.wsg.requests().size();
        try {
            app.nab.call(NabActions.GET_ACCOUNT_SUMMARY, new HashMap<String, Object>());
            fail("the gateway answered at its old address");
        } catch (NabException expected) {
            // The call failed and the recorder saw nothing new, so the request went to /elsewhere,
            // where nothing answers.
            assertEquals(before, app.nab.wsg.requests().size());
        }
    }
}

/*
 * Signs in to home, waits for the storage figures to be saved, then signs out through the sliding
 * menu and its confirm dialog. It waits until no screen is on top, the ch_prefs logout flag is set
 * and the storage keys are gone, checks the token is null and the exit broadcast was sent.
 * Launched again, the app must reach home and not end on a warning screen.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11 from home: the sliding menu's sign out, once confirmed, runs the sign-out task: the user's
 * tokens are dropped, the app's data wiped (the storage figures home fetched are gone), and every
 * screen closes. Opened again from the launcher, the app no longer holds the user as signed out
 * of the earlier run.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutJobTest {

    /**
     * Built inside the test and stopped in tearDown.
     */
    private SignedInApp app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void signOutFromTheMenuSignsOutWipesAndClosesTheApp() throws Exception {
        app = SignedInApp.home();
        SyncDrive application = (SyncDrive) RuntimeEnvironment.getApplication();
        SharedPreferences data = application.getSharedPreferences(application.getString(R.string.application_label), Context.MODE_PRIVATE);
        // onlineStorageAll appearing shows home has saved storage figures, so its absence later
        // proves the wipe removed them.
        app.until(() -> data.contains("onlineStorageAll"), 10000);

        // The action bar's home item opens the sliding menu before its row is tapped.
        shadowOf(app.top()).clickMenuItem(android.R.id.home);
        ToolsJobTest.tapMenuRow(app.top(), R.string.sliding_menu_sign_out);
        // The confirm dialog's first button must be Yes; tapping it starts the sign-out.
        TextView yes = ShadowDialog.getLatestDialog().findViewById(R.id.first_button);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();

        SharedPreferences prefs = application.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        // All three conditions must hold together; the wait ends as soon as they do, or fails
        // after 30000.
        app.until(() -> app.top() == null && prefs.getBoolean("logout", false) && !data.contains("onlineStorageAll"), 30000);
        assertNull(prefs.getString("sl_token", null));
        assertFalse(data.contains("onlineStorageUsed"));
        assertTrue(shadowOf(application).getBroadcastIntents().stream()
                .anyMatch(i -> SyncDrive.ACTION_APPLICATION_EXIT.equals(i.getAction())));

        // Opened again from the launcher, the start no longer counts the user as signed out of this
        // run: home asks for the tokens instead of showing "The server could not be reached".
        app.launch();
        app.until(() -> app.top() instanceof MainMenuActivity, 30000);
        // Extra time after home shows lets a warning screen appear, if one would, before the
        // check.
        app.pump(5000);
        assertFalse(app.top() instanceof WarningActivity);
    }
}

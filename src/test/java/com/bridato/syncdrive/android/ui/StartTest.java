/*
 * Checks the start end to end under Robolectric. The application object is SyncDrive, the launcher
 * opens NabSplashLogoActivity, and the right password leads through the sign-up steps to a home
 * that shows its tiles. A wrong password keeps the user on WifiLogin with an error dialog. Each
 * test builds its own SignedInApp, which the @After method stops.
 */
package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start as a user takes it: the manifest's application (SyncDrive: its Dagger graph built and
 * injected in onCreate), the launcher's activity, sign-in with the account's password, and home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SignedInApp app;

    @After
    public void stop() {
        // Null when a test failed before start returned, so only an app that was started is
        // stopped.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void launcherSignsInToHome() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SyncDrive);
        app = SignedInApp.start();
        assertTrue(app.launch() instanceof NabSplashLogoActivity);

        app.signIn(NabCloud.PASSWORD);
        app.passSignUpSteps();

        Activity home = app.top();
        assertFalse(home.isFinishing());
        // The text is read from home's whole window; finding "Photos" shows its tiles were laid
        // out, not only that the activity exists.
        assertTrue("home shows its tiles", SignedInApp.text(home.getWindow().getDecorView()).contains("Photos"));
    }

    @Test
    public void wrongPasswordIsRefusedOnTheSignInScreen() throws Exception {
        app = SignedInApp.start();
        app.launch();

        app.signIn("not-the-password");
        // Waits up to 30000 for the newest dialog to be showing and to carry the refusal text. A
        // progress dialog shown meanwhile does not match that text.
        app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && SignedInApp.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Check your user ID and password"), 30000);

        assertTrue(app.top() instanceof WifiLogin);
        // Exactly one WifiLogin among all recorded screens: the refusal must not open a second
        // sign-in screen over the first.
        assertEquals(1, app.screens.stream().filter(c -> c.get() instanceof WifiLogin).count());
    }
}

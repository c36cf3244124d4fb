/*
 * Runs the ATP flavour's start as a test. The launcher shows SplashLogoActivity, and the app
 * reaches AtpAuthActivity. A wrong password draws an error dialog while that screen stays open,
 * and the right password closes it so home can come back. signIn fills the top screen's user and
 * password fields and taps first_button, so it needs AtpAuthActivity on top. app.atp records the
 * sign-in requests, which lets the test check what the second one carried.
 */
package com.bridato.syncdrive.android.ui.atp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SplashLogoActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ATP flavour's start (mvn test -Patp): the launcher's SplashLogoActivity, the sign-in screen the
 * sign-in run opens (AtpAuthActivity, the carriers downloaded on the way), a wrong password refused
 * there, the account's password signing in, and home.
 */
@RunWith(RobolectricTestRunner.class)
public class AtpStartTest {

    private SignedInApp app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void launcherSignsInOnTheAtpScreenToHome() throws Exception {
        app = SignedInApp.start();
        // the vault of the account the sign-in service knows (its lcid and access token)
        app.vault.addUser("lcid-1", "token-1");
        // Set before launch so it applies to every screen the start opens.
        app.singleTop = true;
        app.launch();
        // screens keeps every activity opened, so the first is the launcher's even after others
        // open over it.
        assertTrue(app.screens.get(0).get() instanceof SplashLogoActivity);
        app.until(() -> app.top() instanceof AtpAuthActivity, 30000);

        signIn("not-the-password");
        // Progress dialogs are excluded: one may be the latest dialog while the check runs, before
        // the refusal dialog appears.
        app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 30000);
        assertTrue(SignedInApp.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("The user name or password is not correct."));
        // Held so the same instance can be watched finishing after the second try.
        AtpAuthActivity signIn = (AtpAuthActivity) app.top();
        assertFalse(signIn.isFinishing());
        // Dismissed so the dialog does not stay over the sign-in screen during the second try.
        ShadowDialog.getLatestDialog().dismiss();

        signIn(NabCloud.PASSWORD);
        app.until(signIn::isFinishing, 60000);
        // The second request app.atp recorded must carry the account's password.
        assertEquals(NabCloud.PASSWORD, app.atp.requests().get(1).get("password"));
        // Any WarningActivity opened during the whole start fails the test, not only one still on
        // top.
        assertTrue("no warning on the way", app.screens.stream().noneMatch(c -> c.get() instanceof WarningActivity));

        // the sign-in screen closed: home, under it, comes back
        app.screens.stream().filter(c -> c.get() instanceof MainMenuActivity).forEach(c -> c.pause().resume());
        // Up to 60000 ms for home's window to show "Photos"; home must then be the top screen.
        app.until(() -> SignedInApp.text(app.top().getWindow().getDecorView()).contains("Photos"), 60000);
        assertTrue(app.top() instanceof MainMenuActivity);
    }

    /**
     * Always acts on app.top(), so call it only while AtpAuthActivity is on top; the text is set
     * directly, with no typing events.
     */
    private void signIn(String password) throws Exception {
        ((TextView) app.top().findViewById(R.id.acctmgmtAuth_username)).setText(NabCloud.USER);
        ((TextView) app.top().findViewById(R.id.acctmgmtAuth_password)).setText(password);
        app.click(R.id.first_button);
    }
}

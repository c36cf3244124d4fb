/*
 * Prints each screen of the ATP flavour's start, driving it under Robolectric without assertions.
 * After launch it pumps the app in short steps and prints whenever app.top() changes, until
 * AtpAuthActivity is on top or 30 s of wall time pass. It then fills in the account's name and
 * password, taps first_button and waits for the sign-in screen to finish. Home is resumed and
 * awaited until its text shows "Photos", then watched 3 s more for later screens. The finally
 * block stops the app whatever fails.
 */
package com.bridato.syncdrive.android.ui.atp;

import android.app.Activity;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ATP flavour's start, printed: each screen from the launcher's SplashLogoActivity through the
 * sign-in screen (AtpAuthActivity) to home, with the text of its visible views.
 * Run: mvn -q test -Patp -Dtest=AtpStartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AtpStartExample {

    @Test
    public void printScreensToHome() throws Exception {
        SignedInApp app = SignedInApp.start();
        // Puts into the vault the lcid and token of the account the sign-in service knows, as
        // AtpStartTest does.
        app.vault.addUser("lcid-1", "token-1");
        app.singleTop = true;
        try {
            Activity shown = app.launch();
            // screens.get(0) is the launcher's screen even when launch returned a later one.
            print("First screen", app.screens.get(0).get());
            long end = System.currentTimeMillis() + 30000;
            // Stops at AtpAuthActivity or after 30000 ms of wall time, whichever comes first.
            while (!(shown instanceof AtpAuthActivity) && System.currentTimeMillis() < end) {
                app.pump(200);
                // Reference comparison: only a different activity on top counts as a new screen.
                if (app.top() != shown) {
                    shown = app.top();
                    print("Next screen", shown);
                }
            }
            System.out.println("Sign in as " + NabCloud.USER + " with password " + NabCloud.PASSWORD);
            ((TextView) shown.findViewById(R.id.acctmgmtAuth_username)).setText(NabCloud.USER);
            ((TextView) shown.findViewById(R.id.acctmgmtAuth_password)).setText(NabCloud.PASSWORD);
            app.click(R.id.first_button);
            // Up to 60000 ms for the sign-in round trip; the sign-in screen finishes itself once
            // the sign-in goes through.
            app.until(shown::isFinishing, 60000);
            // the sign-in screen closed: home, under it, comes back
            app.screens.stream().filter(c -> c.get() instanceof MainMenuActivity).forEach(c -> c.pause().resume());
            // Home's tiles fill in after it resumes; this waits up to 60000 ms for its window text
            // to include "Photos".
            end = System.currentTimeMillis() + 60000;
            while (!SignedInApp.text(app.top().getWindow().getDecorView()).contains("Photos")
                    && System.currentTimeMillis() < end) {
                app.pump(200);
            }
            shown = app.top();
            print("Next screen", shown);
            // Watches 3000 ms more for any screen home opens on its own, printing each.
            end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                app.pump(200);
                if (app.top() != shown) {
                    shown = app.top();
                    print("Next screen", shown);
                }
            }
        } finally {
            app.stop();
        }
    }

    /**
     * Prints the class name, then the window's text from SignedInApp.text, one indented line each,
     * with blank lines dropped.
     */
    private static void print(String what, Activity activity) {
        System.out.println(what + ": " + activity.getClass().getName());
        for (String line : SignedInApp.text(activity.getWindow().getDecorView()).split("\n")) {
            if (!line.isEmpty()) {
                System.out.println("  " + line);
            }
        }
    }
}

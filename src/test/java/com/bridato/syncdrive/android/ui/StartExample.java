package com.bridato.syncdrive.android.ui;

import android.app.Activity;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as its host does, with the cloud's stand-ins running on loopback and one account
 * registered on them (SignedInApp), and prints each screen a user passes from the launcher through
 * sign-in to home: its class and the text of its visible views.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void printScreensToHome() throws Exception {
        SignedInApp app = SignedInApp.start();
        try {
            print("First screen", app.launch());
            System.out.println("Sign in as " + NabCloud.USER + " with password " + NabCloud.PASSWORD);
            app.signIn(NabCloud.PASSWORD);
            Activity shown = null;
            long end = System.currentTimeMillis() + 60000;
            while (!(shown instanceof MainMenuActivity) && System.currentTimeMillis() < end) {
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

    private static void print(String what, Activity activity) {
        System.out.println(what + ": " + activity.getClass().getName());
        for (String line : SignedInApp.text(activity.getWindow().getDecorView()).split("\n")) {
            if (!line.isEmpty()) {
                System.out.println("  " + line);
            }
        }
    }
}

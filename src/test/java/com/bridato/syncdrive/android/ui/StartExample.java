/*
 * Drives the app's start under Robolectric from the launcher through sign-in and the sign-up steps
 * to MainMenuActivity, printing each activity passed on the way. SignedInApp does the driving:
 * onScreen is set before launch so every screen is reported, signIn and passSignUpSteps supply the
 * inputs, and pump lets queued work run before the check that home is on top.
 */
package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as its host does, with the cloud's stand-ins running on loopback and one account
 * registered on them (SignedInApp), and prints each screen a user passes from the launcher through
 * sign-in and the contacts backup's steps to home: its class and the text of its visible views. Fails
 * when home is not reached.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void printScreensToHome() throws Exception {
        SignedInApp app = SignedInApp.start();
        try {
            // Home is skipped here because it is printed once, after the assertion, from
            // app.top().
            app.onScreen = screen -> {
                if (!(screen instanceof MainMenuActivity)) {
                    print("Screen", screen);
                }
            };
            app.launch();
            System.out.println("Sign in as " + NabCloud.USER + " with password " + NabCloud.PASSWORD);
            app.signIn(NabCloud.PASSWORD);
            System.out.println("Sign up (the data classes as offered, the account's e-mail where asked)");
            app.passSignUpSteps();
            // Lets the app finish its queued work after the last step so home can come to the top
            // before the check.
            app.pump(3000);
            assertTrue("home not reached; top screen " + app.top(), app.top() instanceof MainMenuActivity);
            print("Home", app.top());
        } finally {
            // Runs even when the assertion fails, so whatever start set up is released.
            app.stop();
        }
    }

    /**
     * Prints the class name, then the text SignedInApp.text gathers from the whole window, one
     * indented line each, with blank lines dropped.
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

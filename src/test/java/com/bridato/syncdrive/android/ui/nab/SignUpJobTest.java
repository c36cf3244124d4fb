/*
 * Takes a user with no contacts account from the launcher through the sign-up screens to home,
 * then checks the gateway account and the stored data-class settings. Robolectric does not hand a
 * finished screen's result back to the screen that started it. The private until therefore wraps
 * SignedInApp.until. On every poll it collects the intents started for a result into forResult,
 * and for each finishing screen whose intent is in that set it delivers the code and data to the
 * nearest earlier screen that is still alive. The test waits through every step with this until
 * only.
 */
package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.cloud.WsgStandIn;

/**
 * Job 17: a new user (signed in on the gateway, no contacts account yet) goes from the launcher
 * through the sign-up steps (data classes, email) to home; the account is created on the gateway with
 * the chosen email, and the data class the user unticked is off.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest {

    private SignedInApp app;
    /**
     * Intent.FilterComparison compares intents by their filter fields rather than by identity, so
     * the intent recorded at start matches the one the finished screen still holds. An entry is
     * removed when its result is delivered, so each result is handed over at most once.
     */
    private final Set<Intent.FilterComparison> forResult = new HashSet<Intent.FilterComparison>();

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    /** The platform's part: a screen started for a result hands its result to its caller when it finishes. */
    private void until(Callable<Boolean> condition, long millis) throws Exception {
        app.until(() -> {
            ShadowActivity.IntentForResult started;
            // Drains the started-for-result queue of the current top screen only. app.top() is
            // read again on each pass, and a null top ends the drain.
            while (app.top() != null && (started = shadowOf(app.top()).getNextStartedActivityForResult()) != null) {
                forResult.add(new Intent.FilterComparison(started.intent));
            }
            // Starts at 1 because the first screen has no earlier screen to take a result.
            for (int i = 1; i < app.screens.size(); i++) {
                Activity done = app.screens.get(i).get();
                if (done.isFinishing() && forResult.remove(new Intent.FilterComparison(done.getIntent()))) {
                    // Walks back to the nearest caller that is not finishing. If every earlier
                    // screen is finishing, the result is dropped, yet its intent has already been
                    // removed from forResult.
                    for (int j = i - 1; j >= 0; j--) {
                        Activity caller = app.screens.get(j).get();
                        if (!caller.isFinishing()) {
                            shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                                    shadowOf(done).getResultIntent());
                            break;
                        }
                    }
                }
            }
            // The condition is checked after delivery, so a screen opened by the delivered result
            // can satisfy it in the same poll.
            return condition.call();
        }, millis);
    }

    @Test
    public void newUserSignsUpFromTheLauncherToHome() throws Exception {
        app = SignedInApp.start();
        WsgStandIn.User user = app.nab.wsg.user(NabCloud.USER);
        // Clearing these fields on the gateway's user record sets up a signed-in user with no
        // contacts account yet, the state the sign-up path starts from.
        user.account = false;
        user.email = null;
        user.featureCode = null;
        app.launch();
        app.signIn(NabCloud.PASSWORD);

        until(() -> app.top() instanceof SignUpFlowStepDataClasses, 30000);
        ListView dataClasses = app.top().findViewById(android.R.id.list);
        // Waits until the second row exists and its checkbox is enabled before reading its title
        // and clicking it.
        until(() -> dataClasses.getChildCount() > 1 && dataClasses.getChildAt(1).findViewById(R.id.selected).isEnabled(), 30000);
        View photos = dataClasses.getChildAt(1);
        assertEquals("Photos", ((TextView) photos.findViewById(R.id.title)).getText().toString());
        // One click unticks the photos class; the final asserts expect photos.sync to be 0 and
        // contacts.sync to be 1.
        photos.findViewById(R.id.selected).performClick();
        app.click(R.id.action_bar_custom_button);
        until(() -> app.top() instanceof SignUpFlowEmail, 30000);
        ((TextView) app.top().findViewById(R.id.email_edit_text)).setText("new@example.com");
        app.click(R.id.action_bar_custom_button);

        // Home counts only when a MainMenuActivity is resumed and not finishing. The 90-second
        // limit is the longest wait in the test and covers the whole sign-up tail.
        until(() -> app.screens.stream().anyMatch(screen -> screen.get() instanceof MainMenuActivity
                && screen.get().isResumed() && !screen.get().isFinishing()), 90000);
        assertTrue("the gateway holds the new account", user.account);
        assertEquals("new@example.com", user.email);
        ContentResolver resolver = app.top().getContentResolver();
        assertEquals("the unticked data class is off", 0, (int) Settings$SettingsTable.getIntSetting(resolver, "photos.sync"));
        assertEquals(1, (int) Settings$SettingsTable.getIntSetting(resolver, "contacts.sync"));
    }
}

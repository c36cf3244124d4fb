/*
 * Walks a phone-sized start by real touch events, from the first button through sign-in and any
 * sign-up steps to home's Photos tile and then the Videos row of the sliding menu. Each step finds
 * a control on the activity that app.top() gives and hands it to touch, which checks the control's
 * size and place in the decor view, presses at its centre and then lets the main looper run. Moves
 * between screens are gated by app.until with a condition and a limit. app.stop sits in finally,
 * so it runs even when an assertion fails.
 */
package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowEmail;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start on a phone of 360 by 740 dp, drawn natively, by touch: "Get started", "Back up to the cloud", the
 * password and "Sign in", the sign-up steps' button, home's Photos tile, then the sliding menu from the action bar
 * and its Videos row. Each control touched must have a size, lie on the screen and take the touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreenWalkTest {

    @Test
    public void controlsFromTheLauncherToPhotosAreOnScreenAndTakeATouch() throws Exception {
        SignedInApp app = SignedInApp.start();
        try {
            app.launch();
            touch(app, R.id.button8);
            touch(app, R.id.sign_up_button_00e5);
            touch(app, R.id.login_password);
            ((TextView) app.top().findViewById(R.id.login_password)).setText(NabCloud.PASSWORD);
            touch(app, R.id.btn_sign_in);
            // Sign-in may lead straight to MainMenuActivity or to the sign-up steps, so both are
            // accepted, and the branches below handle only the second case.
            app.until(() -> app.top() instanceof MainMenuActivity || app.top() instanceof SignUpFlowStepDataClasses, 60000);
            if (app.top() instanceof SignUpFlowStepDataClasses) {
                touch(app, R.id.action_bar_custom_button);
                app.until(() -> app.top() instanceof SignUpFlowEmail || app.top() instanceof MainMenuActivity, 60000);
                if (app.top() instanceof SignUpFlowEmail) {
                    touch(app, R.id.email_edit_text);
                    TextView email = app.top().findViewById(R.id.email_edit_text);
                    // A prefilled address is kept, and a placeholder is typed only into an empty
                    // field before the same button moves on.
                    if (email.getText().length() == 0) {
                        email.setText("ann@example.com");
                    }
                    touch(app, R.id.action_bar_custom_button);
                }
            }
            // Any further sign-up steps are left to passSignUpSteps, so the Photos tile is looked
            // up on whatever activity it leaves on top.
            app.passSignUpSteps();

            // The touch goes to snapshot_click_area inside id_0016 rather than to the tile itself,
            // so it is this inner area that must take the press.
            touch(app, app.top().findViewById(R.id.id_0016).findViewById(R.id.snapshot_click_area));
            app.until(() -> app.top() instanceof GridListViewPager && ((GridListViewPager) app.top()).isResumed(), 30000);
            Activity photos = app.top();
            // The home button is looked up from the decor view because the action bar lies outside
            // the activity's content view.
            touch(app, photos.getWindow().getDecorView().findViewById(android.R.id.home));
            // The Videos row is found by its text among shown views only, so a hidden view with
            // the same text in menu_frame is skipped.
            touch(app, shown(photos.findViewById(R.id.menu_frame), "Videos"));
            // Holding the photos reference lets the wait tell a new GridListViewPager from the one
            // already on top.
            app.until(() -> app.top() != photos && app.top() instanceof GridListViewPager, 30000);
        } finally {
            app.stop();
        }
    }

    /** The shown text view under root that reads text. */
    private static View shown(View root, String text) {
        // The search is depth-first with children in order, and the first shown TextView whose
        // text equals text wins. A non-group view ends the loop at once, and the result is null
        // when nothing matches.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void touch(SignedInApp app, int id) throws Exception {
        // The touch waits until the id exists and is shown on the current top activity, so a
        // screen that is still loading does not fail it.
        app.until(() -> app.top().findViewById(id) != null && app.top().findViewById(id).isShown(), 30000);
        touch(app, app.top().findViewById(id));
    }

    /** Down at the control's centre, through the screen's window, then up after a tap's time. */
    private static void touch(SignedInApp app, View control) throws Exception {
        // Failure messages name the id's entry name, or toString for a view without a positive id,
        // plus the top activity's class.
        String name = (control.getId() > 0 ? control.getResources().getResourceEntryName(control.getId()) : control.toString()) + " on " + app.top().getClass().getSimpleName();
        View window = app.top().getWindow().getDecorView();
        int[] at = new int[2];
        control.getLocationInWindow(at);
        assertTrue(name + " is 0 px", control.getWidth() > 0 && control.getHeight() > 0);
        // The location is relative to the window, so the control must fit within the decor view.
        // For example, a 100 by 40 px control at 20,100 passes, while one at -10,100 fails.
        assertTrue(name + " is off the screen at " + at[0] + "," + at[1], at[0] >= 0 && at[1] >= 0
                && at[0] + control.getWidth() <= window.getWidth() && at[1] + control.getHeight() <= window.getHeight());
        // For that control, the centre is x = 20 + 50 = 70 and y = 100 + 20 = 120.
        float x = at[0] + control.getWidth() / 2f;
        float y = at[1] + control.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the tap timeout lets a press that a scrolling parent delays by that timeout
        // take effect before isPressed is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
        // A false result here means another view, such as an overlapping or intercepting one, took
        // the down.
        assertTrue(name + " is not reached by a touch", control.isPressed());
        // The up keeps the down time and point, so it ends the same gesture and can fire the
        // click.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        app.pump(300);
    }
}

package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11: sign out from the sliding menu. After the confirmation the sign-out task runs: the
 * user's tokens are dropped and the data wiped, every screen closes, and the launcher shows the
 * start again.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutJobTest {

    private final NabCloud nab = new NabCloud();

    @Before
    public void setUp() throws Exception {
        nab.start();
        nab.wsg.user(NabCloud.USER).account = true;
        nab.signIn();
    }

    @After
    public void tearDown() {
        nab.stop();
    }

    @Test
    public void signOutFromTheMenuSignsOutAndGoesBackToTheStart() throws Exception {
        SyncDrive app = (SyncDrive) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(NabSplashLogoActivity.class, new Intent()).setup();
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, new Intent()).setup().get();
        tools.mSlidingMenu.showMenu();
        ListView menu = tools.findViewById(android.R.id.list);
        int row = 0;
        while (menu.getAdapter().getItemId(row) != R.string.sliding_menu_sign_out) {
            row++;
        }
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, R.string.sliding_menu_sign_out);
        TextView yes = ShadowDialog.getLatestDialog().findViewById(R.id.first_button);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();

        List<String> services = new ArrayList<String>();
        NabCloud.await(() -> {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                services.add(service.getAction());
            }
            return services.contains("com.bridato.syncdrive.android.ui.musicplayer.action.STOP");
        }, 30000);
        assertTrue(tools.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> SyncDrive.ACTION_APPLICATION_EXIT.equals(i.getAction())));
        SharedPreferences prefs = app.getSharedPreferences("ch_prefs", 0);
        assertTrue(prefs.getBoolean("logout", false));
        assertNull(prefs.getString("sl_token", null));

        Activity start = Robolectric.buildActivity(NabSplashLogoActivity.class, new Intent()).setup().get();
        assertEquals("Get started", ((TextView) start.findViewById(R.id.button8)).getText().toString());
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}

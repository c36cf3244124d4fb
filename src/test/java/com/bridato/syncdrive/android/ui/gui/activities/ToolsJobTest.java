package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;
import com.bridato.syncdrive.android.ui.p2p.activities.ModeSelectionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.VaultStandIn;

/**
 * Jobs 11, 12 and 15 from home: the storage meter shows the account's usage from the vault (and goes when it drops), and its
 * upgrade button opens the upgrade page of the client config; the sliding menu's tools list opens
 * its rows' screens; the menu's settings screen shows the account's storage and opens about, whose
 * last row shows the help page.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobTest {

    private SignedInApp app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void storageMeterToolsSettingsAboutAndHelpFromHome() throws Exception {
        app = SignedInApp.start();
        // the account's files fill 99 % of its storage
        app.vault.addFile(app.nab.wsg.user(NabCloud.USER).lcid, "/Backup", "disk.img", "application/octet-stream",
                new byte[1]).size = VaultStandIn.ALLOWED / 100 * 99;
        // the phone's part: a battery level, the package installed and signed
        Application phone = RuntimeEnvironment.getApplication();
        phone.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(phone.getPackageManager()).getInternalMutablePackageInfo(phone.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 48, -126, 1, 2, 3 }) };
        // the client config's upgrade page names the account by its user-name placeholder
        app.config.set("upgrade", app.nab.cloud.url("/tariffs?user=${username}"));
        app.launch();
        app.signIn(NabCloud.PASSWORD);
        app.passSignUpSteps();

        View meter = app.top().findViewById(R.id.storage_meter_frame);
        app.until(() -> meter.isShown() && meter.findViewById(R.id.storageUsedText).isShown(), 30000);
        assertEquals("5 of 5 GB used (99%)", ((TextView) meter.findViewById(R.id.storageUsedText)).getText().toString());
        app.click(R.id.upgradeButton);
        UpgradeActivity upgrade = (UpgradeActivity) app.top();
        assertEquals("Upgrade", upgrade.getActionBar().getTitle().toString());
        WebView page = upgrade.findViewById(R.id.webview1);
        app.until(() -> shadowOf(page).getLastLoadedUrl() != null, 10000);
        assertEquals(app.nab.cloud.url("/tariffs?user=" + app.nab.wsg.user(NabCloud.USER).lcid),
                shadowOf(page).getLastLoadedUrl());
        app.click(R.id.first_button);
        assertTrue(upgrade.isFinishing());
        // usage drops to 1 %: the warning goes; then back as it was
        SharedPreferences usage = phone.getSharedPreferences(phone.getString(R.string.application_label), 0);
        long used = usage.getLong("onlineStorageUsed", 0);
        usage.edit().putLong("onlineStorageUsed", VaultStandIn.ALLOWED / 100).commit();
        app.until(() -> !meter.findViewById(R.id.storageUsedText).isShown(), 10000);
        usage.edit().putLong("onlineStorageUsed", used).commit();

        menu(app, R.string.sliding_menu_tools);
        ListView tools = app.top().findViewById(R.id.tools_main_list);
        assertEquals("Restore", label(tools, 0));
        opens(tools, 0, RestoreActivity.class);
        assertEquals("Content transfer", label(tools, 1));
        opens(tools, 1, ModeSelectionActivity.class);
        // a row view handed back for another position shows that position's label
        View reused = tools.getAdapter().getView(1, tools.getAdapter().getView(0, null, tools), tools);
        assertEquals("Content transfer", ((TextView) reused.findViewById(R.id.label_035b)).getText().toString());

        menu(app, R.string.sliding_menu_settings);
        NabSettingsActivity settings = (NabSettingsActivity) app.top();
        assertEquals("Settings", settings.getActionBar().getTitle().toString());
        assertTrue(SignedInApp.text(settings.getWindow().getDecorView()).contains("4.95 GB"));
        // opened while waiting for the sign-in run, which has passed: the settings show too
        NabSettingsActivity waited = (NabSettingsActivity) app.open(new Intent(settings, NabSettingsActivity.class)
                .putExtra("waiting_for_auth", true));
        app.pump(500);
        assertNotNull(waited.getSettingsFragment());
        waited.finish();
        ListView rows = settings.getSettingsFragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("About".equals(((SettingsRow) rows.getAdapter().getItem(i)).title)) {
                rows.performItemClick(null, i, i);
            }
        }
        app.until(() -> app.top() instanceof AboutActivity, 10000);
        ListView about = app.top().findViewById(android.R.id.list);
        int help = about.getAdapter().getCount() - 1;
        View helpRow = about.getAdapter().getView(help, null, about);
        assertEquals("Help", ((TextView) helpRow.findViewById(R.id.title)).getText().toString());
        about.performItemClick(helpRow, help, help);
        app.pump(500);
        assertEquals(app.nab.cloud.url("/account/help"), loadedUrl((FragmentActivity) app.top(), android.R.id.content));
    }

    /** Opens the sliding menu with the action bar's home button and taps the row of this item. */
    static void menu(SignedInApp app, int item) throws Exception {
        Activity screen = app.top();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        tapMenuRow(screen, item);
        app.until(() -> app.top() != null && app.top() != screen, 10000);
    }

    static void tapMenuRow(Activity screen, int item) {
        ListView rows = screen.findViewById(android.R.id.list);
        int row = 0;
        while (rows.getAdapter().getItemId(row) != item) {
            row++;
        }
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, item);
    }

    /** The first text of the list's row. */
    static String label(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        while (!(view instanceof TextView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return ((TextView) view).getText().toString();
    }

    /** Taps the row, waits for its screen and goes back. */
    private void opens(ListView list, int row, Class<? extends Activity> screen) throws Exception {
        list.performItemClick(null, row, row);
        app.until(() -> screen.isInstance(app.top()), 20000);
        app.top().finish();
        app.pump(300);
    }

    private static String loadedUrl(FragmentActivity activity, int container) {
        return shadowOf(findWebView(activity.getSupportFragmentManager().findFragmentById(container).getView()))
                .getLastLoadedUrl();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

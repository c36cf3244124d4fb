/*
 * Drives the app's activities by hand under Robolectric. open builds and resumes each started
 * screen and adds it to screens, whose last unfinished entry is top. pump turns the main looper
 * while routing newly started intents and results, and until and click poll with the looper
 * turning. start sets up the network, the cloud services and the sync thread, home adds the walk
 * to the main menu, and stop finishes the screens and shuts the background parts down.
 */
package com.bridato.syncdrive.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncs;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowEmail;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.AtpStandIn;
import standin.cloud.ConfigStandIn;
import standin.cloud.CsStandIn;
import standin.cloud.MmStandIn;
import standin.cloud.VaultStandIn;
import standin.cloud.WsgStandIn;

/**
 * The start as a user takes it, for the job tests. The phone's part: Wi-Fi connected, the SIM's number
 * readable, and each vault sync the app requests run as the platform runs a sync adapter (VaultSyncs). The cloud: the
 * contacts stand-ins (NabCloud, with the app's SyncManagerService bound), config, sign-in, vault, message
 * store and shares stand-ins on loopback, one account registered. Then the launcher's activity, "Get started",
 * "Back up to the cloud", the sign-in screen with the password, and on to home. Each activity the app
 * starts is created and resumed; the main looper turns while the app works.
 */
public final class SignedInApp {

    public final NabCloud nab = new NabCloud();
    public final ConfigStandIn config = new ConfigStandIn();
    public final AtpStandIn atp = new AtpStandIn();
    public final MmStandIn messages = new MmStandIn();
    public final CsStandIn shares = new CsStandIn();
    public final VaultStandIn vault = new VaultStandIn();
    private VaultSyncs vaultSyncs;
    /**
     * Controllers in the order their screens opened; finished screens stay in the list, so their
     * results can still be read.
     */
    public final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Intents started for a result and not yet answered, compared with filterEquals, so extras
     * don't tell them apart and two equal intents count once.
     */
    private final Set<Intent.FilterComparison> forResult = new HashSet<Intent.FilterComparison>();
    /** Finished screens that have given their result; one started again with an equal intent answers anew. */
    private final Set<Activity> answered = new HashSet<Activity>();
    /** Whether a single-top start reaches the screen of its class on top, as the platform does (the ATP tests). */
    public boolean singleTop;
    /** What the app started in other apps (a video player), in order; those are not opened. */
    public final List<Intent> otherApps = new ArrayList<Intent>();
    /** Told of each screen the first time it comes on top while the app works (the start example prints them). */
    public Consumer<Activity> onScreen;
    private final Set<Activity> cameOnTop = new HashSet<Activity>();

    /** The phone and the cloud, with an account for NabCloud.USER; nothing of the app started yet. */
    public static SignedInApp start() throws Exception {
        SignedInApp app = new SignedInApp();
        // Wi-Fi and the SIM number are set before any cloud service starts, and nab.start runs
        // before the other services register on nab.cloud.
        app.connectWifi();
        app.nab.start();
        WsgStandIn.User user = app.nab.wsg.user(NabCloud.USER);
        // The user record from nab.wsg gets an account flag, an e-mail and a feature code, and the
        // vault is given the same object.
        user.account = true;
        user.email = "ann@example.com";
        user.featureCode = "CLOUD_5GB";
        app.config.register(app.nab.cloud);
        app.atp.register(app.nab.cloud);
        app.atp.addUser(NabCloud.USER, NabCloud.PASSWORD, "lcid-1", "token-1");
        app.messages.register(app.nab.cloud);
        app.shares.register(app.nab.cloud);
        // The shares service maps tokens to users and reports new shares through nab.wsg, and the
        // vault asks the shares service for share locations.
        app.shares.setUserOfToken(app.nab.wsg::lcidOfToken);
        app.shares.setShareListener(app.nab.wsg::shareMade);
        app.vault.register(app.nab.cloud);
        app.vault.addUser(user);
        app.vault.setShareLocations(app.shares::locations);
        // Set only here, and stop relies on it, so stop must follow start.
        app.vaultSyncs = new VaultSyncs();
        app.vaultSyncs.start();
        return app;
    }

    /** Starts the cloud and walks from the launcher through sign-in to home. */
    public static SignedInApp home() throws Exception {
        SignedInApp app = start();
        app.launch();
        app.signIn(NabCloud.PASSWORD);
        app.passSignUpSteps();
        return app;
    }

    /**
     * After sign-in: the contacts backup's steps the app shows (the data classes as offered, then the
     * account's e-mail where it asks), on to home, until its tiles show (they come when the sign-in run passes,
     * which can be after home resumes).
     */
    public void passSignUpSteps() throws Exception {
        // Home can appear directly or after the data classes step, and the e-mail step may be
        // skipped as well, so each wait accepts either screen.
        until(() -> top() instanceof MainMenuActivity || top() instanceof SignUpFlowStepDataClasses, 60000);
        if (top() instanceof SignUpFlowStepDataClasses) {
            click(R.id.action_bar_custom_button);
            until(() -> top() instanceof SignUpFlowEmail || top() instanceof MainMenuActivity, 60000);
            if (top() instanceof SignUpFlowEmail) {
                TextView email = top().findViewById(R.id.email_edit_text);
                // A prefilled address is kept; only an empty field is filled in.
                if (email.getText().length() == 0) {
                    email.setText("ann@example.com");
                }
                click(R.id.action_bar_custom_button);
            }
        }
        until(() -> top() instanceof MainMenuActivity && ((MainMenuActivity) top()).isResumed(), 90000);
        until(() -> top().findViewById(R.id.snapshot_click_area) != null && top().findViewById(R.id.snapshot_click_area).isShown(), 30000);
    }

    public void connectWifi() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set by reflection so that getTypeName on this network info reads WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The broadcast tells receivers already registered that Wi-Fi is up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wm).setConnectionInfo(info);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(NabCloud.USER);
    }

    /** The manifest's launcher activity, as the launcher starts it. */
    public Activity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launcher);
        // Half a second of pumping lets the launcher screen open whatever it starts before top is
        // read.
        pump(500);
        return top();
    }

    /** From the splash: "Get started", "Back up to the cloud", then the password on the sign-in screen. */
    public void signIn(String password) throws Exception {
        click(R.id.button8);
        click(R.id.sign_up_button_00e5);
        // The sign-in screen only appears after pumping, so its password field is waited for
        // rather than assumed.
        until(() -> top().findViewById(R.id.login_password) != null, 30000);
        ((TextView) top().findViewById(R.id.login_password)).setText(password);
        click(R.id.btn_sign_in);
    }

    public Activity top() {
        // Scans from the newest screen down and skips any that are finishing; it returns null when
        // no screen is open or all are finishing.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** Clicks the view of the topmost screen that shows it, then lets the app work. */
    public void click(int id) throws Exception {
        // Waits up to 30 s for the view to exist and be shown on the top screen, then pumps for
        // 300 ms so the click's effects can run.
        until(() -> top() != null && top().findViewById(id) != null && top().findViewById(id).isShown(), 30000);
        top().findViewById(id).performClick();
        pump(300);
    }

    /** Starts the activity the intent names, as the platform would. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit component names the class; otherwise the package manager resolves the
        // intent, and an intent that resolves to nothing throws IllegalStateException.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("no activity for " + intent);
            }
            name = info.activityInfo.name;
        }
        // The intent goes to the top screen through newIntent, instead of opening a new screen,
        // only when singleTop is on, the intent carries FLAG_ACTIVITY_SINGLE_TOP and the top
        // screen is of the named class.
        if (singleTop && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top() != null
                && top().getClass().getName().equals(name)) {
            // single top: the screen on top hears the intent
            for (ActivityController<?> shown : screens) {
                if (shown.get() == top()) {
                    shown.newIntent(intent);
                }
            }
            return top();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent);
        // The controller joins screens before setup, so it counts as top once its lifecycle
        // begins; setup takes it through create, start and resume.
        screens.add(controller);
        controller.setup();
        return controller.get();
    }

    /**
     * Turns the main looper for a while, doing the platform's part: started activities open, and a
     * screen started for a result hands its result to its caller when it finishes.
     */
    public void pump(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs at least one pass. Each pass moves the looper 100 ms on its clock and sleeps 20 ms
        // of real time so the app's background threads can progress.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowActivity.IntentForResult started;
            while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                // The top screen's records of activities started for a result are drained here; a
                // negative request code marks a plain startActivity, which gets no result.
                if (started.requestCode >= 0) {
                    forResult.add(new Intent.FilterComparison(started.intent));
                }
            }
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent with a component always opens here. An implicit intent that resolves
                // into another package goes to otherApps, and one that resolves to nothing reaches
                // open and throws.
                ResolveInfo other = next.getComponent() != null ? null : app.getPackageManager().resolveActivity(next, 0);
                if (other != null && !other.activityInfo.packageName.equals(app.getPackageName())) {
                    otherApps.add(next);
                } else {
                    open(next);
                }
            }
            returnResults();
            // cameOnTop.add is true only the first time, so each screen is reported once.
            if (onScreen != null && top() != null && cameOnTop.add(top())) {
                onScreen.accept(top());
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void returnResults() {
        // Starts at 1 because the first screen has no caller below it. A finishing screen whose
        // intent matches an open for-result record gives its result code and data to the nearest
        // unfinished screen below. answered stops it from being handled twice, and if no caller
        // remains the result is dropped while the screen still counts as answered.
        for (int i = 1; i < screens.size(); i++) {
            Activity done = screens.get(i).get();
            if (done.isFinishing() && !answered.contains(done) && forResult.remove(new Intent.FilterComparison(done.getIntent()))) {
                answered.add(done);
                for (int j = i - 1; j >= 0; j--) {
                    Activity caller = screens.get(j).get();
                    if (!caller.isFinishing()) {
                        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                                shadowOf(done).getResultIntent());
                        break;
                    }
                }
            }
        }
    }

    public void until(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any pumping, so a condition already true returns at
        // once; otherwise 100 ms of pumping follows each failed check until the deadline, when the
        // AssertionError names the top screen and the waiting threads.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; top screen " + top() + waiting());
            }
            pump(100);
        }
    }

    /** For a time-out's message: the dialog on show, and the app's threads that wait, each at its app frame. */
    private static String waiting() {
        StringBuilder out = new StringBuilder();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is reported only while it shows, with its text on one line.
        if (dialog != null && dialog.isShowing()) {
            out.append("; dialog: ").append(text(dialog.getWindow().getDecorView()).replace('\n', ' '));
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // For each waiting thread, only its first frame in a class under com. is reported.
                if (frame.getClassName().startsWith("com.") && thread.getKey().getState() == Thread.State.WAITING) {
                    out.append("; ").append(thread.getKey().getName()).append(" waits at ").append(frame);
                    break;
                }
            }
        }
        return out.toString();
    }

    /** The text of the visible views, a line each. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view is skipped along with its whole subtree. Text is gathered depth first in
        // child order, and buttons are included because they are TextViews.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public void stop() {
        for (ActivityController<?> controller : screens) {
            // Screens already destroyed are left alone; the vault syncs and nab stop after every
            // screen is finished.
            if (!controller.get().isDestroyed()) {
                controller.get().finish();
            }
        }
        vaultSyncs.finish();
        nab.stop();
    }
}

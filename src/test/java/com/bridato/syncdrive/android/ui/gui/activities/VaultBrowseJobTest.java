package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncs;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.cloud.AtpStandIn;
import standin.cloud.ConfigStandIn;
import standin.cloud.VaultStandIn;
import standin.cloud.WsgStandIn;

/**
 * Jobs 2 and 3: signed in through the sign-in screen, the vault's first sync fills the vault cache; the
 * photos tile's screen lists the vault's pictures (its timeline: one month holding both; all photos: both,
 * with thumbnails from the media URL); a picture opens full screen with the vault's bytes, and a swipe shows the next.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultBrowseJobTest {

    /** A picture of one pixel. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private final NabCloud nab = new NabCloud();
    private final VaultStandIn vault = new VaultStandIn();
    private VaultSyncs syncs;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf(wm).setConnectionInfo(info);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(NabCloud.USER);
        // the phone's storage: mounted, with room
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        for (java.io.File root : new java.io.File[] {new java.io.File("/"), android.os.Environment.getExternalStorageDirectory(),
                app.getExternalCacheDir(), app.getExternalFilesDir(null), app.getFilesDir()}) {
            org.robolectric.shadows.ShadowStatFs.registerStats(root, 100000, 50000, 50000);
        }
        nab.start();
        WsgStandIn.User user = nab.wsg.user(NabCloud.USER);
        user.account = true;
        user.email = "ann@example.com";
        user.featureCode = "CLOUD_5GB";
        new ConfigStandIn().register(nab.cloud);
        new AtpStandIn().register(nab.cloud);
        vault.register(nab.cloud);
        vault.addUser(user);
        vault.addFile(user.lcid, "/Pictures", "beach.jpg", "image/jpeg", PNG);
        vault.addFile(user.lcid, "/Pictures", "hills.jpg", "image/jpeg", PNG.clone());
        vault.addFile(user.lcid, "/Documents", "notes.pdf", "application/pdf", new byte[] {'%', 'P', 'D', 'F'});
        syncs = new VaultSyncs();
        syncs.start();
    }

    @After
    public void tearDown() {
        syncs.finish();
        nab.stop();
    }

    /** Signs in through the sign-in screen and waits for the vault's first sync. */
    private void signIn() {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = Robolectric.buildActivity(NabSplashLogoActivity.class).setup().get();
        waitFor(() -> click(splash.getWindow().getDecorView(), "Get started"));
        waitFor(() -> click(splash.getWindow().getDecorView(), "Back up to the cloud"));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && WifiLogin.class.getName().equals(next[0].getComponent().getClassName()));
        WifiLogin login = Robolectric.buildActivity(WifiLogin.class, next[0]).setup().get();
        ((TextView) login.findViewById(R.id.login_password)).setText(NabCloud.PASSWORD);
        login.findViewById(R.id.btn_sign_in).performClick();
        waitFor(() -> vault.getRequests().stream().anyMatch(r -> r.contains("folder?count=0&path=/Pictures")));
    }

    @Test
    public void photosTileListsTheVaultsPicturesAndOneOpensFullScreen() {
        signIn();

        Activity photos = Robolectric.buildActivity(GridListViewPager.class,
                new Intent().putExtra("MODE", 1).putExtra("adapter_type", "PICTURE")).setup().get();
        relayout(photos.getWindow().getDecorView());
        waitFor(() -> {
            relayout(photos.getWindow().getDecorView());
            AbsListView grid = shownGrid(photos.getWindow().getDecorView());
            // the timeline tab: the two pictures' month, from the vault cache the first sync filled
            return grid != null && grid.getCount() == 1;
        });
        GridListViewPager pager = (GridListViewPager) photos;
        // the user turns to the first tab, all photos
        pager.viewPager.setCurrentItem(0);
        waitFor(() -> {
            relayout(photos.getWindow().getDecorView());
            AbsListView grid = pager.adapter.getCurrentFragment() == null ? null
                    : shownGrid(pager.adapter.getCurrentFragment().getView());
            return grid != null && grid.getCount() == 2;
        });
        // thumbnails come from the media URL
        String firstToken = vault.getFiles("lcid-" + NabCloud.USER).get(0).contentToken;
        waitFor(() -> vault.getRequests().stream().anyMatch(r -> r.startsWith("GET /dv/thumbnail/" + firstToken)));
        AbsListView grid = shownGrid(pager.adapter.getCurrentFragment().getView());
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PictureViewActivity picture = Robolectric.buildActivity(PictureViewActivity.class, open).setup().get();
        waitFor(() -> vault.getRequests().contains("GET /dv/thumbnail/" + open.getStringExtra("content_token") + "?th=470&tw=320&")
                && shownBitmap(picture));
        // a swipe to the left shows the next picture
        String first = open.getStringExtra("content_token");
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 300, 200, 0));
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 200, 200, 0));
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 50, 200, 0));
        waitFor(() -> picture.serverId != null && !picture.serverId.equals(first) && shownBitmap(picture)
                && vault.getRequests().contains("GET /dv/thumbnail/" + picture.serverId + "?th=470&tw=320&"));
    }

    /** Job 16: another app's ACTION_GET_CONTENT for a picture opens the cloud picker, not the start again. */
    @Test
    public void getContentFromAnotherAppOpensTheCloudPicker() {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        Activity getContent = Robolectric.buildActivity(GetContentActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
        // the picker the app opens for its result (the sign-in's own screens pass by)
        Intent[] picker = new Intent[1];
        waitFor(() -> (picker[0] = shadowOf(app).getNextStartedActivity()) != null
                && GridListViewPager.class.getName().equals(picker[0].getComponent().getClassName()));
        assertTrue(!getContent.isFinishing());
    }

    private static boolean shownBitmap(PictureViewActivity picture) {
        android.graphics.drawable.Drawable shown = picture.imageViews[picture.flipperIndex].getDrawable();
        return shown instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) shown).getBitmap() != null;
    }

    private static AbsListView shownGrid(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = shownGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A layout pass, as the display's next frame gives it. */
    private static void relayout(View view) {
        view.requestLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                relayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

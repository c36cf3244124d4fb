package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Field;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 12: the upgrade screen, as the storage meter's upgrade button opens it, shows the plans page
 * of the client config's upgrade address with the account's values filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {

    @Test
    public void upgradeShowsThePlansPage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class,
                new Intent().putExtra("use_dialog_theme", false)).setup().get();
        WebView page = upgrade.findViewById(R.id.webview1);
        NabCloud.await(() -> shadowOf(page).getLastLoadedUrl() != null, 10000);
        assertEquals(config().getUpgradeUrl(), shadowOf(page).getLastLoadedUrl());
        assertEquals("Upgrade", upgrade.getActionBar().getTitle().toString());

        Button close = upgrade.findViewById(R.id.first_button);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        assertTrue(upgrade.isFinishing());
    }

    private static ApiConfigManager config() throws Exception {
        Field field = SyncDrive.class.getDeclaredField("mApiConfigManager");
        field.setAccessible(true);
        return (ApiConfigManager) field.get(RuntimeEnvironment.getApplication());
    }
}

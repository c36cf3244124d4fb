package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ModeSelectionActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 11 and 15: the tools list's rows open their screens; the settings screen lists its settings;
 * the about pages and the help screen show their pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobTest {

    @Test
    public void toolsRowsOpenTheirScreens() {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, new Intent()).setup().get();
        assertRow(tools, R.id.tools_main_list, 0, "Restore", RestoreActivity.class);
        assertRow(tools, R.id.tools_main_list, 1, "Content transfer", ModeSelectionActivity.class);

        NabSettingsActivity settings = Robolectric.buildActivity(NabSettingsActivity.class, new Intent()).setup().get();
        assertEquals("Settings", settings.getActionBar().getTitle().toString());
        assertEquals("Need more space? Upgrade your storage",
                ((TextView) settings.findViewById(R.id.upgrade_btn)).getText().toString());
    }

    @Test
    public void aboutAndHelpShowTheirPages() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
        ListView rows = about.findViewById(android.R.id.list);
        int help = rows.getAdapter().getCount() - 1;
        assertEquals("Help", ((TextView) rows.getAdapter().getView(help, null, rows)
                .findViewById(R.id.title)).getText().toString());
        rows.performItemClick(rows.getAdapter().getView(help, null, rows), help, help);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String helpUrl = config().getHelpUrl();
        assertEquals(helpUrl, loadedUrl(about, android.R.id.content));

        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, new Intent()).setup().get();
        assertEquals(helpUrl, loadedUrl(helpScreen, 2131558525));
    }

    private static void assertRow(Activity activity, int list, int row, String label, Class<?> opens) {
        ListView view = activity.findViewById(list);
        TextView rowView = (TextView) view.getAdapter().getView(row, null, view).findViewById(2131559259);
        assertEquals(label, rowView.getText().toString());
        view.performItemClick(rowView, row, row);
        assertEquals(opens.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String loadedUrl(android.support.v4.app.FragmentActivity activity, int container) {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(container);
        assertEquals(WebViewFragment.class, page.getClass());
        return shadowOf(findWebView(page.getView())).getLastLoadedUrl();
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof android.view.ViewGroup || group.getChildAt(i) instanceof WebView) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ApiConfigManager config() throws Exception {
        Field field = SyncDrive.class.getDeclaredField("mApiConfigManager");
        field.setAccessible(true);
        return (ApiConfigManager) field.get(RuntimeEnvironment.getApplication());
    }
}

package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.ui.application.SyncDrive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start as the host runs it: the manifest's application (SyncDrive: its Dagger graph built
 * and injected in onCreate), then the manifest's launcher activity brought to resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsAndLauncherActivityResumes() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SyncDrive);

        Activity activity = Robolectric.buildActivity(launcherActivity(), launcherIntent()).setup().get();

        assertTrue("the launcher activity is resumed", activity.isResumed());
        assertFalse(activity.isFinishing());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue("the launcher shows its layout", content.getChildCount() > 0 && content.getChildAt(0).isShown());
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcherIntent(), 0);
        assertNotNull("the manifest names a launcher activity", info);
        return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
    }
}

package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 14: merge accounts. The login step fetches the other account and the signed-in one, the
 * detail step shows both; picking one and confirming links them at the gateway and goes home.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeAccountsJobTest {

    private static final String OTHER = "5550009999";
    private final NabCloud nab = new NabCloud();

    @Before
    public void setUp() throws Exception {
        nab.start();
        nab.wsg.user(NabCloud.USER).account = true;
        nab.wsg.addUser(OTHER, "other").account = true;
        nab.signIn();
        // what the sign-in screen and the provisioning keep of the signed-in account
        RuntimeEnvironment.getApplication().getSharedPreferences("ch_prefs", 0).edit()
                .putString("loginUsername", NabCloud.USER).putString("loginPassword", NabCloud.PASSWORD)
                .putString("phoneNumber", NabCloud.USER).commit();
    }

    @After
    public void tearDown() {
        nab.stop();
    }

    @Test
    public void loginShowsBothAccountsAndConfirmingLinksThem() throws Exception {
        MergeAccountsLoginActivity login = Robolectric.buildActivity(MergeAccountsLoginActivity.class,
                new Intent()).setup().get();
        ((TextView) login.findViewById(R.id.mdn)).setText(OTHER);
        ((TextView) login.findViewById(R.id.password)).setText("other");
        shadowOf(login).clickMenuItem(R.id.menu_save);

        NabCloud.await(() -> shadowOf(login).peekNextStartedActivity() != null, 30000);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MergeAccountsDetailActivity.class.getName(), next.getComponent().getClassName());
        MergeAccountsDetailActivity detail = Robolectric.buildActivity(MergeAccountsDetailActivity.class, next)
                .setup().get();
        assertEquals("Account " + OTHER, ((TextView) detail.findViewById(R.id.account_id1)).getText().toString());
        assertEquals("Account " + NabCloud.USER,
                ((TextView) detail.findViewById(R.id.account_id2)).getText().toString());

        detail.findViewById(R.id.layoutAccount1).performClick();
        shadowOf(detail).clickMenuItem(R.id.menu_save);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((TextView) confirm.findViewById(R.id.first_button)).performClick();

        NabCloud.await(() -> shadowOf(detail).peekNextStartedActivity() != null, 30000);
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, nab.wsg.links().size());
        assertArrayEquals(new String[] { OTHER, NabCloud.USER, "VZW" }, nab.wsg.links().get(0));
    }
}

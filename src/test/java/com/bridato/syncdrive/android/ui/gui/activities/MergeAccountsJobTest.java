/*
 * Walks the account merge from the tools list. A second gateway user is added and marked as an
 * account before launch; the signed-in user then opens Merge accounts, types in the other
 * account's number and password, and saves. On the detail screen the test checks both accounts,
 * picks the first, saves and confirms the dialog. The gateway must then hold exactly one link: the
 * other account, then the signed-in one, then VZW. There is no @Before, so app is built inside the
 * test, and tearDown needs the test to get at least that far.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 14 from home: the tools list's "Merge accounts" opens the login step, which fetches the other
 * account and the signed-in one; the detail step shows both, and picking one and confirming links
 * them at the gateway and goes home.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeAccountsJobTest {

    /**
     * The other account's number, used both to create the gateway user and to fill in the login
     * form.
     */
    private static final String OTHER = "5550009999";
    private SignedInApp app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void mergeFromTheToolsListLinksBothAccounts() throws Exception {
        app = SignedInApp.start();
        // Added before launch so the gateway already knows the other account when the login step
        // fetches it; its password is "other".
        app.nab.wsg.addUser(OTHER, "other").account = true;
        app.launch();
        app.signIn(NabCloud.PASSWORD);
        app.passSignUpSteps();

        ToolsJobTest.menu(app, R.string.sliding_menu_tools);
        ListView advanced = app.top().findViewById(R.id.tools_advanced_settings_list);
        // Checking the label first makes the click on position 1 fail clearly if the list order
        // changes.
        assertEquals("Merge accounts", ToolsJobTest.label(advanced, 1));
        // A null view is passed; the item click gets position 1 and id 1.
        advanced.performItemClick(null, 1, 1);
        app.until(() -> app.top() instanceof MergeAccountsLoginActivity, 20000);
        MergeAccountsLoginActivity login = (MergeAccountsLoginActivity) app.top();
        ((TextView) login.findViewById(R.id.mdn)).setText(OTHER);
        ((TextView) login.findViewById(R.id.password)).setText("other");
        shadowOf(login).clickMenuItem(R.id.menu_save);

        app.until(() -> app.top() instanceof MergeAccountsDetailActivity, 30000);
        MergeAccountsDetailActivity detail = (MergeAccountsDetailActivity) app.top();
        assertEquals("Account " + OTHER, ((TextView) detail.findViewById(R.id.account_id1)).getText().toString());
        assertEquals("Account " + NabCloud.USER,
                ((TextView) detail.findViewById(R.id.account_id2)).getText().toString());
        // layoutAccount1 holds account_id1, which the check above showed is the other account.
        detail.findViewById(R.id.layoutAccount1).performClick();
        shadowOf(detail).clickMenuItem(R.id.menu_save);
        // The latest dialog's first_button is used as the confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.first_button).performClick();

        app.until(() -> app.top() instanceof MainMenuActivity, 30000);
        assertEquals(1, app.nab.wsg.links().size());
        // The link lists the picked other account, then the signed-in user, then VZW.
        assertArrayEquals(new String[] { OTHER, NabCloud.USER, "VZW" }, app.nab.wsg.links().get(0));
    }
}

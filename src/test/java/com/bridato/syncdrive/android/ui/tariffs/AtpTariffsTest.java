/*
 * Drives the whole app, started through SignedInApp, against two offers registered on its cloud,
 * with the atp side reporting no plan for the user. The test follows sign-in into the tariffs
 * screen, makes two orders, and follows the way back to sign-in. Granting the purchase and setting
 * the plan between the orders is what turns the second order paid. Waits poll the app's top
 * activity and the tariffs screen's task fields, which are null whenever no load or order is
 * running.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.atp.AtpAuthActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.cloud.TariffsStandIn;

/**
 * The ATP flavour (mvn test -Patp): an account without a plan signs in, the sign-in service answers
 * 206 and the tariffs screen lists the billing service's plans; an order of one stays unpaid (the app's
 * warning, no after-payment step). Once the test grants a purchase, the next order is paid, the app says so and the
 * user goes back to the sign-in screen, which signs in with the password it was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class AtpTariffsTest {

    private SignedInApp app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void accountWithoutPlanChoosesOneAndItsOrderStaysUnpaid() throws Exception {
        app = SignedInApp.start();
        // the vault of the account the sign-in service knows (its lcid and access token)
        app.vault.addUser("lcid-1", "token-1");
        app.singleTop = true;
        TariffsStandIn tariffs = new TariffsStandIn();
        tariffs.register(app.nab.cloud);
        tariffs.addOffer(new TariffsStandIn.Offer("s25", "Cloud 25", "25 GB", "2.99", "month", "Photos and videos"));
        tariffs.addOffer(new TariffsStandIn.Offer("s100", "Cloud 100", "100 GB", "7.99", "month", ""));
        // With no plan for the user, sign-in leads to the tariffs screen.
        app.atp.setPlan(NabCloud.USER, false);
        app.launch();
        app.until(() -> app.top() instanceof AtpAuthActivity, 30000);

        ((TextView) app.top().findViewById(R.id.acctmgmtAuth_username)).setText(NabCloud.USER);
        ((TextView) app.top().findViewById(R.id.acctmgmtAuth_password)).setText(NabCloud.PASSWORD);
        app.click(R.id.first_button);
        // The screen alone is not enough: its offers have loaded only once tariffsTask is null.
        app.until(() -> app.top() instanceof TariffsActivity && ((TariffsActivity) app.top()).tariffsTask == null, 60000);

        TariffsActivity plans = (TariffsActivity) app.top();
        LinearLayout rows = plans.findViewById(R.id.cai_tablerow);
        // Offers are read from child 1 onwards, in the order they were added.
        assertEquals("Cloud 25", ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Cloud 100", ((TextView) rows.getChildAt(2).findViewById(R.id.title)).getText().toString());

        app.click(R.id.button_buy);
        app.until(() -> plans.orderTask == null && app.top() instanceof WarningActivity, 30000);
        // Buy orders the first offer, s25, under the signed-in account.
        assertEquals(1, tariffs.getOrders().size());
        assertEquals(NabCloud.USER, tariffs.getOrders().get(0).account);
        assertEquals("s25", tariffs.getOrders().get(0).productId);
        assertFalse(tariffs.getOrders().get(0).paid);
        // This fails only if a dialog exists and is showing.
        assertFalse("no after-payment step", ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // only the test grants the purchase: the next order is paid and the account has its plan
        app.top().finish();
        tariffs.grantPurchase(NabCloud.USER);
        app.atp.setPlan(NabCloud.USER, true);
        app.click(R.id.button_buy);
        app.until(() -> plans.orderTask == null && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000);
        assertTrue(tariffs.getOrders().get(1).paid);
        assertEquals("Your payment was received.\nTap OK to sign in with your new plan.\nOK\n",
                SignedInApp.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.first_button).performClick();
        // back on the sign-in screen, which signs in with the password it was handed
        app.until(() -> app.top() instanceof AtpAuthActivity, 30000);
        AtpAuthActivity signIn = (AtpAuthActivity) app.top();
        app.until(signIn::isFinishing, 60000);
        // The last request the atp side received must carry the password the sign-in screen was
        // handed.
        assertEquals(NabCloud.PASSWORD, app.atp.requests().get(app.atp.requests().size() - 1).get("password"));
        assertTrue(plans.isFinishing());
    }
}

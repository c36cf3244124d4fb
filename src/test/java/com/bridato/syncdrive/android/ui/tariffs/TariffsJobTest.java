/*
 * Tests TariffsActivity on its own against a cloud started on its fixed port, which serves two
 * offers. The screen is built directly with the Location and userPassword extras rather than
 * reached through sign-in. Each test waits on the screen's task fields while idling the main
 * looper. It then reads the orders back from the tariffs object and the next started activity from
 * the activity's shadow.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.atp.AtpAuthActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.cloud.CloudStandIn;
import standin.cloud.TariffsStandIn;

/**
 * Job 12: the tariffs screen, as sign-in's tariffs redirect opens it, lists the billing service's plans;
 * ordering one is answered unpaid, so no purchase is granted and the after-payment step never comes.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffsJobTest {

    private CloudStandIn cloud;
    /**
     * JUnit creates a new test instance for every test, so each test starts with an empty order
     * list.
     */
    private final TariffsStandIn tariffs = new TariffsStandIn();

    @Before
    public void setUp() throws Exception {
        // tearDown stops the cloud, which frees the fixed port for the next test.
        cloud = CloudStandIn.start(CloudStandIn.PORT);
        tariffs.register(cloud);
        tariffs.addOffer(new TariffsStandIn.Offer("s25", "Cloud 25", "25 GB", "2.99", "month", "Photos and videos"));
        tariffs.addOffer(new TariffsStandIn.Offer("s100", "Cloud 100", "100 GB", "7.99", "month", ""));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void plansAreListedAndAnOrderStaysUnpaid() {
        TariffsActivity activity = openTariffs("alice");

        LinearLayout rows = activity.findViewById(R.id.cai_tablerow);
        assertEquals("Cloud 25", ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // The description joins size, price per period and extra text, for example "25 GB,
        // 2.99/month, Photos and videos".
        assertEquals("25 GB, 2.99/month, Photos and videos",
                ((TextView) rows.getChildAt(1).findViewById(R.id.text_description)).getText().toString());
        assertEquals("Cloud 100", ((TextView) rows.getChildAt(2).findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.button_buy).performClick();
        // The order runs as a task; the field being null means its result has been handled on the
        // main thread.
        waitFor(() -> activity.orderTask == null);

        assertEquals(1, tariffs.getOrders().size());
        TariffsStandIn.Order order = tariffs.getOrders().get(0);
        assertEquals("alice", order.account);
        assertEquals("s25", order.productId);
        assertFalse(order.paid);
        // An unpaid order leads to WarningActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarningActivity.class.getName(), next.getComponent().getClassName());
        assertFalse("no after-payment step", ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void onlyAPurchaseTheTestGrantsLeadsOnToSignIn() {
        // Granting before the screen opens makes this user's first order come back paid.
        tariffs.grantPurchase("bob");
        TariffsActivity activity = openTariffs("bob");

        activity.findViewById(R.id.button_buy).performClick();
        waitFor(() -> activity.orderTask == null);

        assertTrue(tariffs.getOrders().get(0).paid);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.first_button).performClick();
        // Idling delivers the click's work, so the start of the sign-in screen is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AtpAuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private TariffsActivity openTariffs(String account) {
        // The account travels in the offers URL's query, and the assertions expect the order
        // recorded under that same account.
        Intent intent = new Intent().putExtra("Location", cloud.url("/tariffs/offers?account=" + account))
                .putExtra("userPassword", "secret");
        ActivityController<TariffsActivity> controller =
                Robolectric.buildActivity(TariffsActivity.class, intent).setup();
        TariffsActivity activity = controller.get();
        waitFor(() -> activity.tariffsTask == null);
        return activity;
    }

    /**
     * Polls every 10 milliseconds, idling the main looper so task callbacks run, and fails with
     * "timed out" after 10 seconds. An interrupt becomes an AssertionError, and a final idle runs
     * anything the last callback posted.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives the SDK only through its static Appenrich facade on a Robolectric application. setUp
 * clears the static managers and calls init with a key. Each test then emits events and reads the
 * string counters from the params manager and the rating manager's verdict. tearDown clears the
 * statics again so later test classes start clean.
 */
package com.welmerix.appenrich.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmerix.appenrich.android.sdk.param.Params;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppenrichRatingTest {

    @Before
    public void setUp() throws Exception {
        AppenrichTestSupport.reset();
        Appenrich.init(RuntimeEnvironment.getApplication(), "KEY");
    }

    @After
    public void tearDown() throws Exception {
        AppenrichTestSupport.reset();
    }

    @Test
    public void eventsCountIntoParamsUntilTheRatingRuleHolds() {
        Appenrich.registerAppEvents("RESTORE", "NEW_ALBUM");
        // The rule is set before any event. Counters for registered events read "0" before they
        // are emitted.
        Appenrich.setRatingLogic("total[ALL] >= 100");
        Params params = Appenrich.getParamsManager().get();
        assertEquals("0", params.get("count[RESTORE]"));
        assertEquals("0", params.get("total[ALL]"));

        Appenrich.emitAppEvent("VIEW_PICTURE"); // weight 10
        Appenrich.emitAppEvent("VIEW_PICTURE");
        // An explicit weight of 25 overrides the default. The total is 10 + 10 + 25 = 45, which is
        // below the rule's 100.
        Appenrich.emitAppEvent("NEW_ALBUM", 25);
        params = Appenrich.getParamsManager().get();
        assertEquals("20", params.get("sum[VIEW_PICTURE]"));
        assertEquals("2", params.get("count[VIEW_PICTURE]"));
        assertEquals("1", params.get("count[NEW_ALBUM]"));
        assertEquals("45", params.get("total[ALL]"));
        assertFalse(Appenrich.getRatingManager().doConditionsMeet());

        // 45 + 100 gives 145, which meets total[ALL] >= 100.
        Appenrich.emitAppEvent("RESTORE"); // weight 100
        assertEquals("145", Appenrich.getParamsManager().get().get("total[ALL]"));
        assertTrue(Appenrich.getRatingManager().doConditionsMeet());

        // a reminder in the future, then having rated, both hold the prompt back
        Appenrich._setRatingRemindAt(System.currentTimeMillis() + 60000);
        assertFalse(Appenrich.getRatingManager().doConditionsMeet());
        // Clearing the reminder first means the false verdict below comes from hasRated alone.
        Appenrich._setRatingRemindAt(0);
        Appenrich.setHasRated(true);
        assertFalse(Appenrich.getRatingManager().doConditionsMeet());
    }

    @Test
    public void eventsAreNotCountedWhileAppenrichIsDisabled() {
        // Events emitted while disabled are dropped, not held back. After re-enabling, one RESTORE
        // yields 100 rather than 200.
        Appenrich.setAppenrichEnabled(false);
        Appenrich.emitAppEvent("RESTORE");
        assertEquals("0", Appenrich.getParamsManager().get().get("total[ALL]"));

        Appenrich.setAppenrichEnabled(true);
        Appenrich.emitAppEvent("RESTORE"); // weight 100
        assertEquals("100", Appenrich.getParamsManager().get().get("total[ALL]"));
    }
}

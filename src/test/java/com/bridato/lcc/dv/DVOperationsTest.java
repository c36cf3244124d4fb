/*
 * Each test builds a DVOperationFactory from a configuration map that only sets disableCookies. It
 * then runs the operation objects DVOperationFactory$7, $8 and $9 directly and checks that the
 * failure reaches the callback's onFailure as a NullPointerException.
 */
package com.bridato.lcc.dv;

import static org.junit.Assert.assertTrue;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DV operations that fail before a request is sent report to the caller's callback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DVOperationsTest {

    @Test
    public void folderUpdateWithNoServerConfiguredFailsThroughTheCallersCallback() {
        final Map<String, String> settings = new HashMap<String, String>();
        settings.put("disableCookies", "true");
        // The map's get serves as the Configuration. Every key other than "disableCookies" reads
        // as null, which is how no server is configured.
        Configuration configuration = settings::get;
        DVOperationFactory factory = new DVOperationFactory(
                AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(), configuration),
                configuration, null, null);
        // A one-element array lets the callback store the failure, since a captured local must be
        // effectively final.
        final Throwable[] failure = new Throwable[1];
        DVOperationFactory$7 update = new DVOperationFactory$7(factory, new LCCCallback() {
            @Override
            public void onResponse(LCCResponse response) {
            }

            @Override
            public void onFailure(Throwable throwable) {
                failure[0] = throwable;
            }

            @Override
            public void onDone() {
            }
        });
        update.path = "photos";
        update.modelFolder = new com.bridato.lcc.dv.model.Folder();

        // run() is called on the test thread, so the assertion below relies on the failure being
        // reported before run returns.
        update.run();

        // On failure, the message shows the captured throwable, or "null" when onFailure never
        // ran.
        assertTrue(String.valueOf(failure[0]), failure[0] instanceof NullPointerException);
    }

    @Test
    public void folderListAndFetchWithNoServerConfiguredFailThroughTheCallersCallback() {
        final Map<String, String> settings = new HashMap<String, String>();
        settings.put("disableCookies", "true");
        Configuration configuration = settings::get;
        DVOperationFactory factory = new DVOperationFactory(
                AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(), configuration),
                configuration, null, null);
        final Throwable[] failure = new Throwable[1];
        LCCCallback callback = new LCCCallback() {
            @Override
            public void onResponse(LCCResponse response) {
            }

            @Override
            public void onFailure(Throwable throwable) {
                failure[0] = throwable;
            }

            @Override
            public void onDone() {
            }
        };
        DVOperationFactory$8 list = new DVOperationFactory$8(factory, callback);
        list.path = "photos";
        // The list is asked for a later page, with offset 20.
        list.offset = 20;

        list.run();

        assertTrue(String.valueOf(failure[0]), failure[0] instanceof NullPointerException);

        // Reset so the fetch check cannot pass on the failure left by the list.
        failure[0] = null;
        DVOperationFactory$9 fetch = new DVOperationFactory$9(factory, callback);
        fetch.name = "photos";

        fetch.run();

        assertTrue(String.valueOf(failure[0]), failure[0] instanceof NullPointerException);
    }
}

/*
 * reset uses reflection to null five named static fields of Appenrich and the instance fields of
 * SyncTaskQueue and GlobalInfo. A renamed field makes getDeclaredField throw NoSuchFieldException,
 * which fails every test that calls reset.
 */
package com.welmerix.appenrich.android.sdk;

import com.welmerix.appenrich.android.sdk.sync.SyncTaskQueue;

import java.lang.reflect.Field;

/**
 * The SDK keeps its managers in static fields, which outlive a Robolectric test; this clears them
 * so each test starts from a fresh Appenrich.init.
 */
public final class AppenrichTestSupport {

    private AppenrichTestSupport() {
    }

    public static void reset() throws Exception {
        for (String name : new String[] {"activityLifecycleManager", "appEventManager", "configManager",
                "paramsManager", "ratingManager"}) {
            clear(Appenrich.class, name);
        }
        clear(SyncTaskQueue.class, "instance");
        clear(GlobalInfo.class, "instance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because setAccessible opens the field even if it is private. A null receiver
        // works only because the fields are static.
        field.setAccessible(true);
        field.set(null, null);
    }
}

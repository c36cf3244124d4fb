/*
 * Keeps running per-event totals in the shared Params store and queues each emitted event for
 * sync. Counters live under keys built by sum, count and total: sum[name] and count[name] for each
 * event, plus a single total[ALL] across all events.
 */
package com.welmerix.appenrich.android.sdk.appevent;

import android.content.Context;

import com.welmerix.appenrich.android.sdk.param.Params;
import com.welmerix.appenrich.android.sdk.param.ParamsManager;
import com.welmerix.appenrich.android.sdk.sync.SyncTaskQueue;

public class AppEventManager {

    private final ParamsManager paramsManager;

    public AppEventManager(Context context, ParamsManager paramsManager) {
        this.paramsManager = paramsManager;

        Params params = paramsManager.get();
        // Seeds total[ALL] with 0 only when Params exists and lacks the key, so an existing
        // running total is kept.
        if(params != null && params.containsKey(total()) == false) {
            paramsManager.set(total(), 0);
        }
    }

    public void registerEvents(String... eventNames) {
        for(String eventName : eventNames) {
            // Rewrites the sum and count keys for each name with whatever value Params currently
            // holds for them.
            paramsManager.set(sum(eventName), paramsManager.get().get(sum(eventName)));
            paramsManager.set(count(eventName), paramsManager.get().get(count(eventName)));
        }
    }

    public void emitAppEvent(AppEvent appEvent) {

        // Example: an event share with weight 5 adds 5 to sum[share], 1 to count[share] and 5 to
        // total[ALL], then queues the event.
        paramsManager.incr(sum(appEvent.getName()), appEvent.getWeight());
        paramsManager.incr(count(appEvent.getName()), 1);
        paramsManager.incr(total(), appEvent.getWeight());

        SyncTaskQueue.getInstance().add(new AppEventSyncTask(appEvent));
    }

    private String sum(String eventName) {
        return "sum" + "[" + eventName + "]";
    }

    private String count(String eventName) {
        return "count" + "[" + eventName + "]";
    }

    private String total() {
        return "total" + "[" + "ALL" + "]";
    }

}

/*
 * Contract for a store of per-name event counts: register or reset names, add events, clear, and
 * read counts singly or all at once.
 */
package com.welmerix.appenrich.android.sdk.appevent;

import java.util.Map;

public interface AppEventStore {

    void registerEvents(String... eventNames) ;
    void initEvents(String... eventNames) ;
    void add(AppEvent... appEvents) ;
    void clear() ;

    int getCountForEvent(String eventName);
    Map<String, Integer> getAppEventsWithCount();

}

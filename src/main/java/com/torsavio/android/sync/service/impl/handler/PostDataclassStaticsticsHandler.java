/*
 * Copies per-dataclass item counts from an sp/action/updateItemsCountDataclassStatistics event
 * into dataclass statistics through ContentProviderUtils. Each dataclass is named by a
 * pendingItems_ key, and its total comes from the matching totalItems_ key. The account name is
 * the accountName property, or an empty string when that property is absent.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Enumeration;

public class PostDataclassStaticsticsHandler extends AbstractHandler{

    public PostDataclassStaticsticsHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference sref) {
        if ("sp/action/updateItemsCountDataclassStatistics".equals(event.getName())) {
               Context context = (Context) fContext.getService(Context.class.getName());

            ContentResolver contentResolver = context.getContentResolver();
            // This flag turns true as soon as any pendingItems_ key is handled, so the notify
            // below fires only when the event carries no counts at all.
            boolean hasEventWithEmptyDataclassName = false;
            for (Enumeration<?> e = event.getProperties().keys(); e.hasMoreElements(); ) {
                String key = e.nextElement().toString();
                if (key.startsWith("pendingItems_")) {
                    // For the key pendingItems_contacts, the class name is contacts, and the total
                    // is read from totalItems_contacts.
                    String className = key.substring("pendingItems_".length());

                    // Both counts are unboxed from Integer, so each pendingItems_ key needs a
                    // matching totalItems_ property, or unboxing throws.
                    int pendingItems = (Integer) event.getProperty("pendingItems_" + className);
                    int totalItems = (Integer) event.getProperty("totalItems_" + className);
                    // Every status and time argument is -1; only the total and pending counts
                    // carry values from this event.
                    ContentProviderUtils.synchronizeDataclass(
                            contentResolver,
                            className,
                            event.getProperty("accountName") == null ? "" : (String) event.getProperty("accountName"),
                            -1,
                            -1,
                            -1,
                            -1,
                            totalItems,
                            pendingItems);
                    hasEventWithEmptyDataclassName = true;
                }
            }
            // An explicit statistics change notification is sent only when no count was written in
            // the loop.
            if (!hasEventWithEmptyDataclassName) {
                contentResolver.notifyChange(Dataclasses$DataclassStatistics.CONTENT_URI, null);
            }
          
        }

    }

}

/*
 * Tracks network retry state around an operation through two event topics. The pre-retry topic
 * clears NeedRetry, then either reloads the retry budget from system info (for a retry) or zeroes
 * it. The post-retry topic reloads the budget and, after a network loss on a non-retry parent,
 * marks that parent for retry. Flag and counter live in the shared fPreferences, so pre-retry must
 * run before post-retry.
 */
package com.torsavio.android.handler;

import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;

public class RetryHandler extends AbstractHandler implements Params
{
    public static final String preRetryTopic = RetryHandler.class.getName() + "/pre_retry";
    public static final String postRetryTopic = RetryHandler.class.getName() + "/post_retry";
    private static final String logTag = RetryHandler.class.getSimpleName();

    public RetryHandler()
    {
        super(null);
    }


    @Override public void handleEventInternal(final Event event, final ServiceReference reference)
    {
        if(preRetryTopic.equals(reference.getName()))
        {
            fPreferences.putBoolean("NeedRetry",false);
            if(RetryHandler.isRetryEnabled(event))
            {
                log.info(logTag, "RetryHandler|RETRY|SYNC: retry operation");
                loadRetryCount();
            }
            else
            {
                // not a retry operation, let's reset the counter
                fPreferences.putInt("network_retries_count_int", 0);
            }

        }
        else if(postRetryTopic.equals(reference.getName()))
        {
            loadRetryCount();

            // Only a parent with priority 3 on an event that is not itself a retry is considered,
            // so a failed retry never schedules another one here.
            if(event.getParent()!=null && 3 == event.getParent().getPriority() && !RetryHandler.isRetryEnabled(event))
            {
                boolean networkLost = false;

                final Object eventData = event.getParent().getProperty("exception");

                // A network loss is an F1Exception whose detail is 1 or whose cause is a
                // ConnectionTimeoutException; any other exception, or none, leaves networkLost
                // false.
                if(eventData instanceof F1Exception && (((F1Exception)eventData).getExceptionDetail() == 1
                        || ((F1Exception)eventData).getCause() instanceof ConnectionTimeoutException))
                {
                    networkLost = true;
                }

                if(networkLost)
                {
                    // A FORCEFULL_SYNC property of true suppresses the retry; a missing key or
                    // false lets it proceed.
                    if(event.getProperties().containsKey("FORCEFULL_SYNC") && (Boolean)event.getProperties().get("FORCEFULL_SYNC"))
                        log.info(logTag, "Manual Sync -- Not going to retry");
                    else {
                        log.info(logTag, "RetryHandler|RETRY|SYNC: network lost detected, operation retry pending");
                        event.getParent().getProperties().put("failure.retry", Boolean.TRUE);
                        fPreferences.putBoolean("NeedRetry",true);
                    }

                }
            }

        }

    }

    private void loadRetryCount()
    {
        // Integer.valueOf throws NumberFormatException when the property is missing or not
        // numeric; the value is stored with type code 3.
        fPreferences.put("network_retries_count_int", Integer.valueOf(fContext.getProperty("network_retries_count")), 3);
    }

    private static boolean isRetryEnabled(final Event event)
    {
        // Only a Boolean TRUE counts; a missing property or the string "true" does not.
        return Boolean.TRUE.equals(event.getProperty("retryEnabled"));
    }

}

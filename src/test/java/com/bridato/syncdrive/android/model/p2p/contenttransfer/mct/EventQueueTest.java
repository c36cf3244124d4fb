/*
 * A fresh EventQueue holds nothing and drains to an encoded empty JSON array.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The analytics event queue of the content transfer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventQueueTest {

    @Test
    public void aNewQueueIsEmptyAndDrainsToAnEmptyArray() {
        EventQueue queue = new EventQueue();

        assertEquals(0, queue.size());
        // "%5B%5D" is the percent-encoded form of "[]".
        assertEquals("%5B%5D", queue.drainToEncodedJson());
    }
}

/*
 * Checks two text formats the P2P code relies on: range header strings that survive a toString and
 * parse round trip, and date strings whose text order follows time order and which parse back to
 * the same instant, with invalid input parsing to null.
 */
package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minonia.p2p.helpers.Utils;
import com.minonia.p2p.utilities.RangeParser;
import com.minonia.p2p.utilities.RangeParser$Range;

import java.util.Date;

import org.junit.Test;

public class P2pWireFormatTest {

    @Test
    public void rangeHeaderRoundTrips() {
        RangeParser$Range range = RangeParser.parse(new RangeParser$Range(100, 199).toString());
        assertEquals(100, range.getStart());
        assertEquals(199, range.getEnd());
        // An end of -1 marks an open range and must come back as -1 after the round trip.
        assertEquals(-1, RangeParser.parse(new RangeParser$Range(500, -1).toString()).getEnd());
        assertNull(RangeParser.parse("bytes=9-3"));
        assertNull(RangeParser.parse("1-100 please"));
    }

    @Test
    public void dateTextSortsInTimeOrderAndReadsBack() {
        // DbHandler compares these strings in SQL
        Date early = new Date(999999999000L);
        Date late = new Date(1000000001000L);
        assertTrue(Utils.formatDate(early).compareTo(Utils.formatDate(late)) < 0);
        assertEquals(late, Utils.parseDate(Utils.formatDate(late)));
        assertNull(Utils.parseDate("not a date"));
    }
}

/*
 * Lazily created singleton that measures elapsed time per label. start stores the current time
 * under the label, overwriting any earlier start, and stopAndLog logs the time elapsed since then
 * at error level. Entries are never removed, so repeated stopAndLog calls keep measuring from the
 * same start, and a label never started logs nothing.
 */
package com.torsavio.android.sync.glue.utils;

import com.torsavio.android.dsp.log.LogImpl;

import java.util.Date;
import java.util.HashMap;

public final class TimeChecker{

	private static final String LOG_TAG = TimeChecker.class.getSimpleName();
	private static TimeChecker singled = null;
	private TimeChecker(){}
	public static TimeChecker getInstance(){
		if (singled == null) {
			singled = new TimeChecker();
		}
		return singled;
	}
	HashMap<String, Date> times = new HashMap<String, Date>();
	public final void start(String string) {
		Date now = new Date();
		times.put(string, now);
	}
	
	public final void stopAndLog(String string) {
		if (times.get(string)!=null) {
			Date now = new Date();
			// The label is directly followed by the milliseconds with no separator, so "sync"
			// after 250 ms logs "sync250".
			LogImpl.getInstance().error(LOG_TAG, string + String.valueOf(now.getTime()-times.get(string).getTime()));
		}
	}
}

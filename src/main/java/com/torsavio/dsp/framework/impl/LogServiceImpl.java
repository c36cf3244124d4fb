package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.log.LogEntry;
import com.torsavio.dsp.service.log.LogListener;
import com.torsavio.dsp.service.log.LogService;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Log service impl
 *
 */
public class LogServiceImpl implements BundleActivator, LogListener, LogService {
	private BundleContext context;
	private int level;
	private Calendar calendar;

	/**
	 * Reads the minimum level from the "logger.level" property of the
	 * registered LogService, or uses -1 if it is not set.
	 * @see com.torsavio.dsp.framework.BundleActivator#start(com.torsavio.dsp.framework.BundleContext)
	 */
	@Override
	public void start( BundleContext context ) {
		this.context = context;
		// Throws NullPointerException if no LogService is registered. A non-numeric level throws
		// NumberFormatException.
		String levelStr = (String) this.context.getServiceReference( LogService.class.getName() ).getProperty("logger.level");
		if (levelStr != null) {
			level = Integer.parseInt(levelStr);
		} else {
			level = -1;
		}
	}

	/**
	 * @see com.torsavio.dsp.framework.BundleActivator#stop(com.torsavio.dsp.framework.BundleContext)
	 */
	@Override
	public void stop( BundleContext context ) {
	}

	/**
	 * Please see {@link LogService#log} 
	 * @see LogService#log(int, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public final void log( int level, String message, Throwable throwable ) {
		// The default level -1 filters out debug entries (Integer.MIN_VALUE) but lets INFO (800)
		// and above through.
		if (this.level <= level) {
			ServiceReference[] refs = context.getServiceReferences(LogListener.class.getName());
			for (ServiceReference ref : refs) {
				((LogListener) ref.getService()).onLogEntry(new LogEntryImpl(level, message, throwable));
			}
		}
	}

	/**
	 * Logs the message at the given level.
	 * @see  LogService#log(int, java.lang.String)
	 */
	@Override
	public final void log(final int level, final String message ) {
		// The message is logged at the given level, without a throwable.
		log( level, message, null );
	}

	/**
	 * Prints the entry to standard output with a timestamp and its level.
	 * @see com.torsavio.dsp.service.log.LogListener#onLogEntry(com.torsavio.dsp.service.log.LogEntry)
	 */
	@Override
	public final void onLogEntry( final LogEntry entry ) {
		final StringBuffer sb = new StringBuffer( 128 );
		final long now = System.currentTimeMillis();
		final TimeZone timeZone = TimeZone.getDefault();

		if( calendar == null ) {
			calendar = Calendar.getInstance();
		}
		calendar.setTime( new Date(now) );
		calendar.setTimeZone(timeZone);
		appendPadded( sb, calendar.get(Calendar.DAY_OF_MONTH) ).append('-');
		appendPadded( sb, calendar.get(Calendar.MONTH)+1 ).append('-');
		// The output format is dd-MM-yy HH:mm:ss.millis. For example, 5 March 2024 09:07:03.45
		// prints as "05-03-24 09:07:03.45".
		appendPadded( sb, calendar.get(Calendar.YEAR)%100 ).append(' ');
		appendPadded( sb, calendar.get(Calendar.HOUR_OF_DAY)).append(':');
		appendPadded( sb, calendar.get(Calendar.MINUTE)).append(':');
		appendPadded( sb, calendar.get(Calendar.SECOND)).append('.');
		// Milliseconds are not padded, so 45 ms prints as ".45".
		sb.append(calendar.get(Calendar.MILLISECOND));
		
		sb.append(" | ");
		String levelStr = "UNKNOWN";
		switch(entry.getLevel()) {
			case Integer.MIN_VALUE:
				levelStr = "DEBUG";
				break;
			case 800:
				levelStr = "INFO";
				break;
			case 900:
				levelStr = "WARNING";
				break;
			case 1000:
				levelStr = "ERROR";
				break;
		}
		sb.append(levelStr);
		sb.append(" | ").append(entry.getMessage());
		if(entry.getThrowable() != null) {
			sb.append(" | ").append(entry.getThrowable());
		}
		System.out.println( sb );
	}

	/**
	 * Adds a leading zero only to values from 0 to 9.
	 */
	private static StringBuffer appendPadded(StringBuffer sb, int n) {
		if( n>= 0 && n<10) {
			sb.append('0');
		}
		return sb.append(n);		
	}
}

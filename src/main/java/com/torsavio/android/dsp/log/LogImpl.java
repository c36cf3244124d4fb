/*
 * Writes formatted messages, each tagged with the calling thread's id, to Android logcat. An
 * enabled flag controls logging and is set when the framework starts this class as a bundle. start
 * turns logging on for debuggable apps; otherwise it reads a customer-named properties file from
 * external storage and takes its log.to.logcat value. Until start sets the flag it is false, so
 * every level method except verboseAlways returns 0 without logging.
 */
package com.torsavio.android.dsp.log;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;

import java.io.FileInputStream;
import java.util.Properties;

public final class LogImpl implements Log, BundleActivator {
	private Properties m_props = null;
	private boolean enabled;

	private static LogImpl instance = null;

	/**
	 * Creates the shared instance lazily; start later replaces it with the started instance, so
	 * later calls get the one whose flag was set.
	 */
	public static synchronized LogImpl getInstance() {
		if (instance == null) {
			instance = new LogImpl();
		}
		return instance;
	}

	/**
	 * Builds the message prefix from the calling thread's numeric id and a tab, e.g. thread 12
	 * gives "[12]\t ".
	 */
	private static String threadPrefix() {
		return String.format("[%d]\t ", Thread.currentThread().getId());
	}

	@Override
	public final int debug(final String tag, String fmt, Object... args) {
		// Formatting is skipped when disabled, and a null fmt stays null and yields 0 instead of a
		// log call; the other levels follow the same pattern.
		if (this.enabled)
			fmt = format(fmt, args);
		return (enabled && fmt != null) ? android.util.Log.d(tag, threadPrefix() + fmt)
				: 0;
	}

	@Override
	public final int errorWithException(final String tag, String fmt, final Throwable tr,
			Object... args) {
		if (this.enabled)
			fmt = format(fmt, args);
		return (enabled && fmt != null) ? android.util.Log.e(tag, threadPrefix() + fmt, tr)
				: 0;
	}

	@Override
	public final int error(final String tag, String fmt, Object... args) {
		if (this.enabled)
			fmt = format(fmt, args);
		return (enabled && fmt != null) ? android.util.Log.e(tag, threadPrefix() + fmt) : 0;
	}

	@Override
	public final int verbose(final String tag, String fmt, Object... args) {
		if (this.enabled)
			fmt = format(fmt, args);
		return (enabled && fmt != null) ? android.util.Log.v(tag, threadPrefix() + fmt) : 0;
	}

	@Override
	public final int info(final String tag, String fmt, Object... args) {
		if (this.enabled)
			fmt = format(fmt, args);
		return (enabled && fmt != null) ? android.util.Log.i(tag, threadPrefix() + fmt) : 0;
	}

	/**
	 * Returns fmt unchanged when there are no arguments, so a message containing % passes through
	 * literally; String.format runs only with at least one argument.
	 */
	private static String format(final String fmtService, Object... args) {
		String fmt = fmtService;
		if (args.length > 0 && fmt != null)
			fmt = String.format(fmt, args);
		return fmt;
	}

	/**
	 * Replaces m_props with a fresh Properties on each call, so after a failure it is empty;
	 * returns false if the file cannot be opened or read, including a null name.
	 */
	private boolean loadProperties(String fileName) {
		FileInputStream fis = null;
		m_props = new Properties();
		boolean success = true;

		try {
			fis = new FileInputStream(fileName);
			m_props.load(fis);
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			// Close file.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	@Override
	public final boolean isEnabled() {
		return enabled;
	}

	@Override
	public final int verboseAlways(String tag, String fmt, Object... args) {
		// Formats and logs whatever the enabled flag says.
		fmt = format(fmt, args);
		return (fmt != null) ? android.util.Log.v(tag, threadPrefix() + fmt) : 0;
	}
	
	@TargetApi(4)
	@Override 
	public final void start(BundleContext bc) {
		// The Context service supplies the application flags; a debuggable build enables logging
		// without reading any file.
		if(( ((Context)bc.getService(Context.class.getName())).getApplicationInfo().flags
				& ApplicationInfo.FLAG_DEBUGGABLE )!= 0)
			enabled = true;
		else {
			// The name is the customer property plus "-debug.properties", e.g. customer x gives
			// x-debug.properties.
			String fn = bc.getProperty("customer") + "-" + "debug.properties";
			// Ensure SD Card is ready for use
			String properties = null;
			// Without mounted external storage the path stays null, loadProperties fails, and
			// enabled keeps its earlier value.
			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
					.getExternalStorageState())) {
				properties = android.os.Environment.getExternalStorageDirectory().toString() + "/" + fn;
			}
			
			// A missing value, or any value other than "true" in any letter case, gives false
			// through Boolean.valueOf.
			if(loadProperties(properties))
					enabled = Boolean.valueOf(m_props!= null?m_props.getProperty("log.to.logcat"):null);
		}
		// Makes getInstance return this started instance from now on.
		instance = this;
	}

	@Override
	public final void stop(BundleContext bc) {
	}
}

package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Log;

/**
 * An Android specific Log implementation using android.util.Log.
 * Log settings are retrieved from a {@link Configuration} object.
 */
class AndroidLog implements Log {
	
	private Configuration configuration;

    /**
     * Create a new AndroidLog object with the specified {@code configuration}.
     * @param configuration An {@link Configuration} to be used
     */
    protected AndroidLog(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final int verbose(String tag, String msg) {
		return printLog(ANDROID_VERBOSE, tag, msg, (Throwable) null);
	}

    @Override
    public final int debug(String tag, String msg) {
		return printLog(ANDROID_DEBUG, tag, msg, (Throwable) null);
	}

    @Override
    public final int info(String tag, String msg) {
		return printLog(ANDROID_INFO, tag, msg, (Throwable) null);
	}

    @Override
    public final int warn(String tag, String msg) {
		return printLog(ANDROID_WARN, tag, msg, (Throwable) null);
	}

    @Override
    public final int error(String tag, String msg) {
		return printLog(ANDROID_ERROR, tag, msg, (Throwable) null);
	}

    @Override
    public final int error(String tag, String msg, Throwable tr) {
		return printLog(ANDROID_ERROR, tag, msg, tr);
	}

    @Override
    public final boolean isLoggable(int level) {
        // Read on every call, so changes to logLevel take effect without recreating the log; a
        // non-numeric value throws NumberFormatException.
        String value = configuration.getStringValue("logLevel");
        int minLevel = ANDROID_INFO;	// Default (Android default) logLevel = INFO = 4
        if (value != null){
            minLevel = Integer.parseInt(value);
        }
        // With the default 4, verbose (2) and debug (3) are dropped and error (6) is printed.
        return level >= minLevel;
    }

	
    /**
     * Same values as android.util.Log.VERBOSE, DEBUG, INFO, WARN and ERROR, which println expects.
     */
    private static final int ANDROID_VERBOSE = 2;
    private static final int ANDROID_DEBUG = 3;
    private static final int ANDROID_INFO = 4;
    private static final int ANDROID_WARN = 5;
    private static final int ANDROID_ERROR = 6;

    
	private int printLog(int level, String tag, String msg, Throwable t) {
		if (isLoggable(level)) {
			return android.util.Log.println(level, tag, (t != null ?  msg + "\n" + android.util.Log.getStackTraceString(t) : msg));
		} else {
			// Suppressed messages report 0 bytes written.
			return 0;
		}
	}

}

/*
 * Declares a levelled logging contract in which each method takes a tag, a format string and
 * arguments and returns an int, and isEnabled reports whether logging is on.
 */
package com.torsavio.android.dsp.log;

public interface Log {
    boolean isEnabled();

    int info(String tag, String fmt, Object... args);

    int debug(String tag, String fmt, Object... args);

    int errorWithException(String tag, String fmt, Throwable tr, Object... args);

    int error(String tag, String fmt, Object... args);

    int verbose(String tag, String fmt, Object... args);

    int verboseAlways(String tag, String fmt, Object... args);
}

package com.bridato.syncdrive.android.model.util;

/**
 * Util to print messages to the Android log
 */
public interface Log {
    /**
     * Enables or disables logging.
     * When disabled, no messages are printed.
     * @param isEnabled   If logging is enabled or not.
     */
    public void setEnabled(boolean isEnabled);

    /**
     * Returns If logging is enabled or not.
     * @return If logging is enabled or not.
     */
    public boolean isEnabled();

    /**
     * Send a {@link android.util.Log#VERBOSE} log message.
     * @param tag   Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg   The message you would like logged.
     * @param args  Arguments for formatting the message. Use %s%d etc instead of concatenation to avoid unnecessary message construction.
     * @return      The number of bytes written.
     */
    public int verbose(String tag, String msg, Object... args);

    /**
     * Send a {@link android.util.Log#INFO} log message.
     * @param tag   Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg   The message you would like logged.
     * @param args  Arguments for formatting the message. Use %s%d etc instead of concatenation to avoid unnecessary message construction.
     * @return      The number of bytes written.
     */
    public int info(String tag, String msg, Object... args);

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     * @param tag   Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg   The message you would like logged.
     * @param args  Arguments for formatting the message. Use %s%d etc instead of concatenation to avoid unnecessary message construction.
     * @return      The number of bytes written.
     */
    public int debug(String tag, String msg, Object... args);
    /**
     * Send a {@link android.util.Log#WARN} log message.
     * The format can be used to pass variables easily to message
     * so that expression is not constructed when disabled.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     * @param args Arguments for formatting the message. Use %s%d etc instead of concatenation to avoid unnecessary message construction.
     * @return      The number of bytes written.
     */
    public int warning(String tag, String msg, Object... args);

    /**
     * Send a {@link android.util.Log#WARN} log message and also print exceptions stack trace.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param throwable   An exception to log
     * @return      The number of bytes written.
     */
    public int logThrowableWarning(String tag, Throwable throwable);

    /**
     * Send a {@link android.util.Log#ERROR} log message.
     * @param tag       Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg       The message you would like logged.
     * @param args      Arguments for formatting the message. Use %s%d etc instead of concatenation to avoid unnecessary message construction.
     * @return      The number of bytes written.
     */
    public int error(String tag, String msg, Object... args);

    /**
     * Send a {@link android.util.Log#ERROR} log message and also print exceptions stack trace.
     * @param tag       Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg       The message you would like logged.
     * @param throwable   An exception to log
     * @param args      Arguments for formatting the message. Use %s%d etc instead of concatenation to avoid unnecessary message construction.
     * @return          The number of bytes written.
     */
    public int errorWithThrowable(String tag, String msg, Throwable throwable, Object... args);

    /**
     * Send a {@link android.util.Log#WARN} log message and also print exceptions stack trace.
     * @param tag       Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg       The message you would like logged.
     * @param throwable   An exception to log
     * @param args      Arguments for formatting the message. Use %s%d etc instead of concatenation to avoid unnecessary message construction.
     * @return          The number of bytes written.
     */
    public int warningWithThrowable(String tag, String msg, Throwable throwable, Object... args);

    /*
     * Short forms, as android.util.Log names them; many callers use these.
     */
    public default int v(String tag, String msg, Object... args) { return verbose(tag, msg, args); }

    public default int d(String tag, String msg, Object... args) { return debug(tag, msg, args); }

    public default int i(String tag, String msg, Object... args) { return info(tag, msg, args); }

    public default int w(String tag, String msg, Object... args) { return warning(tag, msg, args); }

    public default int e(String tag, String msg, Object... args) { return error(tag, msg, args); }
}

package com.bridato.syncdrive.android.model.util;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Util to print messages to the Android log, prefixed with the current thread id
 */
@Singleton
public class LogImpl implements Log {

    /**
     * Not volatile, so a change made on one thread may not be seen at once by others.
     */
    private boolean isEnabled;

    @Inject
    public LogImpl() {
        this.isEnabled = false;
    }

    /**
     * Set whether to print log messages.
     * @param enabled whether to print log messages
     * @see #isEnabled()
     */
    @Override
    public final void setEnabled(boolean enabled) {
    	isEnabled = enabled;
    }

    /**
     * Returns whether log messages should be printed
     * @return whether log messages should be printed
     * @see #setEnabled(boolean)
     */
    @Override
    public final boolean isEnabled() {
        return this.isEnabled;
    }

    /**
     * Each message starts with the id of the calling thread, for example "[12]\t ", so output from
     * the close thread and callers can be told apart.
     */
    private static String threadPrefix() {
        return String.format("[%d]\t ", Long.valueOf(Thread.currentThread().getId()));
    }

    /**
     * Send a DEBUG message
     * The format can be used to pass variables easily instead of using concatenation.
     * @see android.util.Log#d(String, String)
     * @param tag tag
     * @param formatMessage message to be sent, can be formatted using String.format() style formatting
     * @param args parameters to formatMessage (see String.format())
     * @return     The number of bytes written.
     */
    @Override
    public final int debug(String tag, String formatMessage, Object... args) {
    	int bytesWritten = 0;
        // Formatting only happens when logging is enabled, so disabled calls cost no
        // String.format.
        if(isEnabled) {
            formatMessage = format(formatMessage, args);
        }
        // A null message is dropped, and 0 bytes are reported.
        if (isEnabled && formatMessage != null) {
            bytesWritten = android.util.Log.d(tag, threadPrefix().concat(formatMessage));
        }
        return bytesWritten;
    }

    /**
     * Send an ERROR message along with the specified throwable's stacktrace
     * The format can be used to pass variables easily instead of using concatenation.
     * @see android.util.Log#e(String, String, Throwable)
     * @param tag tag
     * @param formatMessage message to be sent, can be formatted using String.format() style formatting
     * @param throwable throwable to print stacktrace for
     * @param args objects to be formatted by formatMessage (see String.format())
     * @return     The number of bytes written.
     */
    @Override
    public final int errorWithThrowable(String tag, String formatMessage, Throwable throwable, Object... args) {
    	int bytesWritten = 0;
        if(isEnabled) {
            formatMessage = format(formatMessage, args);
        }
        if (isEnabled && formatMessage != null) {
            bytesWritten =
                android.util.Log.e(tag, threadPrefix().concat(formatMessage), throwable);
        }
        return bytesWritten;
    }

    /**
     * Send an ERROR message
     * The format can be used to pass variables easily instead of using concatenation.
     * @see android.util.Log#e(String, String)
     * @param tag tag
     * @param formatMessage message to be sent, can be formatted using String.format() style formatting
     * @param args parameters to formatMessage (see String.format())
     * @return     The number of bytes written.
     */
    @Override
    public final int error(String tag, String formatMessage, Object... args) {
    	int bytesWritten = 0;
        if(isEnabled) {
            formatMessage = format(formatMessage, args);
        }
        if (isEnabled && formatMessage != null) {
            bytesWritten = android.util.Log.e(tag, threadPrefix().concat(formatMessage));
        }
        return bytesWritten;
    }

    /**
     * Send a VERBOSE message
     * The format can be used to pass variables easily instead of using concatenation.
     * @see android.util.Log#v(String, String)
     * @param tag tag
     * @param formatMessage message to be sent, can be formatted using String.format() style formatting
     * @param args parameters to formatMessage (see String.format())
     * @return     The number of bytes written.
     */
    @Override
    public final int verbose(String tag, String formatMessage, Object... args) {
    	int bytesWritten = 0;
        if(isEnabled) {
            formatMessage = format(formatMessage, args);
        }
        if (isEnabled && formatMessage != null) {
            bytesWritten = android.util.Log.v(tag, threadPrefix().concat(formatMessage));
        }
        return bytesWritten;
    }

    /**
     * Send an INFO message
     * The format can be used to pass variables easily instead of using concatenation.
     * @see android.util.Log#i(String, String)
     * @param tag tag
     * @param formatMessage message to be sent, can be formatted using String.format() style formatting
     * @param args parameters to formatMessage (see String.format())
     * @return     The number of bytes written.
     */
    @Override
    public final int info(String tag, String formatMessage, Object... args) {
    	int bytesWritten = 0;
        if(isEnabled) {
            formatMessage = format(formatMessage, args);
        }
        if (isEnabled && formatMessage != null) {
            bytesWritten = android.util.Log.i(tag, threadPrefix().concat(formatMessage));
        }
        return bytesWritten;
    }

    /**
     * Send a WARN message
     * The format can be used to pass variables easily instead of using concatenation.
     * @see android.util.Log#w(String, String)
     * @param tag tag
     * @param formatMessage message to be sent, can be formatted using String.format() style formatting
     * @param args parameters to formatMessage (see String.format())
     * @return     The number of bytes written.
     */
    @Override
    public final int warning(String tag, String formatMessage, Object... args) {
    	int bytesWritten = 0;
        if(isEnabled) {
            formatMessage = format(formatMessage, args);
        }
        if (isEnabled && formatMessage != null) {
            bytesWritten = android.util.Log.w(tag, threadPrefix().concat(formatMessage));
        }
        return bytesWritten;
    }

    /**
     * Sends a WARN message, prints the throwable's stacktrace.
     * @see android.util.Log#w(String, String, Throwable)
     * @param tag tag
     * @param throwable throwable to print stacktrace for
     * @return     The number of bytes written.
     */
    @Override
    public final int logThrowableWarning(String tag, Throwable throwable) {
    	int bytesWritten = 0;
        if (isEnabled) {
            // Only the thread prefix is logged as the message, together with the throwable.
            bytesWritten = android.util.Log.w(tag, threadPrefix(), throwable);
        }
        return bytesWritten;
    }

    /**
     * Send a WARN message along with the specified throwable's stacktrace
     * The format can be used to pass variables easily instead of using concatenation.
     * @see android.util.Log#w(String, String, Throwable)
     * @param tag tag
     * @param formatMessage message to be sent, can be formatted using String.format() style formatting
     * @param throwable throwable to print stacktrace for
     * @param args objects to be formatted by formatMessage (see String.format())
     * @return     The number of bytes written.
     */
    @Override
    public final int warningWithThrowable(String tag, String formatMessage, Throwable throwable, Object... args) {
    	int bytesWritten = 0;
        if(isEnabled) {
            formatMessage = format(formatMessage, args);
        }
        if (isEnabled && formatMessage != null) {
            bytesWritten = android.util.Log.w(tag, threadPrefix().concat(formatMessage), throwable);
        }
        return bytesWritten;
    }

    /**
     * Without args the message is not formatted, so a literal % in it is safe. With args, a format
     * that does not match them throws.
     */
    private static String format(String msg, Object... args) {
        if ((args.length > 0) && (msg != null)) {
            return String.format(msg, args);
        } else {
            return msg;
        }
    }
}

/*
 * Logging sink with separate entries for exceptions, plain messages, errors with a cause, and
 * warnings.
 */
package com.minonia.p2p.common;

public interface ILogging {
	void logException(final Exception ex);

	void logMessage(final String message);

	void logError(final String message, final Exception ex);
    void logWarning(final String message);
}

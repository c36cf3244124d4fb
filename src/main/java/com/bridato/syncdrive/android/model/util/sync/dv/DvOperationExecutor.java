/*
 * Runs an LCC operation with retries and reads each attempt's outcome from the callback's public
 * fields rather than from the run call. Before every attempt the credentials hook updates the
 * operation factory. A response is returned at once, while an error decides between retrying and
 * rethrowing. Retries follow 5xx, 408, a 400 with error code 2950, a 401 or 403 after a new auth
 * token is requested, and non-LCC errors other than InterruptedException. The wait is a
 * Retry-After header in seconds when present, otherwise a millisecond delay from the API
 * configuration that doubles after each attempt.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.text.TextUtils;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.lcc.dv.model.Errors;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.Log;

import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DvOperationExecutor {

	private static final String TAG = "DvOperationExecutor";
	private final ApiConfigManager apiConfigManager;
	private final Log log;
	private final HttpRequestHelper httpRequestHelper;
	final AuthenticationManager authenticationManager;
	final DVOperationFactory dvOperationFactory;
	/**
	 * Reads the user uid and the short-lived token from the authentication manager and hands them
	 * to the operation factory's setters. It throws IllegalStateException when the uid is empty,
	 * before any request is run.
	 */
	private DvOperationExecutor$CredentialsUpdater credentialsUpdater = new DvOperationExecutor$CredentialsUpdater() {

		@Override
		public final void refreshCredentials() {
			String userUid = authenticationManager.getUserUid();
			if (TextUtils.isEmpty(userUid)) throw new IllegalStateException("User not logged in");
			dvOperationFactory.setRepositoryUid(authenticationManager.getUserUid());
			String shortLivedToken = authenticationManager.getShortLivedToken();
			dvOperationFactory.setUserUid(shortLivedToken);
		}
	};

	@Inject
	public DvOperationExecutor(final ApiConfigManager apiConfigManager, final Log log,
			final AuthenticationManager authenticationManager, final HttpRequestHelper httpRequestHelper, final DVOperationFactory dvOperationFactory) {
		this.apiConfigManager = apiConfigManager;
		this.log = log;
		this.authenticationManager = authenticationManager;
		this.httpRequestHelper = httpRequestHelper;
		this.dvOperationFactory = dvOperationFactory;
	}

	/**
	 * The callback must be the one the operation reports to, since results are read only from its
	 * fields. Example with retryAfter 500, maxAttempts 3 and repeated 503 replies without
	 * Retry-After: sleep 500 ms, then 1000 ms, then the third failure is rethrown. A maxAttempts
	 * of 0 or less skips the loop and throws IllegalStateException.
	 */
	public final LCCResponse executeWithRetry(final DvOperationExecutor$VaultLCCCallback callback, final LCCOperation operation) throws ModelException {
		int retryAfter = apiConfigManager.getRetryAfter();
		log.verbose(TAG, "retryAfter = %d", retryAfter);
		int maxAttempts = apiConfigManager.getMaxAttempts();
		log.verbose(TAG, "maxAttempts = %d", maxAttempts);

		int i = 0;
		while (i < maxAttempts) {
			log.verbose(TAG, "Attempt #%d...", i + 1);

			if (credentialsUpdater != null) {
				credentialsUpdater.refreshCredentials();
			}
			// Read after the refresh, so the auth check below gets the token in effect for this
			// attempt.
			String lastTokenUsed = authenticationManager.getShortLivedToken();

			operation.run();

			if (callback.response != null) {
				return callback.response;
			} else if (callback.error == null) {
				break;
			} 
			
			int retryAfterSeconds = 0;
			if (callback.error instanceof LCCException) {
				final LCCException lccException = (LCCException)callback.error;
				log.verbose(TAG, "Status code = %d", lccException.getStatusCode());

				boolean handledSpecificHTTPError = false;

				if (httpRequestHelper != null)
					httpRequestHelper.checkLccAuthError(lccException, lastTokenUsed, true);

				// A 401 or 403 requests an auth token and marks the error as retryable. The
				// returned value is discarded here, and the next attempt's refresh reads the
				// manager again.
				if (lccException.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED || lccException.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					handledSpecificHTTPError = true;
					authenticationManager.getAuthToken();
				}

				// Retryable cases are any 5xx, a 408, or a 400 whose first Errors entry is an
				// Error with code 2950. Each cast is guarded by the instanceof and null checks
				// before it.
				if (lccException.getStatusCode() / 100 == 5
						|| lccException.getStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT
						|| (lccException.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST
						&& lccException.getObject() != null
						&& lccException.getObject() instanceof com.bridato.lcc.dv.model.Errors
						&& ((com.bridato.lcc.dv.model.Errors)lccException.getObject()).getErrors() != null
						&& ((com.bridato.lcc.dv.model.Errors)lccException.getObject()).getErrors().size() > 0
						&& ((com.bridato.lcc.dv.model.Errors)lccException.getObject()).getErrors().get(0) instanceof com.bridato.lcc.dv.model.Error
						&& ((com.bridato.lcc.dv.model.Error)((com.bridato.lcc.dv.model.Errors)lccException.getObject()).getErrors().get(0)).getCode() != null
						&& ((com.bridato.lcc.dv.model.Error)((com.bridato.lcc.dv.model.Errors)lccException.getObject()).getErrors().get(0)).getCode() == 2950)) {
					handledSpecificHTTPError = true;

					KeyValuePair[] headers = lccException.getHeaders();
					// Only numeric values count. A non-numeric Retry-After is ignored and leaves
					// the doubling delay in use, and if the header repeats, the last numeric value
					// wins.
					for(KeyValuePair header : headers) {
						if("Retry-After".equalsIgnoreCase(header.getKey())) {
							log.verbose(TAG, "Retry-After = %s", header.getValue());
							try {
								retryAfterSeconds = Integer.parseInt(header.getValue());
							} catch (NumberFormatException e) {
								// ignore
							}
						}
					}
				}

				if (!handledSpecificHTTPError) {
					log.error(TAG, "Not retrying request (Not a 5xx or 408 or 400/2950 response)");
					throw DvOperationExecutor.<RuntimeException>sneakyThrow(callback.error);
				}
			} else {
				log.errorWithThrowable(TAG, "Got a non LCC exception", callback.error);

				// Any other non-LCC error falls through and is retried like a transient failure.
				if (callback.error instanceof InterruptedException) {
					log.error(TAG, "InterruptedException received, stopping");
					break;
				}
			}
			// Checked before sleeping, so the final failure is rethrown at once without a wasted
			// wait.
			if (i == maxAttempts-1) {
				log.error(TAG, "Not retrying request (Reached max number of attempts)");
				throw DvOperationExecutor.<RuntimeException>sneakyThrow(callback.error);
			}

			try {
				if (retryAfterSeconds != 0) {
					log.verbose(TAG, "Retrying in %d seconds...", retryAfterSeconds);
					Thread.sleep(retryAfterSeconds * 1000);
				} else {
					log.verbose(TAG, "Retrying in %d milliseconds...", retryAfter);
					Thread.sleep(retryAfter);
				}
				++i;
				// Doubles even when a Retry-After header set this wait, so the fallback delay
				// keeps growing across attempts.
				retryAfter = retryAfter*2;
			} catch (InterruptedException e1) {
				log.error(TAG, "InterruptedException received, stopping");
				break;
			}
		}

		throw new IllegalStateException();
	}

	// rethrows the callback's error without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// At the call sites T is inferred as RuntimeException and the cast is erased, so a checked
		// error passes the compiler and is thrown unchanged. The RuntimeException return type lets
		// callers write throw, which marks that branch as ending.
		throw (T) thrown;
	}
}

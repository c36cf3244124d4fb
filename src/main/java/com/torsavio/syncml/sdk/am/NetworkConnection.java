package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;

/**
 * The base class for network requests executed on a worker thread
 * with timeout and retries.
 */
public abstract class NetworkConnection implements Runnable {
	/**
	 * Runs on the worker thread. The outcome is recorded only if this thread is still the current
	 * worker, so a timed-out attempt cannot overwrite a later one's result.
	 */
	public void run() {
		try {
			doRequest();
		} catch (Exception e) {
			synchronized (this) {
				if (worker == Thread.currentThread()) {
					failure = e;
					finished = true;
				}
			}
			return;
		} catch (Throwable e) {
			synchronized (this) {
				if (worker == Thread.currentThread()) {
					failure = e;
					finished = true;
				}
			}
			return;
		}
		synchronized (this) {
			if (worker == Thread.currentThread()) {
				failure = null;
				finished = true;
			}
		}
	}

	public final void setInterruptRequestor(InterruptRequestor interruptRequestor) {
		this.interruptRequestor = interruptRequestor;
	}

	/**
	 * Do the actual request. Subclasses must implement this.
	 * @throws TransportException
	 */
	public abstract void doRequest() throws TransportException;

	/**
	 * Close the connection used by the current attempt.
	 */
	public abstract void close();

	/**
	 * Configures the network connection behavior.
	 * @param retryCount amount of retries, 0 no retries will be done.
	 * @param retryDelay the delay between two retries in seconds.
	 * @param timeoutDelay timeout in seconds, 0 means wait forever.
	 */
	public final void configure(int retryCount, int retryDelay, int timeoutDelay) {
		// retryCount 2 allows up to three attempts. Delays are counted in 250 ms cycles, so 3 s
		// becomes 12 cycles.
		this.retryCount = retryCount;
		// Stored as 250 ms wait cycles
		this.retryWaitCycles = retryDelay << 2;
		this.timeoutCycles = timeoutDelay << 2;
	}

	/**
	 * Execute this task.
	 */
	public final void transfer(ProgressListener progressListener) throws OperationCancelledException, TransportException {
		// i counts down the remaining retries; the attempt with i == 0 is the last.
		for (int i = retryCount; ; --i) {
			if (i != retryCount && progressListener != null) {
				progressListener.setTotal(1);
			}
			int cycles;
			// Reset before the worker starts so state from the previous attempt cannot leak in.
			failure = null;
			finished = false;
			cycles = timeoutCycles;
			try {
				synchronized(this) {
					// The lock is held while starting the worker; its synchronized blocks run only
					// while wait() releases the lock, so finished cannot be set before this loop
					// begins.
					worker = new Thread(this);
					worker.start();

					try {
						while (!finished) {
							// With a timeout of 0 the loop waits until finished. Otherwise cycles
							// ends at -1 on timeout, which is how the check below detects it; 120
							// cycles is about 30 s.
							if (timeoutCycles != 0 && cycles-- <= 0) {
								break;
							}
							waitCycle();
						}
					} finally {
						// Clearing worker makes a still-running thread fail isWorkerCurrent, so it
						// stops touching shared state.
						worker = null;
					}
				}
			} finally {
				close();
			}

			if (failure != null) {
				if (failure instanceof SecurityException) {
					throw (SecurityException)failure;
				} else if (failure instanceof HttpException) {
					throw (HttpException)failure;
				} else if (failure instanceof TransportException) {
					// Retry only if retries remain and the cause is an IOException whose
					// detail is not a 4 or 5 digit code nor contains 404, 401, 430 or 433.
					if (i > 0 && failure.getCause() instanceof IOException) {
						// A detail of 4 or 5 digits, or one containing 404, 401, 430 or 433, ends
						// retrying. NO_NETWORK_COVERAGE (1) is retried.
						int exceptionDetail = ((F1Exception)failure).getExceptionDetail();
						String exceptionDetailStr = String.valueOf(exceptionDetail);
						if (exceptionDetailStr.length() == 5 || exceptionDetailStr.length() == 4) {
							throw (TransportException)failure;
						} else if (exceptionDetailStr.contains("404") || exceptionDetailStr.contains("401") ||
							exceptionDetailStr.contains("430") || exceptionDetailStr.contains("433")) {
							throw (TransportException)failure;
						}
					} else {
						/** RETRY IMPL: if you want to retry over other cases (for example, for socket exceptions), do it here. */
						System.out.println("NetworkConnection::failure instanceof TransportException " + failure + "detail = " + ((F1Exception)failure).getExceptionDetail());
						throw (TransportException)failure;
					}
				} else if (failure instanceof IOException && failure.getCause() instanceof TransportException && i <= 0) {
					// If we are not going to re-try, comply the API and forward the transport exception cause
					System.out.println("NetworkConnection::failure instanceof IOException " + failure.getCause() + "detail = " + ((TransportException)failure.getCause()).getExceptionDetail());
					throw (TransportException)failure.getCause();
				} else {
					// Anything else is wrapped and thrown at once, including an IOException
					// wrapping a TransportException on a non-final attempt.
					throw new TransportException("Connection failure", failure);
				}
			} else if (cycles < 0) {
				// Timeouts are retried while attempts remain; the last one throws
				// ConnectionTimeoutException.
				if (i <= 0) {
					throw new ConnectionTimeoutException();
				}
			} else {
				return;
			}

			// The pause between attempts also polls the interrupt requestor every cycle.
			for (int j = retryWaitCycles; j > 0; --j) {
				waitCycle();
			}
		}
	}

	protected final synchronized boolean isWorkerCurrent() {
		// Synchronized so the worker reads the field consistently with transfer swapping it.
		return worker == Thread.currentThread();
	}

	private void waitCycle() throws OperationCancelledException, TransportException {
		synchronized (this) {
			try {
				// wait releases the lock so the worker can record its result; each call lasts up
				// to 250 ms.
				wait(250);
			} catch (InterruptedException e) {
				// Interrupting the waiting thread ends the transfer as a TransportException.
				throw new TransportException("Connection interrupted");
			}
		}
		if (interruptRequestor != null && interruptRequestor.isInterrupted()) {
			throw new OperationCancelledException();
		}
	}

	private int retryCount;
	private int retryWaitCycles;
	private int timeoutCycles;

	private Thread worker;
	private boolean finished;
	private Throwable failure;
	private InterruptRequestor interruptRequestor;
}

/*
 * Wraps a NanoHTTPD server so subclasses see a simpler request. start() builds a fresh server that
 * sends every request through dispatch(). dispatch() reads POST and PUT bodies, maps the method,
 * calls serve() and converts the HttpEngine$Response it returns. An optional temp-file factory is
 * adapted to NanoHTTPD's own interfaces at start. Port, factory and server are guarded by the
 * instance lock.
 */
package com.minonia.p2p.server;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Embedded HTTP engine. Sockets, request parsing and replies are NanoHTTPD's; a subclass answers
 * each request in serve(). The port may be changed until start(); port 0 takes any free port,
 * which getPort() reports once started.
 */
public abstract class HttpEngine {

	public enum Method {
		GET, PUT, POST, DELETE, HEAD, OPTIONS;

		/**
		 * Case-insensitive match on the enum name; any other method, such as PATCH, gives null,
		 * which serve() then receives.
		 */
		static Method lookup(String name) {
			for (Method method : values()) {
				if (method.name().equalsIgnoreCase(name)) {
					return method;
				}
			}
			return null;
		}
	}

	/**
	 * A temporary file the engine writes a large request body to.
	 */
	public interface TempFile extends NanoHTTPD.TempFile {
	}

	/**
	 * Creates the temporary files of one request and deletes them when it is done.
	 */
	public interface TempFileManager {
		TempFile createTempFile() throws Exception;

		void clear();
	}

	public interface TempFileManagerFactory {
		TempFileManager create();
	}

	/**
	 * A file created in the given folder, deleted on delete().
	 */
	public static class DefaultTempFile extends NanoHTTPD.DefaultTempFile implements TempFile {
		public DefaultTempFile(String tempdir) throws IOException {
			super(new File(tempdir));
		}
	}

	/**
	 * Read only by start(); a change while running takes effect on the next start.
	 */
	private int port;
	private TempFileManagerFactory tempFileManagerFactory;
	/**
	 * Set only after a successful start and cleared by stop().
	 */
	private NanoHTTPD httpd;

	public HttpEngine(int port) {
		this.port = port;
	}

	public final synchronized void setPort(int port) {
		this.port = port;
	}

	/**
	 * The port listened on while running, else the port set.
	 */
	public final synchronized int getPort() {
		if (httpd != null && httpd.getListeningPort() > 0) {
			return httpd.getListeningPort();
		}
		return port;
	}

	public final synchronized void setTempFileManagerFactory(TempFileManagerFactory factory) {
		this.tempFileManagerFactory = factory;
	}

	public final synchronized void start() throws IOException {
		// Calling start() again stops the running server first, so it restarts on the current
		// port.
		if (httpd != null) {
			httpd.stop();
		}
		NanoHTTPD server = new NanoHTTPD(port) {
			@Override
			public Response serve(IHTTPSession session) {
				return HttpEngine.this.dispatch(session);
			}
		};
		// The factory is captured now; setting another one later affects only the next start.
		final TempFileManagerFactory factory = tempFileManagerFactory;
		if (factory != null) {
			server.setTempFileManagerFactory(new NanoHTTPD.TempFileManagerFactory() {
				@Override
				public NanoHTTPD.TempFileManager create() {
					final TempFileManager manager = factory.create();
					return new NanoHTTPD.TempFileManager() {
						@Override
						public NanoHTTPD.TempFile createTempFile(String filenameHint) throws Exception {
							return manager.createTempFile();
						}

						@Override
						public void clear() {
							manager.clear();
						}
					};
				}
			});
		}
		// The second argument runs NanoHTTPD's threads as daemons, so they don't keep the process
		// alive.
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		httpd = server;
	}

	public synchronized void stop() {
		if (httpd != null) {
			httpd.stop();
			httpd = null;
		}
	}

	/**
	 * Answers one request. Header names come in lower case; parms holds the query and form
	 * parameters.
	 */
	protected abstract HttpEngine$Response serve(String uri, Method method,
			Map<String, String> headers, Map<String, String> parms);

	final NanoHTTPD.Response dispatch(NanoHTTPD.IHTTPSession session) {
		// NanoHTTPD's own method enum is mapped by name onto Method.
		Method method = Method.lookup(session.getMethod() == null ? null : session.getMethod().name());
		if (method == Method.POST || method == Method.PUT) {
			// reads the body, so form fields join the parameters and the connection can be reused
			try {
				session.parseBody(new HashMap<String, String>());
			} catch (NanoHTTPD.ResponseException e) {
				// A body that can't be read is answered here, with the exception's status, and
				// serve() is never called.
				return NanoHTTPD.newFixedLengthResponse(e.getStatus(), NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
			} catch (IOException e) {
				return NanoHTTPD.newFixedLengthResponse(HttpStatus.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT,
						e.getMessage());
			}
		}
		HttpEngine$Response response = serve(session.getUri(), method, session.getHeaders(), session.getParms());
		return response == null ? null : response.toNanoResponse();
	}
}

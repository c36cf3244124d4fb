/*
 * Implements NanoHTTPD's status interface, so these constants go straight into NanoHTTPD replies,
 * as dispatch() does with INTERNAL_ERROR.
 */
package com.minonia.p2p.server;

import fi.iki.elonen.NanoHTTPD;

/**
 * Status codes the peer API answers with. SERVICE_READY (220) is the app's own: the server is
 * up and its content is ready; MULTI_STATUS (207) stands for "not ready yet".
 */
public enum HttpStatus implements NanoHTTPD.Response.IStatus {
	OK(200, "OK"),
	ACCEPTED(202, "Accepted"),
	NO_CONTENT(204, "No Content"),
	MULTI_STATUS(207, "Multi-Status"),
	SERVICE_READY(220, "Service Ready"),
	BAD_REQUEST(400, "Bad Request"),
	UNAUTHORIZED(401, "Unauthorized"),
	FORBIDDEN(403, "Forbidden"),
	NOT_FOUND(404, "Not Found"),
	RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
	INTERNAL_ERROR(500, "Internal Server Error");

	private final int requestStatus;
	private final String description;

	HttpStatus(int requestStatus, String description) {
		this.requestStatus = requestStatus;
		this.description = description;
	}

	@Override
	public int getRequestStatus() {
		return requestStatus;
	}

	/**
	 * The status line text, such as "404 Not Found".
	 */
	@Override
	public String getDescription() {
		// NanoHTTPD expects the code inside the description, so each constant keeps only the
		// reason phrase and the code is prefixed here: 220 gives "220 Service Ready".
		return requestStatus + " " + description;
	}
}

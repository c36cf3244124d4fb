package com.torsavio.syncml.sdk.am;

import java.util.Vector;

/**
 * Base class for a server transaction.
 * The AM protocol encapsulates multiple transactions to be sent in a single HTTP request.
 */
public class AMTransaction {
	/**
	 * buffer accumulates request lines; params holds only what the last parseResponse found.
	 */
	protected AMTransaction() {
		buffer = new StringBuffer();
		params = new Vector();
	}

	/**
	 * Returns the string representation of the request
	 */
	public String toString() {
		return buffer.toString();
	}

	/**
	 * Build up the transaction parameters from a response.
	 * @param response name=value pairs separated by LF or CRLF
	 */
	public final void parseResponse(String response) {
		// Cleared on each parse so values from an earlier response never survive.
		params.removeAllElements();
		int startIndex = 0;
		int index;
		while((index = response.indexOf('\n', startIndex)) != -1) {
			int eqIndex = response.indexOf('=', startIndex);
			// Parsing stops at the first line with no '=' before its newline.
			if((eqIndex == -1) || (eqIndex > index)) {
				break;
			}
			// A trailing '\r' is dropped, so "result=0\r\n" gives name "result" and value "0".
			Param p = new Param(response.substring(startIndex, eqIndex), response.substring(eqIndex + 1, response.charAt(index - 1) != '\r' ? index : index - 1));
			params.addElement(p);
			startIndex = index + 1;
		}
		// A last line without a newline is still taken as a pair if it holds '='.
		if(startIndex != response.length()) {
			int eqIndex = response.indexOf('=', startIndex);
			if(eqIndex != -1) {
				Param p = new Param(response.substring(startIndex, eqIndex), response.substring(eqIndex + 1, response.length()));
				params.addElement(p);
			}
		}
	}

	/** Set transaction param */
	private void appendParam(String paramName, String paramValue) {
		// Null or empty values leave the parameter out of the request entirely.
		if(paramValue == null || paramValue.length() == 0) {
			return;
		}
		buffer.append(paramName);
		buffer.append('=');
		buffer.append(paramValue);
		// Every parameter ends in CRLF; AMManager relies on that ending to place '>' when
		// batching.
		buffer.append("\r\n");
	}

	/** Set a transaction platform */
	public final void setPlatform(String platform) {
		appendParam("platform", platform);
	}

	/** Set session Id */
	public final void setSessionId(String sessionId) {
		appendParam("sessionid", sessionId);
	}

	/** Returns the correct Param instance stored in its list of parameters */
	private Param findParam(String name) {
		// With duplicate names, the first pair in the response wins.
		for(int i = 0; i < params.size(); ++i) {
			if(((Param)params.elementAt(i)).getName().equals(name)) {
				return ((Param)params.elementAt(i));
			}
		}
		return null;
	}

	/** Find and return the response param for a given name. */
	private Param requireParam(String name) {
		Param p = findParam(name);
		if(p == null) {
			throw new IllegalArgumentException(name + " response parameter not found");
		}
		return p;
	}

	/** Get transaction result code.*/
	public final int getResult() {
		// Throws IllegalArgumentException when absent and NumberFormatException when the value is
		// not an integer.
		return Integer.parseInt(requireParam("result").getValue());
	}

	/** Get transaction status code. */
	public final int getStatus() {
		return Integer.parseInt(requireParam("status").getValue());
	}

	public final String getUrl() {
		Param p = findParam("url");
		// url is optional and yields null when the response lacks it.
		return p != null ? p.getValue() : null;
	}
	private StringBuffer buffer;
	private Vector params;

	public static AMTransaction create(String device_model, String clientver, String base_model) {
		AMTransaction transaction = new AMTransaction();
		// version and operation are fixed; device fields that are null or empty are omitted.
		transaction.appendParam("version", "1.1");
		transaction.appendParam("operation", "6");
		transaction.appendParam("device_model", device_model);
		transaction.appendParam("clientver", clientver);
		transaction.appendParam("base_model", base_model);
		return transaction;
	}

	/** Class to hold the Name-Value pair */
	static class Param {
		Param(String name, String value) {
			this.name = name;
			this.value = value;
		}
		final String getName() { return name; }
		final String getValue() { return value; }
		private String name;
		private String value;
	}
}

/*
 * Holds the outcome for one contact in an operation: the request id, status code, local id, error
 * message, WSG id and version. The fields are plain and unchecked. Ints default to 0 and strings
 * to null until they are set, and the request id can be set but not read here.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

public class ContactOperationResult {

	private String requestId;
	private int statusCode;
	private int localId;
	private String errorMessage;
	private String wsgId;
	private int version;

	/**
	 * The WSG id of the contact the operation was on.
	 */
	public final String getWsgId() {
	   return wsgId;
	}

	public final void setWsgId(final String aWsgId) {
	   this.wsgId = aWsgId;
	}

	public final int getVersion() {
	   return version;
	}

	public final void setVersion(final int aVersion) {
	   this.version = aVersion;
	}

	public final int getStatusCode() {
	   return statusCode;
	}

	public final void setStatusCode(final int aStatusCode) {
	   this.statusCode = aStatusCode;
	}

	public final int getLocalId() {
	   return localId;
	}

	public final void setLocalId(int aLocalId) {
	   this.localId = aLocalId;
	}

	public final String getErrorMessage() {
	   return errorMessage;
	}

	public final void setErrorMessage(final String aErrorMessage) {
	   this.errorMessage = aErrorMessage;
	}

	public final void setRequestId(final String aRequestId) {
		this.requestId = aRequestId;
	}
}

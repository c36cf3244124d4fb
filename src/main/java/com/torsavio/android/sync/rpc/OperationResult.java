package com.torsavio.android.sync.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Parcelable result of a sync operation: a result code, one data value and optional string-keyed
 * extras.
 */
public class OperationResult implements Parcelable {

	/**
	 * Indicates that the operation completed successfully.
	 */
	public static final int RESULT_SUCCEEDED = 0;

	/**
	 * Indicates that the operation did not complete.
	 */
	public static final int RESULT_NOT_COMPLETED = 1;

	/**
	 * Indicates that the operation did not complete because it was canceled.
	 */
	public static final int RESULT_CANCELLED = 2;

	/**
	 * Indicates that the operation completed but failed.
	 */
	public static final int RESULT_FAILED = 3;

	/**
	 * Codes 0 to 3 are defined above; other values are stored and sent without any check.
	 */
	private int fCode;
	private Object fData;
	private Map<String, Object> fExtras;

	public static final Parcelable.Creator<OperationResult> CREATOR = new OperationResult$1();

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Layout: code, data, then an extras count followed by that many key and value pairs;
	 * readFromParcel must keep the same order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Any failure, such as a value that writeValue cannot handle, is passed on to the caller.
		try {
			// Write the result data.
			out.writeInt(fCode);
			out.writeValue(fData);
			// Write the extras.
			if (fExtras != null) {
				out.writeInt(fExtras.size());
				for (String key : fExtras.keySet()) {
					out.writeString(key);
					out.writeValue(fExtras.get(key));
				}
			} else {
				// Null extras are written as a count of 0, so a reader cannot tell them apart from
				// an empty map.
				out.writeInt(0);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public void readFromParcel(Parcel in) {
		try {
			// Read the result data.
			fCode = in.readInt();
			// A null class loader means the framework's default loader is used, which may not find
			// app-defined Parcelable classes.
			fData = in.readValue(null);
			// Read the extras.
			fExtras = null;
			int n = in.readInt();
			if (n > 0) {
				fExtras = new HashMap<String, Object>();
				for (int i = 0; i < n; i++) {
					String key = in.readString();
					// A duplicate key overwrites the earlier value.
					Object value = in.readValue(null);
					fExtras.put(key, value);
				}
			}
		} catch (Throwable e) {
			// Ignore.
		}
	}

	/**
	 * Set the result code returned from a sync operation to the caller.
	 * 
	 * @param code
	 *            An int representing the result code of the operation. The
	 *            following codes are supported:
	 *            <ul>
	 *            <li>{@link OperationResult#RESULT_SUCCEEDED} if operation
	 *            succeeded.
	 *            <li>{@link OperationResult#RESULT_FAILED} if operation failed.
	 *            <li>{@link OperationResult#RESULT_CANCELLED} operation was
	 *            cancelled.
	 *            <li>{@link OperationResult#RESULT_NOT_COMPLETED} if operation
	 *            was not completed.
	 *            </ul>
	 */
	public void setCode(int code) {
		fCode = code;
	}

	/**
	 * Gets the result code of this result.
	 * 
	 * @return the result code.
	 */
	public int getCode() {
		return fCode;
	}

	/**
	 * Set the result data that was returned from a sync operation to the
	 * caller.
	 * 
	 * @param data
	 *            an object that holds the received data from an operation.
	 */
	public void setData(Object data) {
		fData = data;
	}

	/**
	 * Gets the result data of this result.
	 * 
	 * @return the data.
	 */
	public Object getData() {
		return fData;
	}

	/**
	 * Sets the extras of this result
	 * 
	 * @param extras
	 *            the extras to be used.
	 */
	public void setExtras(Map<String, Object> extras) {
		// The map is kept by reference, so later changes by the caller show up in this result.
		fExtras = extras;
	}

	/**
	 * Gets the extras of this result
	 */
	public Map<String, Object> getExtras() {
		return fExtras;
	}

}

/*
 * A serializable, immutable category count that asJson() writes as a JSON object under the name,
 * amount and sizeInBytes keys.
 */
package com.minonia.p2p.events;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One content category of a transfer event, with how many items and bytes it moved.
 */
public class Category implements Serializable {
	/**
	 * Package-visible, so other classes of this package can use the same key names.
	 */
	static final String NAME = "name";
	static final String AMOUNT = "amount";
	static final String SIZE_IN_BYTES = "sizeInBytes";

	private final String name;
	private final int amount;
	private final long sizeInBytes;

	public Category(String name, int amount, long sizeInBytes) {
		this.name = name;
		this.amount = amount;
		this.sizeInBytes = sizeInBytes;
	}

	public JSONObject asJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(NAME, name);
		json.put(AMOUNT, amount);
		json.put(SIZE_IN_BYTES, sizeInBytes);
		return json;
	}
}

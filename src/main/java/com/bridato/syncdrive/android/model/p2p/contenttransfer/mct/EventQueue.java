/*
 * Holds Event objects under the queue's own lock and turns them into one URL-encoded JSON array in
 * a single drain. drainToEncodedJson serialises each event's key, count, sum, timestamp and, if
 * present, segmentation. It then empties both the in-memory list and the CountlyDB store before
 * encoding, so each event is returned by one drain only.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventQueue {
	private ArrayList<Event> events = new ArrayList<Event>();
	private CountlyDB database = new CountlyDB();

	public final int size() {
		synchronized (this) {
			return events.size();
		}
	}

	public final String drainToEncodedJson() {
		synchronized (this) {
			// Create JSON structure containing all events
			JSONArray eventArray = new JSONArray();
			Iterator<Event> iter = events.iterator();
			while (iter.hasNext()) {
				Event event = iter.next();

				JSONObject eventObj = new JSONObject();
				// A JSONException on one event is printed, and that event is still added to the
				// array, possibly with fewer fields.
				try {
					eventObj.put("key", event.key);
					eventObj.put("count", event.count);
					eventObj.put("sum", event.sum);
				    eventObj.put("timestamp", event.timestamp);
					if (event.segmentation != null) {
						eventObj.put("segmentation", new JSONObject(event.segmentation));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				eventArray.put(eventObj);
			}

			String result = eventArray.toString();

			// Clear the events from memory and disk
			events.clear();
			database.clearEvents();

			try {
				// Should UTF-8 be reported unsupported, the plain JSON text is returned unencoded.
				result = URLEncoder.encode(result, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return result;
			}
			return result;
		}
	}
}

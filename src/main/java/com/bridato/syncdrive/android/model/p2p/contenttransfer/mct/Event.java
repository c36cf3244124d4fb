/*
 * Plain mutable record of one event: key, optional segmentation map, count, sum and timestamp.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import java.util.Map;

class Event {
	public String key = null;
	public Map<String, String> segmentation = null;
	public int count = 0;
	public double sum = 0;
    public int timestamp = 0;
}

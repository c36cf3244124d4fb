/*
 * Carries a named event with optional data, a type code, a property table, a parent, a priority
 * and an attachment. The four-argument constructor taking data sets priority to 1, while the one
 * taking a type leaves data null and priority 0. The property table may stay null until
 * setProperty first creates it.
 */
package com.torsavio.dsp.service.event;

import java.util.Hashtable;

public class Event {

	private String				name;
	/**
	 * Stored as given, so later changes the caller makes to the table show through getProperties.
	 */
	private Hashtable<String, Object>	properties;
	private Event				parent;
	private Object				data;
	private Object				attachment;
	private int				priority;
	private int type;

	public Event() {

	}

	public Event(String name, Object data, Hashtable<String, Object> properties, Object attachment) {
		this(name, data, properties, 1, attachment);
	}

	public Event(String name, Object data, Hashtable<String, Object> properties, int priority, Object attachment) {
		this.name = name;
		this.data = data;
		this.properties = properties;
		this.priority = priority;
		this.attachment = attachment;
	}

	public Event(String name, int type, Hashtable<String, Object> properties, Object attachment) {
		this.name = name;
		this.type = type;
		this.properties = properties;
		this.attachment = attachment;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getType() {
		return type;
	}

	public final Object getData() {
		return data;
	}

	public final Hashtable<String, Object> getProperties() {
		return properties;
	}

	public final void setProperties(Hashtable<String, Object> properties) {
		this.properties = properties;
	}

	public final void setProperty(String key, Object value) {
		if (properties == null) {
			properties = new Hashtable<String, Object>();
		}
		properties.put(key, value);
	}

	public final Object getProperty(String key) {
		// Returns null both for a missing key and when no table exists.
		return properties == null ? null : properties.get(key);
	}

	public final Event getParent() {
		return parent;
	}

	public final void setParent(Event parent) {
		this.parent = parent;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public final int getPriority() {
		return priority;
	}

	public final Object getAttachment() {
		return attachment;
	}

}

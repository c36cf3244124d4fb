/*
 * Holds one call log entry and converts its Type to and from the lowercase strings incoming,
 * outgoing and missed, which match the enum constant names.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.Date;

public class Call implements Serializable {
	
	public static final String TYPE_INCOMING = "incoming";
	public static final String TYPE_OUTGOING = "outgoing";
	public static final String TYPE_MISSED = "missed";

	public enum Type {
	    incoming,
		outgoing,
		missed
	}

	private Type type;
	private String number;
	private Date date;
	private int duration;
	
	public Call(final Type type, final String number, final Date date, final int duration) {
		this.type = type;
		this.number = number;
		this.date = date;
		this.duration = duration;
	}

	/**
	 * Returns the matching string constant; a null type throws NullPointerException from the
	 * switch.
	 */
	public static String typeAsString(final Type type) {
		String stringType = null;
		switch (type) {
		case incoming:
			stringType = Call.TYPE_INCOMING;
			break;
		case outgoing:
			stringType = Call.TYPE_OUTGOING;
			break;
		case missed:
			stringType = Call.TYPE_MISSED;
			break;
		}
		return stringType;
	}

	/**
	 * Matching is exact and case-sensitive, so "Missed" fails. A null string throws
	 * NullPointerException from compareTo, and any other unmatched string throws Exception. For
	 * the three valid strings this inverts typeAsString.
	 */
	public static Type stringAsType(final String stringType) throws Exception {
		Type type;
		if (Call.TYPE_INCOMING.compareTo(stringType) == 0) {
			type = Type.incoming;
		} else if (Call.TYPE_OUTGOING.compareTo(stringType) == 0) {
			type = Type.outgoing;
		} else if (Call.TYPE_MISSED.compareTo(stringType) == 0) {
			type = Type.missed;
		} else {
			throw new Exception("Type cannot be parsed :" + stringType);
		}
		return type;
	}

	public String getNumber() {
		return number;
	}

	public Date getDate() {
		return date;
	}

	public int getDuration() {
		return duration;
	}

	public Type getType() {
		return type;
	}

}

/*
 * Mutable recurrence rule kept in plain int fields plus an optional VersitDate end date, with
 * value equality, a matching hash and a key=value text form. interval starts at 1; the other ints
 * start at 0 and endDate at null. Setters store whatever they get, with no range checks.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.utils.VersitDate;

public final class RecurrencePattern
{
	private int type;
	private int interval = 1;
	private int dayOfWeek;
	private int dayOfMonth;
	private int instance;
	private int occurrences;
	private VersitDate endDate;
	private int endType = 0;

	@Override
	public final boolean equals (Object o)
	{
		boolean flag = false;
		if (o instanceof RecurrencePattern)
		{
			RecurrencePattern rp = (RecurrencePattern) o;
			// Every int field must match; for end dates, two nulls are equal, and a null on only
			// one side makes the patterns differ.
			flag = type == rp.type && interval == rp.interval && dayOfWeek == rp.dayOfWeek && dayOfMonth == rp.dayOfMonth && instance == rp.instance
					&& occurrences == rp.occurrences && endType == rp.endType &&
					(endDate != null ? endDate.equals (rp.endDate) : rp.endDate == null);
		}
		return flag;
	}

	@Override
	public final int hashCode ()
	{
		// Starts from type plus 629 (17 × 37), then folds in each int with factor 37, in the same
		// order as equals. A default pattern gives 629, then 629 × 37 + 1 = 23274 after interval;
		// later steps may overflow and simply wrap.
		int i = type + 629;
		int j = i * 37 + interval;
		j = (j * 37 + dayOfWeek);
		j = (j * 37 + dayOfMonth);
		j = (j * 37 + instance);
		j = (j * 37 + occurrences);
		j = (j * 37 + endType);
		// A null end date adds no step, which keeps the hash equal for patterns that equals treats
		// as equal.
		if (endDate != null)
			j = (j * 37) + endDate.hashCode ();

		return j;
	}

	public final int getType ()
	{
		return type;
	}

	public final void setType (int type)
	{
		this.type = type;
	}

	public final int getInterval ()
	{
		return interval;
	}

	public final void setInterval (int interval)
	{
		this.interval = interval;
	}

	public final int getDayOfWeek ()
	{
		return dayOfWeek;
	}

	public final void setDayOfWeek (int dayOfWeek)
	{
		this.dayOfWeek = dayOfWeek;
	}

	public final int getDayOfMonth ()
	{
		return dayOfMonth;
	}

	public final void setDayOfMonth (int dayOfMonth)
	{
		this.dayOfMonth = dayOfMonth;
	}

	public final int getOccurrences ()
	{
		return occurrences;
	}

	public final void setOccurrences (int occurrences)
	{
		this.occurrences = occurrences;
	}

	public final int getInstance ()
	{
		return instance;
	}

	public final void setInstance (int instance)
	{
		this.instance = instance;
	}

	public final int getEndType ()
	{
		return endType;
	}

	public final void setEndType (int endType)
	{
		this.endType = endType;
	}

	public final VersitDate getEndDate ()
	{
		return endDate;
	}

	public final void setEndDate (VersitDate endDate)
	{
		this.endDate = endDate;
	}

	@Override
	public final String toString ()
	{
		// Keys do not follow field order: day_of_month comes before day_of_week, and end_type
		// before instance. A default pattern prints
		// type=0;interval=1;day_of_month=0;day_of_week=0;end_type=0;instance=0;occurrences=0;end_date=null.
		StringBuffer buffer = new StringBuffer ("type=");
		buffer.append (type);
		buffer.append (";interval=");
		buffer.append (interval);
		buffer.append (";day_of_month=");
		buffer.append (dayOfMonth);
		buffer.append (";day_of_week=");
		buffer.append (dayOfWeek);
		buffer.append (";end_type=");
		buffer.append (endType);
		buffer.append (";instance=");
		buffer.append (instance);
		buffer.append (";occurrences=");
		buffer.append (occurrences);
		buffer.append (";end_date=");
		buffer.append (endDate != null ? endDate.toString () : "null");

		return buffer.toString ();
	}
}

/*
 * Holds the gap, start and end of a range query, fixed at construction since no setters exist.
 * fillRequest turns them into range parameters, getStart reformats the start as month and year,
 * and appendRangeInfoDto writes them into a caller's hash key.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.util.Converter;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RangeInfoDto implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String LOCAL_DATE_FORMAT = "MM yyyy";
	
	public static final String RANGE_GAP_1MONTH = "+1MONTH";
	public static final String RANGE_DEFAULT_START = "NOW/YEAR-2100YEARS";
	public static final String RANGE_DEFAULT_END = "NOW/MONTH+3000YEARS";
	
	private String gap;
	private String start;
	private String end;
	protected transient int mHashCode = 0;
	
	public RangeInfoDto(){	
	}
	
	public RangeInfoDto(String gap, String start, String end){
		this.gap  = gap;
		this.start = start;
		this.end = end;
	}

	/**
	 * The converter parses the stored start; on a ParseException the trace is printed and the
	 * empty string is returned. A start falling in the third month gives "03 " followed by the
	 * four-digit year.
	 */
	public String getStart(Converter converter){
		String date = "";
		Date startDate;
		try {
			startDate = converter.parseDate(start);
			date = new SimpleDateFormat(LOCAL_DATE_FORMAT, Locale.US).format(startDate);
		}catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public void fillRequest(Converter converter, HttpRequestData request) {
		if (request != null) {
			// All three values must be set; if any is null no parameter is added, not even
			// range=true.
			if (gap != null && start != null && end != null) {
				request.addParameter("range", "true");
				request.addParameter("rangeGap", converter.formatParameter(gap));
				request.addParameter("rangeStart", converter.formatParameter(start));
				request.addParameter("rangeEnd", converter.formatParameter(end));
				request.addParameter("sort", "value+desc");
			}
		}

	}

	@Override
	public String toString() {
		return "{" + 
				"gap=" + gap +
				", start=" + start +
				", end=" + end+
				"}";
	}
	
	/**
	 * Each slot is preceded by '@' and null or empty values add nothing, so gap "+1MONTH" with no
	 * start or end writes "@+1MONTH@@".
	 */
	public void appendRangeInfoDto(StringBuilder hashKey){
	    hashKey.append('@');
        if (!TextUtils.isEmpty(gap)){
            hashKey.append(gap);
        }
        hashKey.append('@');
        if (!TextUtils.isEmpty(start)){
            hashKey.append(start);
        }
        hashKey.append('@');
        if (!TextUtils.isEmpty(end)){
            hashKey.append(end);
        }
	}
	
	   @Override
	    public int hashCode() {
	        // Zero marks the cache as unfilled, so a string whose hash really is zero is
	        // recomputed on each call; the field is transient, so a deserialized copy recomputes
	        // too.
	        if (mHashCode==0) {
	            mHashCode = toString().hashCode();
	        }
	        return mHashCode;
	    }
	    
	    @Override
	    public boolean equals(Object object) {
	    	if (object instanceof RangeInfoDto) {
	    		RangeInfoDto another = (RangeInfoDto) object;
	    		return (TextUtils.equals(gap, another.gap) &&
	    				TextUtils.equals(start, another.start) &&
	    				TextUtils.equals(end, another.end));
	    	} else {
	    		return false;
	    	}
	    }
}
